/* Stand-in for DataKey of the maker's target model (com.alrarix.tools.ide.target.core.model): names a kind of data
 * of the target model that a refresh request fetches (see IDataKeyList). */
package com.alrarix.tools.ide.target.core.model;

public final class DataKey {
}
