/*
 * Decides what a structure preview draws for each projection cell, based on the world block there.
 * Cells the world already satisfies draw nothing, drawable wrong blocks are highlighted, and
 * everything else gets a ghost of the expected state or the placeholder. The pattern-part
 * overloads build a Cell from the part's accepted states and pass it to the Cell-based decide with
 * Direction.NORTH. A squared-distance range test and a 40-tick state cycler support the preview.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.modifier.ModifierReplacement;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public final class PreviewCellDecision {

    /**
     * 32 blocks, kept squared (1024) so range tests can compare squared distances without a square
     * root.
     */
    public static final double OUT_OF_RANGE_SQ = 32.0D * 32.0D;

    /** Integer block distance corresponding to OUT_OF_RANGE_SQ. */
    public static final int MAX_PREVIEW_DISTANCE = (int) Math.sqrt(OUT_OF_RANGE_SQ);

    private PreviewCellDecision() {
    }

    public enum PreviewCell { MATCHED, GHOST, HIGHLIGHTED }

    /**
     * state is what to draw, and it is null for MATCHED. highlight is true only together with
     * HIGHLIGHTED. reason explains the choice in words.
     */
    public record Decision(PreviewCell cell, BlockState state, boolean highlight, String reason) {
    }

    /**
     * A null anchor is never out of range. Distance is measured to the block centre, and equality
     * counts as out: a player 32 blocks east of the centre gives 1024 >= 1024, so the result is
     * true.
     */
    public static boolean isOutOfRange(double playerX, double playerY, double playerZ, BlockPos anchor) {
        if (anchor == null) {
            return false;
        }
        double dx = playerX - (anchor.m_123341_() + 0.5D);
        double dy = playerY - (anchor.m_123342_() + 0.5D);
        double dz = playerZ - (anchor.m_123343_() + 0.5D);
        return dx * dx + dy * dy + dz * dz >= OUT_OF_RANGE_SQ;
    }

    /**
     * Decides what is drawn for a single projection cell.
     *
     * <p>Highlighting is reserved for a drawable block the world holds that is not what the
     * pattern wants.
     */
    public static Decision decide(Level level, BlockPos world, MachinePattern.Part part, MachineVariables variables,
                                  BlockStateResolver resolver, List<ModifierReplacement> replacements, BlockState placeholder) {
        // A sampleTick of 0 always selects the first sampled state.
        return decide(level, world, part, variables, resolver, replacements, placeholder, 0L);
    }

    public static Decision decide(Level level, BlockPos world, MachinePattern.Part part, MachineVariables variables,
                                  BlockStateResolver resolver, DynamicMachine machine, BlockState placeholder) {
        // A null machine means no modifier replacements, so only the part's own states are
        // accepted.
        return decide(level, world, part, variables, resolver,
                machine == null ? List.of() : machine.getModifierReplacements(), placeholder, 0L);
    }

    public static Decision decide(Level level, BlockPos world, MachinePattern.Part part, MachineVariables variables,
                                  BlockStateResolver resolver, DynamicMachine machine, BlockState placeholder,
                                  long sampleTick) {
        return decide(level, world, part, variables, resolver,
                machine == null ? List.of() : machine.getModifierReplacements(), placeholder, sampleTick);
    }

    private static Decision decide(Level level, BlockPos world, MachinePattern.Part part, MachineVariables variables,
                                   BlockStateResolver resolver, List<ModifierReplacement> replacements,
                                   BlockState placeholder, long sampleTick) {
        if (level == null || world == null) {
            return new Decision(PreviewCell.GHOST, placeholder, false, "no level or no position to read");
        }

        return decide(level, world, new WorldProjectionDefinition.Cell(part,
                        StructureMatcher.acceptedStates(part, variables, resolver, replacements), false),
                Direction.NORTH, placeholder, sampleTick);
    }

    public static Decision decide(Level level, BlockPos world, WorldProjectionDefinition.Cell cell,
                                  Direction facing, BlockState placeholder, long sampleTick) {
        if (level == null || world == null) {
            return new Decision(PreviewCell.GHOST, placeholder, false, "no level or no position to read");
        }

        // The sample can be null when the cell resolves to no state. It is taken before the load
        // check, so an unloaded chunk still previews the expected block.
        BlockState sample = cell.sample(sampleTick, facing);

        if (!level.m_46749_(world)) {
            return new Decision(PreviewCell.GHOST, sample == null ? placeholder : sample, false,
                    "chunk not loaded, so the cell is neither satisfied nor wrong; expected state is previewed");
        }

        if (cell.matches(level, world, facing)) {
            return new Decision(PreviewCell.MATCHED, null, false,
                    "the world already accepts this cell, so no ghost is drawn there");
        }

        BlockState actual = level.m_8055_(world);
        if (sample != null) {
            // Highlighting needs a world block that is neither render shape INVISIBLE nor empty by
            // m_60795_. Otherwise the expected sample is drawn as a ghost.
            if (actual.m_60799_() != RenderShape.INVISIBLE && !actual.m_60795_()) {
                return new Decision(PreviewCell.HIGHLIGHTED, sample, true,
                        "the pattern wants a different block here, so the cell is highlighted");
            }
            return new Decision(PreviewCell.GHOST, sample, false,
                    "the cell is empty or not drawable, so the expected block is drawn");
        }

        // With no expected state, a drawable world block is itself returned, highlighted, since no
        // state can be accepted there.
        if (!actual.m_60795_() && actual.m_60799_() != RenderShape.INVISIBLE) {
            return new Decision(PreviewCell.HIGHLIGHTED, actual, true,
                    "the part resolves to no block at all and the world holds one, so it is highlighted");
        }

        // A null placeholder falls back to the world's own state.
        BlockState placeholderState = placeholder == null ? actual : placeholder;
        return new Decision(PreviewCell.GHOST, placeholderState, false,
                actual.m_60795_() ? "the cell is empty, so the placeholder is drawn"
                        : "the world here cannot be drawn by the block renderer, so the placeholder is drawn");
    }

    /** Cycles through the accepted states, advancing one state every 40 ticks. */
    public static BlockState sampleStateForPreview(List<BlockState> accepted, long sampleTick) {
        if (accepted == null || accepted.isEmpty()) {
            return null;
        }
        // floorDiv and floorMod keep negative ticks in range. With 3 states, tick 85 gives step 2
        // and index 2, and tick -1 gives step -1 and index 2.
        long step = Math.floorDiv(sampleTick, 40L);
        return accepted.get(Math.floorMod(step, accepted.size()));
    }
}
