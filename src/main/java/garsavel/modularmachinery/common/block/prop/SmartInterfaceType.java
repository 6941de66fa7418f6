package garsavel.modularmachinery.common.block.prop;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The block-state variant of the smart interface block. NUMBER is the one placed and used; a
 * block-state property needs at least two values, so STRING stands beside it.
 */
public enum SmartInterfaceType implements StringRepresentable {
    NUMBER,
    STRING;

    @Override
    public String m_7912_() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static EnumProperty<SmartInterfaceType> createProperty() {
        return EnumProperty.m_61587_("type", SmartInterfaceType.class);
    }
}
