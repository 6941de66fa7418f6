// Stand-in for CraftTweaker's plugin annotation (com.blamejared.crafttweaker.api.plugin.CraftTweakerPlugin): CraftTweaker
// finds and creates the classes that carry it.
package com.blamejared.crafttweaker.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CraftTweakerPlugin {
    /** The plugin id, "namespace:path". */
    String value();
}
