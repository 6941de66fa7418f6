package garsavel.modularmachinery.common.machine;

import java.util.Locale;

/**
 * Direction of a requirement, component or modifier. Written in JSON as lowercase "input" / "output".
 */
public enum IOType {
    INPUT,
    OUTPUT;

    /** The type for "input" or "output" in any case; null for anything else. */
    public static IOType getByString(String name) {
        if (name == null) return null;
        for (IOType type : values()) {
            if (type.name().equals(name.toUpperCase(Locale.ROOT))) return type;
        }
        return null;
    }
}
