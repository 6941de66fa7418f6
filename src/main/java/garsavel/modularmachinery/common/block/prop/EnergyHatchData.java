/*
 * Describes the energy hatch tiers, each pairing a default energy capacity with a default transfer
 * rate, while getMaxEnergy and getMaxTransfer read the live limits from Config for the tier.
 * createProperty exposes the tiers as a block-state property named "size". It does not implement
 * TierTipValue, so BlockVariantComponent.tipLine returns null for these tiers.
 */
package garsavel.modularmachinery.common.block.prop;

import garsavel.modularmachinery.common.data.Config;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public enum EnergyHatchData implements StringRepresentable {
    TINY(1_000, 128),
    SMALL(10_000, 512),
    NORMAL(100_000, 512),
    REINFORCED(1_000_000, 2048),
    BIG(10_000_000, 8192),
    HUGE(100_000_000, 32768),
    LUDICROUS(1_000_000_000, 131072),
    /**
     * ULTIMATE's default capacity is Integer.MAX_VALUE, the largest value an int field can hold.
     */
    ULTIMATE(Integer.MAX_VALUE, 131072);

    private final int defaultMaxEnergy;
    private final int defaultMaxTransfer;

    EnergyHatchData(int storage, int transfer) {
        this.defaultMaxEnergy = storage;
        this.defaultMaxTransfer = transfer;
    }

    public int getDefaultMaxEnergy() {
        return this.defaultMaxEnergy;
    }

    public int getDefaultMaxTransfer() {
        return this.defaultMaxTransfer;
    }

    /**
     * The result depends on Config rather than on defaultMaxEnergy directly.
     */
    public int getMaxEnergy() {
        return Config.energyHatchCapacity(this);
    }

    public int getMaxTransfer() {
        return Config.energyHatchTransfer(this);
    }

    @Override
    public String m_7912_() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static EnumProperty<EnergyHatchData> createProperty() {
        return EnumProperty.m_61587_("size", EnergyHatchData.class);
    }
}
