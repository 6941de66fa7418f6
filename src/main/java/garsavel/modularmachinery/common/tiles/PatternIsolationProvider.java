package garsavel.modularmachinery.common.tiles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Exposes the item and fluid handlers of an isolated input group.
 */
public interface PatternIsolationProvider {

    /**
     * The handlers of this provider's isolated group, kept apart from the shared inputs.
     */
    List<? extends IItemHandler> getIsolatedItemHandlers();

    List<? extends IFluidHandler> getIsolatedFluidHandlers();

    /**
     * The position identifying this provider's isolation group, or null if there is none.
     */
    default BlockPos getIsolationGroupPosition() {
        // A provider that doesn't override this belongs to no isolation group.
        return null;
    }
}
