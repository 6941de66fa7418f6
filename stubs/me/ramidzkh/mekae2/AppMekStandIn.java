// Stand-in for Applied Mekanistics' mod entry (mod id "appmek"): registers the chemical storage cell.
package me.ramidzkh.mekae2;

import appeng.items.storage.BasicStorageCell;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod("appmek")
public final class AppMekStandIn {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "appmek");

    /** 1024 bytes, 8 bytes per stored chemical, up to 5 chemicals. */
    public static final RegistryObject<Item> CHEMICAL_CELL_1K = ITEMS.register("chemical_storage_cell_1k",
            () -> new BasicStorageCell(new Item.Properties().m_41487_(1), MekanismKey.TYPE, 1024, 8, 5));

    public AppMekStandIn() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
