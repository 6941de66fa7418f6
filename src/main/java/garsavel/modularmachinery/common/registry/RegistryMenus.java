/*
 * Declares the menu types for the machine controller, hatches, buses and other screens in a public
 * deferred register under the modularmachinery namespace; no method here attaches MENUS to an
 * event bus. Each factory receives the window id, the player inventory and the extra-data buffer
 * that accompanies the open request. It reads values from that buffer in a fixed order and passes
 * them to the menu constructor. The buffer is consumed sequentially and Java evaluates arguments
 * left to right, so the order of the m_130135_ and m_130242_ calls in each factory is the order in
 * which the opener must write the values.
 */
package garsavel.modularmachinery.common.registry;

import garsavel.modularmachinery.common.menu.MenuEnergyHatch;
import garsavel.modularmachinery.common.menu.MenuFactoryController;
import garsavel.modularmachinery.common.menu.MenuFluidHatch;
import garsavel.modularmachinery.common.menu.MenuGroupInputConfig;
import garsavel.modularmachinery.common.menu.MenuItemBus;
import garsavel.modularmachinery.common.menu.MenuMachineController;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.menu.MenuParallelController;
import garsavel.modularmachinery.common.menu.MenuSmartInterface;
import garsavel.modularmachinery.common.menu.MenuUpgradeBus;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RegistryMenus {
    private RegistryMenus() {}

    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(ForgeRegistries.MENU_TYPES, "modularmachinery");

    public static final RegistryObject<MenuType<MenuMachineController>> MACHINE_CONTROLLER = MENUS.register(
            "machine_controller",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuMachineController(w, inv,
                        data.m_130135_()))
    );

    /**
     * Reads two values, the m_130135_ result first and then one m_130242_ result, which become the
     * third and fourth constructor arguments.
     */
    public static final RegistryObject<MenuType<MenuItemBus>> ITEM_BUS = MENUS.register(
            "item_bus",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuItemBus(w, inv,
                        data.m_130135_(), data.m_130242_()))
    );

    public static final RegistryObject<MenuType<MenuEnergyHatch>> ENERGY_HATCH = MENUS.register(
            "energy_hatch",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuEnergyHatch(w, inv,
                        data.m_130135_()))
    );

    public static final RegistryObject<MenuType<MenuFluidHatch>> FLUID_HATCH = MENUS.register(
            "fluid_hatch",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuFluidHatch(w, inv,
                        data.m_130135_()))
    );

    /**
     * Reads three values. The two m_130242_ calls are evaluated left to right, so the first value
     * written after the m_130135_ one goes to the fourth argument and the next to the fifth.
     * Swapping them on the writing side silently swaps the two constructor arguments, since both
     * are read the same way.
     */
    public static final RegistryObject<MenuType<MenuParallelController>> PARALLEL_CONTROLLER = MENUS.register(
            "parallel_controller",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuParallelController(w, inv,
                        data.m_130135_(), data.m_130242_(), data.m_130242_()))
    );

    /**
     * Same buffer layout as ITEM_BUS: one m_130135_ read followed by one m_130242_ read.
     */
    public static final RegistryObject<MenuType<MenuUpgradeBus>> UPGRADE_BUS = MENUS.register(
            "upgrade_bus",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuUpgradeBus(w, inv,
                        data.m_130135_(), data.m_130242_()))
    );

    public static final RegistryObject<MenuType<MenuFactoryController>> FACTORY_CONTROLLER = MENUS.register(
            "factory_controller",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuFactoryController(w, inv,
                        data.m_130135_()))
    );

    public static final RegistryObject<MenuType<MenuGroupInputConfig>> GROUP_INPUT_CONFIG = MENUS.register(
            "group_input_config",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuGroupInputConfig(w, inv,
                        data.m_130135_()))
    );

    public static final RegistryObject<MenuType<MenuSmartInterface>> SMART_INTERFACE = MENUS.register(
            "smart_interface",
            () -> IForgeMenuType.create(
                    (w, inv, data) -> new MenuSmartInterface(w, inv,
                        data.m_130135_()))
    );

    /**
     * Uses a constructor reference instead of a lambda. MenuMachineEditor therefore needs a
     * constructor taking the window id, inventory and buffer in that order, and it reads the
     * buffer itself.
     */
    public static final RegistryObject<MenuType<MenuMachineEditor>> MACHINE_EDITOR = MENUS.register(
            "machine_editor",
            () -> IForgeMenuType.create(MenuMachineEditor::new)
    );

}
