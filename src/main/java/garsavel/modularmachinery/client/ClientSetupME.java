/*
 * Binds each ME menu type from RegistryMEMenus to a screen factory through MenuScreens and records
 * a short name for every binding in the caller's list. Five bindings are made every time. The gas
 * bus screen is bound only when BlockMEGasBus.available() reports true, and ScreenMEGasBus does
 * that binding itself. Apart from the bindings, the list is the method's only output, so a caller
 * can report or check which screens were wired.
 */
package garsavel.modularmachinery.client;

import garsavel.modularmachinery.client.screen.ScreenMEFluidInputBus;
import garsavel.modularmachinery.client.screen.ScreenMEFluidOutputBus;
import garsavel.modularmachinery.client.screen.ScreenMEItemInputBus;
import garsavel.modularmachinery.client.screen.ScreenMEItemOutputBus;
import garsavel.modularmachinery.client.screen.ScreenMEPatternProvider;
import garsavel.modularmachinery.common.block.BlockMEGasBus;
import garsavel.modularmachinery.common.menu.MenuMEFluidInputBus;
import garsavel.modularmachinery.common.menu.MenuMEFluidOutputBus;
import garsavel.modularmachinery.common.menu.MenuMEItemInputBus;
import garsavel.modularmachinery.common.menu.MenuMEItemOutputBus;
import garsavel.modularmachinery.common.menu.MenuMEPatternProvider;
import garsavel.modularmachinery.common.registry.RegistryMEMenus;
import garsavel.modularmachinery.integration.appmek.ScreenMEGasBus;

import java.util.List;

import net.minecraft.client.gui.screens.MenuScreens;

/** Registers GUI screens for the ME parts; each bound screen's name is added to the given list. */
public final class ClientSetupME {

    private ClientSetupME() {
    }

    /**
     * Each registry .get() runs here, so the menu types must already be registered when this is
     * called. A name is appended only after its binding call returns, so a throwing binding leaves
     * its name out of the list.
     */
    public static void register(List<String> bound) {
        MenuScreens.<MenuMEPatternProvider, ScreenMEPatternProvider>m_96206_(
                RegistryMEMenus.PATTERN_PROVIDER.get(),
                (menu, inv, title) -> new ScreenMEPatternProvider(menu, inv, title));
        bound.add("me_pattern_provider");
        
        MenuScreens.<MenuMEFluidInputBus, ScreenMEFluidInputBus>m_96206_(
                RegistryMEMenus.ME_FLUID_INPUT_BUS.get(),
                (menu, inv, title) -> new ScreenMEFluidInputBus(menu, inv, title));
        bound.add("me_fluid_input_bus");
        
        MenuScreens.<MenuMEItemInputBus, ScreenMEItemInputBus>m_96206_(
                RegistryMEMenus.ME_ITEM_INPUT_BUS.get(),
                (menu, inv, title) -> new ScreenMEItemInputBus(menu, inv, title));
        bound.add("me_item_input_bus");
        
        MenuScreens.<MenuMEItemOutputBus, ScreenMEItemOutputBus>m_96206_(
                RegistryMEMenus.ME_ITEM_OUTPUT_BUS.get(),
                (menu, inv, title) -> new ScreenMEItemOutputBus(menu, inv, title));
        bound.add("me_item_output_bus");
        
        MenuScreens.<MenuMEFluidOutputBus, ScreenMEFluidOutputBus>m_96206_(
                RegistryMEMenus.ME_FLUID_OUTPUT_BUS.get(),
                (menu, inv, title) -> new ScreenMEFluidOutputBus(menu, inv, title));
        bound.add("me_fluid_output_bus");
        
        // When the gas bus is unavailable, nothing is bound for it and "me_gas_bus" is not added,
        // so the list then holds five names.
        if (BlockMEGasBus.available()) {
            ScreenMEGasBus.register();
            bound.add("me_gas_bus");
        }
    }
}
