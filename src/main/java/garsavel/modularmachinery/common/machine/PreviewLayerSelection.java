/*
 * Finds the lowest vertical offset at which a structure cell fails to match the world, for either
 * a world-projection definition or a machine pattern. Each offset is turned into a world position
 * around the anchor and facing direction. Both overloads return null when every cell matches or
 * there are no cells.
 */
package garsavel.modularmachinery.common.machine;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Resolves the lowest structural layer that still has an incomplete location.
 */
public final class PreviewLayerSelection {

    private PreviewLayerSelection() {}

    /**
     * Takes the minimum second coordinate among failing cells, so the map's iteration order
     * doesn't change the result.
     */
    public static Integer lowestIncomplete(Level world, BlockPos anchor, Direction direction,
                                          WorldProjectionDefinition projection) {
        Integer lowest = null;
        for (Map.Entry<BlockPos, WorldProjectionDefinition.Cell> loaded : projection.cells().entrySet()) {
            BlockPos offset = loaded.getKey();
            // A cell at or above the current minimum can't lower it, so its world check is
            // skipped.
            if (lowest != null && offset.m_123342_() >= lowest) continue;
            BlockPos matchPosition = StructureMatcher.toWorldOffset(anchor, direction,
                    offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
            if (!loaded.getValue().matches(world, matchPosition, direction)) lowest = offset.m_123342_();
        }
        return lowest;
    }

    public static Integer lowestIncomplete(Level world, BlockPos anchor, Direction direction,
                                          MachinePattern pattern, DynamicMachine machine, MachineLoader loader) {
        Integer lowest = null;
        for (MachinePattern.Part part : pattern.getParts()) {
            if (lowest != null && part.y() >= lowest) continue;
            BlockPos matchPosition = StructureMatcher.toWorldOffset(
                    anchor, direction, part.x(), part.y(), part.z());
            // A part counts as incomplete if any of the three checks fails, and short-circuiting
            // means the block-state and NBT checks run only after the first world check passes.
            if (!world.m_46749_(matchPosition) || !StructureMatcher.matchesAny(
                    world.m_8055_(matchPosition),
                    StructureMatcher.acceptedStates(
                            part, loader.getVariables(), loader.getResolver(),
                            machine.getModifierReplacements()),
                    direction)
                    || !StructureMatcher.matchesPartNbt(world, matchPosition, part)) {
                lowest = part.y();
            }
        }
        return lowest;
    }
}
