// Stand-in for AE2 (appeng.me.Grid): a connected set of nodes sharing one network storage, one tick schedule and one
// crafting service.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.storage.IStorageService;
import appeng.api.networking.ticking.IGridTickable;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.me.service.CraftingService;
import appeng.me.service.StorageService;
import appeng.me.service.TickManagerService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Grid implements IGrid {
    private final Set<GridNode> nodes = new LinkedHashSet<>();
    private final StorageService storage;
    private final TickManagerService ticks = new TickManagerService();
    private final CraftingService crafting;

    private Grid(StorageService storage) {
        this.storage = storage;
        this.crafting = new CraftingService(storage.getInventory());
        TickManagerService.track(this);
    }

    static void create(GridNode node) {
        new Grid(new StorageService()).add(node);
    }

    private void add(GridNode node) {
        nodes.add(node);
        node.grid = this;
        IGridTickable tickable = node.getService(IGridTickable.class);
        if (tickable != null) ticks.addNode(node, tickable);
        PatternProviderLogic provider = node.getService(PatternProviderLogic.class);
        if (provider != null) crafting.addNode(node, provider);
    }

    /** Moves every node of the other grid into this one; the other grid's storage contents come along. */
    void merge(Grid other) {
        if (other == null || other == this) return;
        Grid big = nodes.size() >= other.nodes.size() ? this : other;
        Grid small = big == this ? other : this;
        // Stored amounts live in the grid's storage service here, so merging moves them; in AE2
        // they stay in the cells and drives of the nodes.
        big.storage.absorb(small.storage);
        for (GridNode node : new ArrayList<>(small.nodes)) big.add(node);
        small.nodes.clear();
        TickManagerService.untrack(small);
    }

    void remove(GridNode node) {
        nodes.remove(node);
        ticks.removeNode(node);
        crafting.removeNode(node);
        if (nodes.isEmpty()) {
            TickManagerService.untrack(this);
            return;
        }
        // The part holding the first remaining node keeps this grid; every other part gets a new,
        // empty grid.
        Set<GridNode> kept = reachable(nodes.iterator().next());
        for (GridNode rest : new ArrayList<>(nodes)) {
            if (kept.contains(rest) || rest.grid != this) continue;
            Set<GridNode> part = reachable(rest);
            // A split part starts with empty storage here, so all stored amounts stay with the
            // kept part.
            Grid split = new Grid(new StorageService());
            for (GridNode moved : part) {
                nodes.remove(moved);
                ticks.removeNode(moved);
                crafting.removeNode(moved);
                split.add(moved);
            }
        }
    }

    private Set<GridNode> reachable(GridNode start) {
        Set<GridNode> seen = new LinkedHashSet<>();
        Deque<GridNode> queue = new ArrayDeque<>(List.of(start));
        while (!queue.isEmpty()) {
            GridNode node = queue.poll();
            if (!nodes.contains(node) || !seen.add(node)) continue;
            queue.addAll(node.neighbours());
        }
        return seen;
    }

    public TickManagerService getTickManager() {
        return ticks;
    }

    public CraftingService getCraftingService() {
        return crafting;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C> C getService(Class<C> serviceClass) {
        // Only the storage service is returned; AE2's grid also gives energy, ticking and crafting
        // services, where this stub throws.
        if (serviceClass == IStorageService.class) return (C) storage;
        throw new IllegalArgumentException("No grid service " + serviceClass.getName());
    }

    /** The level the nodes of this grid live in, or null for an empty grid. */
    public net.minecraft.world.level.Level getLevel() {
        return nodes.isEmpty() ? null : nodes.iterator().next().getLevel();
    }
}
