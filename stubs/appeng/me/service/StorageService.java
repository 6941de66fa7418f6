// Stand-in for AE2 (appeng.me.service.StorageService): a grid's network inventory, holding keyed amounts in memory.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import net.minecraft.network.chat.Component;

public final class StorageService implements IStorageService {
    /**
     * Amounts are held by this service itself here; AE2's network storage holds none of its own
     * and passes each insert and extract to mounted storage.
     */
    private final KeyCounter stored = new KeyCounter();
    private final MEStorage inventory = new MEStorage() {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (what == null || amount <= 0) return 0;
            synchronized (stored) {
                long room = Long.MAX_VALUE - stored.get(what);
                long accepted = Math.min(amount, room);
                if (mode == Actionable.MODULATE) stored.add(what, accepted);
                return accepted;
            }
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (what == null || amount <= 0) return 0;
            synchronized (stored) {
                long taken = Math.min(amount, stored.get(what));
                if (taken > 0 && mode == Actionable.MODULATE) stored.remove(what, taken);
                return taken;
            }
        }

        @Override
        public Component getDescription() {
            return Component.m_237115_("gui.ae2.MENetwork");
        }
    };

    @Override
    public MEStorage getInventory() {
        return inventory;
    }

    /** Takes over everything the other storage holds (grids merging). */
    public void absorb(StorageService other) {
        synchronized (stored) {
            stored.addAll(other.stored);
            other.stored.clear();
        }
    }
}
