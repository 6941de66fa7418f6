// Stand-in for Mekanism's mod class (mekanism.common.Mekanism, mod id "mekanism"): registers the basic chemical tank
// item and gives its stacks the gas handler capability.
package mekanism.common;

import mekanism.common.item.ItemChemicalTank;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod("mekanism")
public class Mekanism {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mekanism");

    public static final RegistryObject<Item> BASIC_CHEMICAL_TANK = ITEMS.register("basic_chemical_tank",
            () -> new ItemChemicalTank(new Item.Properties().m_41487_(1), 64_000L));

    public Mekanism() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        // Gives each stack of the tank item its gas handler through a capability-attach listener,
        // while Mekanism's own items set up their capabilities in the item itself.
        MinecraftForge.EVENT_BUS.addGenericListener(ItemStack.class, (AttachCapabilitiesEvent<ItemStack> event) -> {
            ItemStack stack = event.getObject();
            if (stack.m_41720_() instanceof ItemChemicalTank tank) {
                event.addCapability(new ResourceLocation("mekanism", "gas_handler"), tank.new Handler(stack));
            }
        });
    }
}
