/* Stand-in for INativeAsset of the maker's BlackBerry IDE core (com.alrarix.tools.ide.bbt.core.packaging): an asset built for a CPU. */
package com.alrarix.tools.ide.bbt.core.packaging;

import com.alrarix.tools.ide.utils.target.TargetCPU;

public interface INativeAsset {

	TargetCPU.Variant getArchitecture();
}
