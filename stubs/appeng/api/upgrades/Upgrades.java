// Stand-in for AE2's API (appeng.api.upgrades.Upgrades): which cards each machine accepts, and how many.
package appeng.api.upgrades;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class Upgrades {
    private static final Map<Item, Map<Item, Integer>> MAX_BY_CARD = new HashMap<>();

    private Upgrades() {
    }

    /** Lets the machine hold up to maxSupported of the card. */
    public static synchronized void add(ItemLike upgradeCard, ItemLike upgradableObject, int maxSupported) {
        MAX_BY_CARD.computeIfAbsent(upgradeCard.m_5456_(), card -> new HashMap<>())
                .put(upgradableObject.m_5456_(), maxSupported);
    }

    /** 0 when the machine does not take the card. */
    public static synchronized int getMaxInstallable(ItemLike upgradeCard, ItemLike upgradableObject) {
        Map<Item, Integer> machines = MAX_BY_CARD.get(upgradeCard.m_5456_());
        return machines == null ? 0 : machines.getOrDefault(upgradableObject.m_5456_(), 0);
    }
}
