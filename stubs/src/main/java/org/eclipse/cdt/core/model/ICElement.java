/* Stand-in for CDT's ICElement (org.eclipse.cdt.core.model): an element of the C model (here a CProject or a
 * Binary). */
package org.eclipse.cdt.core.model;

public interface ICElement {
}
