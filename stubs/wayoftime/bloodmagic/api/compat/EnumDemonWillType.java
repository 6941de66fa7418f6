// Stand-in for Blood Magic's demon will types (wayoftime.bloodmagic.api.compat.EnumDemonWillType).
package wayoftime.bloodmagic.api.compat;

import java.util.Locale;

public enum EnumDemonWillType {
    DEFAULT, CORROSIVE, DESTRUCTIVE, VENGEFUL, STEADFAST;

    /** The lower-case name ("corrosive"), as Blood Magic writes will types. */
    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The type of that name, any case; DEFAULT for an unknown name. */
    public static EnumDemonWillType getType(String name) {
        for (EnumDemonWillType type : values()) {
            if (type.toString().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return DEFAULT;
    }
}
