/*
 * Builds an unmodifiable map from each relative position to a Cell that lists the block states a
 * formed machine accepts there, with the controller at the origin. The constructor first adds one
 * cell per expanded pattern part. It then replaces the origin entry with the controller cell, and
 * finally merges each modifier replacement's accepted states into the cell at its position.
 * Cell.sample picks one state per tick count for preview rendering, and Cell.matches tests the
 * world block against each candidate state turned to a facing.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.modifier.ModifierReplacement;
import garsavel.modularmachinery.common.registry.DedicatedControllers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The complete world-structure definition of a formed-machine projection, including its controller.
 */
public final class WorldProjectionDefinition {
    /**
     * A LinkedHashMap keeps the insertion order of parts and replacements, and the map is wrapped
     * unmodifiable.
     */
    private final Map<BlockPos, Cell> cells;

    public record Cell(MachinePattern.Part part, List<BlockState> states, boolean controller) {
        public Cell {
            // List.copyOf rejects null elements with a NullPointerException.
            states = List.copyOf(states);
        }

        public BlockState sample(long ticks, Direction facing) {
            return orient(PreviewCellDecision.sampleStateForPreview(states, ticks), facing);
        }

        /**
         * Only a controller cell holding a BlockController state gets just its FACING property
         * set; every other state goes through StructureMatcher.rotateState.
         */
        private BlockState orient(BlockState state, Direction facing) {
            return controller && state != null && state.m_60734_() instanceof BlockController
                    ? (BlockState) state.m_61124_((Property) BlockController.FACING, facing)
                    : StructureMatcher.rotateState(state, facing);
        }

        /** Checks the part's NBT predicates as well as the block state. */
        public boolean matches(Level world, BlockPos origin, Direction facing) {
            if (world == null || !world.m_46749_(origin)) return false;
            BlockState actual = world.m_8055_(origin);
            if (controller && actual.m_60734_() instanceof BlockController) {
                // FORMED is forced to false, so the comparison does not depend on whether the
                // controller in the world is formed.
                actual = (BlockState) actual.m_61124_((Property) BlockController.FORMED, false);
            }
            // The first candidate equal to the world state decides the match, and only then are
            // the part's NBT predicates checked.
            for (BlockState expected : states) {
                if (actual.equals(orient(expected, facing))) {
                    return StructureMatcher.matchesPartNbt(world, origin, part);
                }
            }
            return false;
        }
    }

    public WorldProjectionDefinition(
            DynamicMachine machine,
            MachinePattern expandedPattern,
            MachineVariables variables,
            BlockStateResolver resolver) {
        Map<BlockPos, Cell> built = new LinkedHashMap<>();
        for (MachinePattern.Part part : expandedPattern.getParts()) {
            built.put(new BlockPos(part.x(), part.y(), part.z()), new Cell(part,
                    List.copyOf(new LinkedHashSet<>(StructureMatcher.acceptedStates(part, variables, resolver, List.of()))), false));
        }
        // The controller cell is put after the pattern parts, so it replaces any part declared at
        // the origin.
        built.put(BlockPos.f_121853_, new Cell(
                new MachinePattern.Part(0, 0, 0, "modularmachinery:blockcontroller"),
                DedicatedControllers.controllerStates(machine.getRegistryName()), true));
        for (ModifierReplacement replacement : machine.getModifierReplacements()) {
            BlockPos pos = new BlockPos(replacement.getX(), replacement.getY(), replacement.getZ());
            Cell existing = built.get(pos);
            // Replacement states are added to the existing ones; for example, existing [A] plus
            // resolved [A, B] gives [A, B].
            Set<BlockState> states = new LinkedHashSet<>(existing == null ? List.of() : existing.states());
            states.addAll(resolver.resolveAccepted(replacement.getBlockId()));
            // The existing part is kept when present. A cell at the origin stays marked as the
            // controller, so it keeps controller orientation.
            built.put(pos, new Cell(existing == null
                    ? new MachinePattern.Part(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), replacement.getBlockId())
                    : existing.part(), List.copyOf(states), pos.equals(BlockPos.f_121853_)));
        }
        cells = Collections.unmodifiableMap(built);
    }

    public Map<BlockPos, Cell> cells() { return cells; }
}
