// Stand-in for Extra Utilities Rebirth's item registry: the rainbow generator's block item, which places the generator
// with the stack's BlockEntityTag (its ForgeData holds the generator's input timers).
package inzhefop.extrautilitiesrebirth.init;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ExtrautilitiesrebirthModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "extrautilitiesrebirth");

    public static final RegistryObject<Item> RAINBOW_GENERATOR = ITEMS.register("rainbow_generator",
            () -> new BlockItem(ExtrautilitiesrebirthModBlocks.RAINBOW_GENERATOR.get(), new Item.Properties()));

    private ExtrautilitiesrebirthModItems() {
    }
}
