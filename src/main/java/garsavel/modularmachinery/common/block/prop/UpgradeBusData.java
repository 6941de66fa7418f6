/*
 * Lists the upgrade bus tiers with their default upgrade slot counts, and getUpgradeSlots asks
 * Config for each tier's count. That configured count is also the tooltip's tip value.
 * createProperty builds the "type" block-state property.
 */
package garsavel.modularmachinery.common.block.prop;

import garsavel.modularmachinery.common.data.Config;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public enum UpgradeBusData implements StringRepresentable, TierTipValue {
    NORMAL(3),
    REINFORCED(6),
    ELITE(9),
    SUPER(12),
    ULTIMATE(18);

    private final int defaultUpgradeSlots;

    UpgradeBusData(int slots) {
        this.defaultUpgradeSlots = slots;
    }

    public int getDefaultUpgradeSlots() {
        return this.defaultUpgradeSlots;
    }

    public int getUpgradeSlots() {
        return Config.upgradeBusSlots(this);
    }

    @Override
    public int getTipValue() {
        return this.getUpgradeSlots();
    }

    /**
     * Matches against the configured counts, not the defaults, and returns the first tier whose
     * count equals slots, or NORMAL when none does. If two tiers are configured to the same count,
     * the earlier one wins.
     */
    public static UpgradeBusData forSlotCount(int slots) {
        for (UpgradeBusData tier : values()) {
            if (tier.getUpgradeSlots() == slots) {
                return tier;
            }
        }
        return NORMAL;
    }

    @Override
    public String m_7912_() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static EnumProperty<UpgradeBusData> createProperty() {
        return EnumProperty.m_61587_("type", UpgradeBusData.class);
    }
}
