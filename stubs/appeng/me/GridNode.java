// Stand-in for AE2 (appeng.me.GridNode): a node at a position that joins the grid of adjacent in-world nodes.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class GridNode implements IGridNode {
    private final Level level;
    @Nullable
    private final BlockPos pos;
    private final boolean inWorld;
    private final Map<Class<?>, Object> services;
    @Nullable
    Grid grid;

    public GridNode(Level level, @Nullable BlockPos pos, boolean inWorld, Map<Class<?>, Object> services) {
        this.level = level;
        this.pos = pos;
        this.inWorld = inWorld;
        this.services = Map.copyOf(services);
    }

    /** Joins a new grid, merged with the grids of every adjacent in-world node. */
    public void connect() {
        Grid.create(this);
        for (GridNode neighbour : neighbours()) grid.merge(neighbour.grid);
    }

    /** Leaves the grid; the nodes left behind are split into their connected parts. */
    public void destroy() {
        if (grid != null) grid.remove(this);
        grid = null;
    }

    /** Adjacent in-world nodes that are part of a grid. */
    List<GridNode> neighbours() {
        List<GridNode> out = new ArrayList<>();
        if (!inWorld || pos == null) return out;
        for (Direction dir : Direction.values()) {
            BlockEntity be = level.m_7702_(pos.m_121945_(dir));
            if (be instanceof IInWorldGridNodeHost host && host.getGridNode(dir.m_122424_()) instanceof GridNode other
                    && other != this && other.inWorld && other.grid != null && other.level == level) {
                out.add(other);
            }
        }
        return out;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    @Nullable
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public boolean isActive() {
        return grid != null;
    }

    @Override
    @Nullable
    public <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        return serviceClass.isInstance(service) ? serviceClass.cast(service) : null;
    }
}
