/*
 * Lists the fluid hatch tiers with their default capacities, and getCapacity asks Config for each
 * tier's value. That configured capacity, not the default, is the tip value shown in the tooltip.
 * createProperty builds the "size" block-state property over these tiers.
 */
package garsavel.modularmachinery.common.block.prop;

import garsavel.modularmachinery.common.data.Config;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public enum FluidHatchSize implements StringRepresentable, TierTipValue {
    TINY(100),
    SMALL(400),
    NORMAL(1000),
    REINFORCED(2000),
    BIG(4500),
    HUGE(8000),
    LUDICROUS(16000),
    VACUUM(32000);

    private final int defaultCapacity;

    FluidHatchSize(int capacity) {
        this.defaultCapacity = capacity;
    }

    public int getDefaultCapacity() {
        return this.defaultCapacity;
    }

    public int getCapacity() {
        return Config.fluidHatchCapacity(this);
    }

    @Override
    public int getTipValue() {
        return this.getCapacity();
    }

    /**
     * The serialized name is the lowercase constant name, so VACUUM becomes "vacuum".
     */
    @Override
    public String m_7912_() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static EnumProperty<FluidHatchSize> createProperty() {
        return EnumProperty.m_61587_("size", FluidHatchSize.class);
    }
}
