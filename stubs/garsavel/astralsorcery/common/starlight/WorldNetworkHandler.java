// Stand-in for Astral Sorcery's per-level starlight network (garsavel.astralsorcery.common.starlight.WorldNetworkHandler):
// the registered sources and receivers, the directed links between positions, and the delivery each tick.
package garsavel.astralsorcery.common.starlight;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class WorldNetworkHandler {
    /** Share of the starlight that reaches the receiver over one link. */
    private static final double TRANSMISSION = 0.9D;

    private final Map<BlockPos, Object> nodes = new LinkedHashMap<>();
    private final Map<BlockPos, Set<BlockPos>> links = new LinkedHashMap<>();

    synchronized void putNode(BlockPos pos, Object node) {
        removeNode(pos);
        nodes.put(pos.m_7949_(), node);
    }

    synchronized void removeNode(BlockPos pos) {
        nodes.remove(pos);
        links.remove(pos);
    }

    public synchronized boolean hasNode(BlockPos pos) {
        return nodes.containsKey(pos);
    }

    public synchronized Collection<BlockPos> getOutgoingTargets(BlockPos from) {
        return List.copyOf(links.getOrDefault(from, Set.of()));
    }

    /** Links from to to; needs a node at from. False when refused or already linked. */
    public synchronized boolean addLink(BlockPos from, BlockPos to) {
        return nodes.containsKey(from) && !from.equals(to)
                && links.computeIfAbsent(from.m_7949_(), p -> new LinkedHashSet<>()).add(to.m_7949_());
    }

    synchronized void removeLink(BlockPos from, BlockPos to) {
        Set<BlockPos> targets = links.get(from);
        if (targets != null) {
            targets.remove(to);
        }
    }

    /** Splits each source's production over its linked receivers, less the transmission loss. */
    public synchronized void tick(Level level) {
        nodes.forEach((pos, node) -> {
            if (!(node instanceof IStarlightSource source)) {
                return;
            }
            double production = source.getStarlightProduction();
            List<IStarlightReceiver> receivers = links.getOrDefault(pos, Set.of()).stream()
                    .map(nodes::get).filter(IStarlightReceiver.class::isInstance).map(IStarlightReceiver.class::cast).toList();
            if (!(production > 0) || receivers.isEmpty()) {
                return;
            }
            double share = production * TRANSMISSION / receivers.size();
            for (IStarlightReceiver receiver : receivers) {
                receiver.receiveStarlight(Math.min(share, receiver.getMaxStarlightInput()), source.getAttunedConstellationKey());
            }
        });
    }
}
