// Stand-in for Blood Magic's item registry (wayoftime.bloodmagic.common.item.BloodMagicItems): the items the mod names.
package wayoftime.bloodmagic.common.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BloodMagicItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "bloodmagic");

    /**
     * Only the master orb is registered here, unlike Blood Magic's wider item set.
     */
    public static final RegistryObject<Item> MASTER_BLOOD_ORB = ITEMS.register("masterbloodorb",
            () -> new ItemBloodOrb(new BloodOrb(1_000_000)));

    private BloodMagicItems() {
    }
}
