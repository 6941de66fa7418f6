// Stand-in for Blood Magic's network helper (wayoftime.bloodmagic.util.helper.NetworkHelper): one soul network per owner.
package wayoftime.bloodmagic.util.helper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import wayoftime.bloodmagic.core.data.Binding;
import wayoftime.bloodmagic.core.data.SoulNetwork;

public final class NetworkHelper {
    /**
     * Soul networks are kept only in memory here, unlike Blood Magic, which saves them with the
     * world.
     */
    private static final Map<UUID, SoulNetwork> NETWORKS = new ConcurrentHashMap<>();

    private NetworkHelper() {
    }

    public static SoulNetwork getSoulNetwork(Binding binding) {
        return NETWORKS.computeIfAbsent(binding.getOwnerId(), owner -> new SoulNetwork());
    }
}
