// Stand-in for one of JEI's key mappings (mezz.jei.api.runtime.IJeiKeyMapping).
package mezz.jei.api.runtime;

import com.mojang.blaze3d.platform.InputConstants;

public interface IJeiKeyMapping {
    boolean isActiveAndMatches(InputConstants.Key key);
}
