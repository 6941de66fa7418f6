// Stand-in for Forge (net.minecraftforge.common.capabilities.CapabilityToken): names a capability's type through an anonymous subclass.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    /** The binary name of T, taken from the subclass's generic superclass. */
    String getType() {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (type instanceof ParameterizedType p) type = p.getRawType();
        return ((Class<?>) type).getName();
    }
}
