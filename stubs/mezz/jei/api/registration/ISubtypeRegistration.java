// Stand-in for JEI's subtype registration (mezz.jei.api.registration.ISubtypeRegistration).
package mezz.jei.api.registration;

import net.minecraft.world.item.Item;

public interface ISubtypeRegistration {
    /** Stacks of these items count as different ingredients when their NBT differs. */
    void useNbtForSubtypes(Item... items);
}
