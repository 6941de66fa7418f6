// Stand-in for AE2's API (appeng.api.storage.MEStorage): something that holds keyed amounts.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import net.minecraft.network.chat.Component;

public interface MEStorage {
    /** Returns the amount accepted. */
    default long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0;
    }

    /** Returns the amount taken out. */
    default long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0;
    }

    Component getDescription();
}
