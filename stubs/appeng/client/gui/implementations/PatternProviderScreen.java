// Stand-in for AE2 (appeng.client.gui.implementations.PatternProviderScreen): the screen of AE2's pattern provider menu; draws nothing of its own.
package appeng.client.gui.implementations;

import appeng.menu.implementations.PatternProviderMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class PatternProviderScreen extends AbstractContainerScreen<PatternProviderMenu> {
    public PatternProviderScreen(PatternProviderMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
