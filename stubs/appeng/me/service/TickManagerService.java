// Stand-in for AE2 (appeng.me.service.TickManagerService): ticks each grid's tickable nodes at the rates they ask for.
package appeng.me.service;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.me.Grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Runs at the end of each server level tick, for the grids in that level. */
public final class TickManagerService {
    private static final Set<Grid> GRIDS = new LinkedHashSet<>();
    private static boolean listening;

    private final Map<IGridNode, Tracker> trackers = new LinkedHashMap<>();

    public static synchronized void track(Grid grid) {
        GRIDS.add(grid);
        if (!listening) {
            listening = true;
            MinecraftForge.EVENT_BUS.register(TickManagerService.class);
        }
    }

    public static synchronized void untrack(Grid grid) {
        GRIDS.remove(grid);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.m_5776_()) return;
        List<Grid> grids;
        synchronized (TickManagerService.class) {
            grids = new ArrayList<>(GRIDS);
        }
        for (Grid grid : grids) {
            if (grid.getLevel() == event.level) grid.getTickManager().tick();
        }
    }

    public void addNode(IGridNode node, IGridTickable tickable) {
        trackers.put(node, new Tracker(node, tickable));
    }

    public void removeNode(IGridNode node) {
        trackers.remove(node);
    }

    void tick() {
        for (Tracker tracker : new ArrayList<>(trackers.values())) tracker.tick();
    }

    private static final class Tracker {
        private final IGridNode node;
        private final IGridTickable tickable;
        private final TickingRequest request;
        private int rate;
        private int wait;
        private int sinceLast;
        /**
         * Sleep is fixed when the node is added here; AE2 can wake a sleeping node or put it to
         * sleep later, including by a sleep modulation.
         */
        private final boolean sleeping;

        Tracker(IGridNode node, IGridTickable tickable) {
            this.node = node;
            this.tickable = tickable;
            this.request = tickable.getTickingRequest(node);
            this.rate = request.minTickRate();
            this.wait = rate;
            this.sleeping = request.isSleeping();
        }

        void tick() {
            sinceLast++;
            if (sleeping || --wait > 0) return;
            TickRateModulation modulation = tickable.tickingRequest(node, sinceLast);
            sinceLast = 0;
            int min = request.minTickRate(), max = request.maxTickRate();
            rate = switch (modulation) {
                case URGENT -> min;
                case FASTER -> Math.max(min, rate - 2);
                case SAME -> rate;
                case SLOWER -> Math.min(max, rate + 1);
                case IDLE -> max;
            };
            wait = rate;
        }
    }
}
