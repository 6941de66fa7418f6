package garsavel.modularmachinery.common.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The available casing flavors.
 */
public enum CasingType implements StringRepresentable {
	PLAIN,
	VENT,
	FIREBOX,
	GEARBOX,
	REINFORCED,
	CIRCUITRY;

	@Override
	public String m_7912_() {
		// Serialized name is the lowercase constant name, e.g. FIREBOX gives "firebox";
		// Locale.ROOT keeps this independent of the system locale.
		return this.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Creates a new instance of the casing model property.
	 */
	public static EnumProperty<CasingType> createProperty() {
		return EnumProperty.m_61587_("casing", CasingType.class);
	}
}
