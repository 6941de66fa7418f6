// Stand-in for Botania's mana network: keeps the pools and collectors registered per level.
package vazkii.botania.api.mana;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public final class ManaNetwork {
    private final Map<Level, Map<ManaBlockType, Set<ManaReceiver>>> byLevel = new WeakHashMap<>();

    public synchronized void fireManaNetworkEvent(ManaReceiver receiver, ManaBlockType type, ManaNetworkAction action) {
        Level level = receiver.getManaReceiverLevel();
        if (level == null) {
            return;
        }
        Set<ManaReceiver> set = byLevel.computeIfAbsent(level, l -> new EnumMap<>(ManaBlockType.class))
                .computeIfAbsent(type, t -> new LinkedHashSet<>());
        if (action == ManaNetworkAction.ADD) {
            set.add(receiver);
        } else {
            set.remove(receiver);
        }
    }

    public synchronized Set<ManaReceiver> getAllPoolsInWorld(Level level) {
        Map<ManaBlockType, Set<ManaReceiver>> types = byLevel.get(level);
        Set<ManaReceiver> pools = types == null ? null : types.get(ManaBlockType.POOL);
        return pools == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(pools));
    }
}
