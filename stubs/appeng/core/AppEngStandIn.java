// Stand-in for AE2's mod entry (mod id "ae2"): registers the AE2 items and menu the stand-in provides.
package appeng.core;

import appeng.client.gui.implementations.PatternProviderScreen;
import appeng.core.definitions.AEItems;
import appeng.core.definitions.ItemDefinition;
import appeng.menu.implementations.PatternProviderMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers only the items AEItems lists and the pattern provider menu with its screen, unlike
 * AE2, which also registers its blocks, block entities and many other menus and screens.
 */
@Mod("ae2")
public final class AppEngStandIn {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "ae2");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "ae2");

    public static final RegistryObject<MenuType<PatternProviderMenu>> PATTERN_PROVIDER_MENU =
            MENUS.register("pattern_provider", () -> IForgeMenuType.create(PatternProviderMenu::fromNetwork));

    static {
        for (ItemDefinition<?> definition : AEItems.getItems()) {
            ITEMS.register(definition.id().m_135815_(), definition::m_5456_);
        }
    }

    public AppEngStandIn() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(bus);
        MENUS.register(bus);
        if (FMLEnvironment.dist == Dist.CLIENT) bus.register(ClientEvents.class);
    }

    private static final class ClientEvents {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            MenuScreens.m_96206_(PATTERN_PROVIDER_MENU.get(), PatternProviderScreen::new);
        }
    }
}
