/*
 * Lists the parallel controller tiers with their default maximum parallelism, and
 * getMaxParallelism asks Config for each tier's value. That configured value is the tooltip's tip
 * value. createProperty builds the block-state property, which is named "type" rather than "size".
 */
package garsavel.modularmachinery.common.block.prop;

import garsavel.modularmachinery.common.data.Config;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public enum ParallelControllerData implements StringRepresentable, TierTipValue {
    NORMAL(4),
    REINFORCED(16),
    ELITE(64),
    SUPER(256),
    ULTIMATE(512);

    private final int defaultMaxParallelism;

    ParallelControllerData(int parallelism) {
        this.defaultMaxParallelism = parallelism;
    }

    public int getDefaultMaxParallelism() {
        return this.defaultMaxParallelism;
    }

    /**
     * Unlike getDefaultMaxParallelism, this result depends on Config.
     */
    public int getMaxParallelism() {
        return Config.parallelControllerMaxParallelism(this);
    }

    @Override
    public int getTipValue() {
        return this.getMaxParallelism();
    }

    @Override
    public String m_7912_() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static EnumProperty<ParallelControllerData> createProperty() {
        return EnumProperty.m_61587_("type", ParallelControllerData.class);
    }
}
