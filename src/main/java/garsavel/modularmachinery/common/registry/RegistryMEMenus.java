/*
 * Declares the menu types for the ME buses and the pattern provider in a deferred register under
 * the modularmachinery namespace. Each factory takes the window id, the player inventory and the
 * extra-data buffer that comes with the open request. It reads one value from that buffer with
 * m_130135_ and passes it to the menu constructor. Unlike RegistryMEBlockEntities.register,
 * register here attaches the menus without checking whether ae2 is loaded.
 */
package garsavel.modularmachinery.common.registry;

import garsavel.modularmachinery.common.menu.MenuMEFluidInputBus;
import garsavel.modularmachinery.common.menu.MenuMEFluidOutputBus;
import garsavel.modularmachinery.common.menu.MenuMEItemInputBus;
import garsavel.modularmachinery.common.menu.MenuMEItemOutputBus;
import garsavel.modularmachinery.common.menu.MenuMEPatternProvider;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RegistryMEMenus {
    private RegistryMEMenus() {}

    /**
     * Separate from RegistryMenus.MENUS but in the same namespace, so an id used in one register
     * must not be reused in the other.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(ForgeRegistries.MENU_TYPES, "modularmachinery");

    /**
     * The buffer is read in order, so whoever opens this menu has to write exactly the one value
     * this factory reads with m_130135_. The same holds for every factory in this class.
     */
    public static final RegistryObject<MenuType<MenuMEFluidInputBus>> ME_FLUID_INPUT_BUS = MENUS.register(
            "me_fluid_input_bus",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuMEFluidInputBus(w, inv,
                        data.m_130135_()))
    );

    public static final RegistryObject<MenuType<MenuMEItemInputBus>> ME_ITEM_INPUT_BUS = MENUS.register(
            "me_item_input_bus",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuMEItemInputBus(w, inv,
                        data.m_130135_()))
    );

    public static final RegistryObject<MenuType<MenuMEPatternProvider>> PATTERN_PROVIDER = MENUS.register(
            "me_pattern_provider",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuMEPatternProvider(w, inv,
                        data.m_130135_()))
    );

    public static final RegistryObject<MenuType<MenuMEItemOutputBus>> ME_ITEM_OUTPUT_BUS = MENUS.register(
        "me_item_output_bus",
        () -> IForgeMenuType.create(
            (w, inv, data) -> new MenuMEItemOutputBus(w, inv,
                data.m_130135_()))
    );

    public static final RegistryObject<MenuType<MenuMEFluidOutputBus>> ME_FLUID_OUTPUT_BUS = MENUS.register(
        "me_fluid_output_bus",
        () -> IForgeMenuType.create(
            (w, inv, data) -> new MenuMEFluidOutputBus(w, inv,
                data.m_130135_()))
    );

    /**
     * Attaches MENUS to the given bus with no mod check, so these five menu types are registered
     * whenever this method is called.
     */
    public static void register(IEventBus bus) {

        MENUS.register(bus);
    }
}
