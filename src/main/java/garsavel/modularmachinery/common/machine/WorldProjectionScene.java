/*
 * Keeps a detached set of block states and block entities for one projected placement and exposes
 * them through a BlueprintPreviewLevel built over the same maps. update turns each captured cell
 * into a world position for the anchor and facing and samples its state for the tick. It then
 * rebuilds the maps and reuses block entities when only the tick changed and a cell's state did
 * not. close clears everything and closes the preview level; update throws once the scene is
 * closed.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.Modularmachinery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Detached block states and entities for one world projection placement. */
public final class WorldProjectionScene implements AutoCloseable {

    /**
     * Copied with Map.copyOf, so changes to the caller's map never reach the scene.
     */
    private final Map<BlockPos, WorldProjectionDefinition.Cell> cells;
    /**
     * The same map instances are given to the preview level, so whatever update writes here is
     * what the level shows.
     */
    private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> entities = new HashMap<>();
    /**
     * Keyed by world position; filled only for cells whose sampled state was kept, so part returns
     * null elsewhere.
     */
    private final Map<BlockPos, MachinePattern.Part> parts = new HashMap<>();
    /**
     * Block types whose entity creation already failed, so each type is logged once per scene.
     */
    private final Set<Block> loggedFailures = new HashSet<>();
    private final BlueprintPreviewLevel level;
    /**
     * Null until the first update, so the first call never counts as unchanged.
     */
    private BlockPos anchor;
    private Direction facing;
    private long sampleTick;
    private boolean closed;

    public WorldProjectionScene(
            Level template, BlockPos biomeOrigin,
            Map<BlockPos, WorldProjectionDefinition.Cell> cells) {
        this.cells = Map.copyOf(cells);
        this.level = new BlueprintPreviewLevel(template, biomeOrigin, states, entities);
    }

    public BlueprintPreviewLevel level() {
        return level;
    }

    public MachinePattern.Part part(BlockPos world) {
        return parts.get(world);
    }

    public void update(BlockPos requestedAnchor, Direction requestedFacing,
            long requestedSampleTick, long worldTick) {
        if (closed) {
            throw new IllegalStateException("World projection scene is closed");
        }
        // Preview time moves forward on every call, even when the placement below is left as it
        // is.
        level.setPreviewTime(worldTick);
        if (requestedAnchor.equals(anchor)
                && requestedFacing == facing
                && requestedSampleTick == sampleTick) {
            return;
        }
        // Entities are reused only when anchor and facing are unchanged, so that only the sample
        // tick moved; a move or turn creates every entity anew.
        boolean samePlacement = requestedAnchor.equals(anchor) && requestedFacing == facing;
        Map<BlockPos, BlockEntity> previous = samePlacement
                ? new HashMap<>(entities) : Map.of();
        anchor = requestedAnchor.m_7949_();
        facing = requestedFacing;
        sampleTick = requestedSampleTick;
        states.clear();
        entities.clear();
        parts.clear();
        cells.forEach((relative, cell) -> {
            BlockPos world = StructureMatcher.toWorldOffset(anchor, facing,
                    relative.m_123341_(),
                    relative.m_123342_(),
                    relative.m_123343_());
            BlockState state = cell.sample(sampleTick, facing);
            // Skips cells that sample to null or that m_60795_ rejects; they get no state, part or
            // entity.
            if (state == null || state.m_60795_()) {
                return;
            }
            states.put(world, state);
            parts.put(world, cell.part());
        });
        states.forEach((pos, state) -> {
            BlockEntity entity = previous.get(pos);
            // An old entity is kept only if its state equals the new sample. Example: a cell that
            // moves to its next alternative at tick 40 gets a new entity, while unchanged cells
            // keep theirs.
            if (entity == null || !entity.m_58900_().equals(state)) {
                try {
                    entity = level.createBlockEntity(pos, state, parts.get(pos).previewNbt());
                } catch (RuntimeException | LinkageError failure) {
                    entity = null;
                    if (loggedFailures.add(state.m_60734_())) {
                        Modularmachinery.LOG.warn(
                                "[MMCE] cannot create detached world projection block entity for {}",
                                state, failure);
                    }
                }
            }
            if (entity != null) {
                entities.put(pos, entity);
            }
        });
    }

    @Override
    public void close() {
        closed = true;
        entities.clear();
        states.clear();
        parts.clear();
        loggedFailures.clear();
        level.close();
    }
}
