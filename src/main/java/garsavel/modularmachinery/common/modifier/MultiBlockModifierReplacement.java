package garsavel.modularmachinery.common.modifier;

import garsavel.modularmachinery.common.machine.BlockStateResolver;
import garsavel.modularmachinery.common.machine.StructureMatcher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A <em>multi-block</em> structure-modifier rule: it only applies while <b>all</b> cells
 * simultaneously match in the world.
 */
public final class MultiBlockModifierReplacement {

    /** One block of a multi-block modifier. The {@code offset} is relative to the controller and its facing. */
    public record Cell(BlockPos offset, String blockId) {
        public Cell {
            // Blank ids are rejected here, so matching never has to handle them.
            if (offset == null || blockId == null || blockId.isBlank()) {
                throw new IllegalArgumentException("modifier cell needs an offset and block id");
            }
            offset = offset.m_7949_();
        }
    }

    private final String name;
    private final List<Cell> cells;
    private final List<RecipeModifier> modifiers;
    private final List<String> descriptions;

    public MultiBlockModifierReplacement(String name, List<Cell> cells, List<RecipeModifier> modifiers, List<String> descriptions) {
        // An empty cell list would make matches return true for every placement, since the loop
        // would never fail.
        if (cells == null || cells.isEmpty()) {
            throw new IllegalArgumentException("multiblock modifier needs at least one cell");
        }
        this.name = name;
        this.cells = List.copyOf(cells);
        // Null lists become empty. List.copyOf also rejects null elements.
        this.modifiers = modifiers == null ? List.of() : List.copyOf(modifiers);
        this.descriptions = descriptions == null ? List.of() : List.copyOf(descriptions);
    }

    public String getName() { return name; }
    public List<Cell> getCells() { return cells; }
    public List<RecipeModifier> getModifiers() { return modifiers; }
    public List<String> getDescriptions() { return descriptions; }

    /**
     * @return {@code true} while every cell stands in its position around the controller at
     *         {@code controllerPos} (cells in unloaded positions never match).
     */
    public boolean matches(Level level, BlockPos controllerPos, Direction facing) {
        // Builds a new resolver on every call. Callers checking many rules can pass one in through
        // the overload.
        return matches(level, controllerPos, facing, new BlockStateResolver());
    }

    /**
     * Resolver-aware variant of {@link #matches(Level, BlockPos, Direction)}.
     */
    public boolean matches(Level level, BlockPos controllerPos, Direction facing, BlockStateResolver resolver) {
        // Null arguments give false instead of throwing.
        if (level == null || controllerPos == null || facing == null || resolver == null) return false;
        for (Cell cell : cells) {
            BlockPos worldPos = StructureMatcher.toWorldOffset(controllerPos, facing,
                    cell.offset().m_123341_(), cell.offset().m_123342_(), cell.offset().m_123343_());
            // The first cell that fails ends the check. One unavailable or mismatched cell
            // disables the whole rule.
            if (!level.m_46749_(worldPos)) return false;
            List<BlockState> accepted = resolver.resolveAccepted(cell.blockId());
            // An id resolving to no accepted states can never match. States are compared relative
            // to the facing.
            if (accepted.isEmpty() || !StructureMatcher.matchesAny(level.m_8055_(worldPos), accepted, facing)) {
                return false;
            }
        }
        return true;
    }
}
