/*
 * Shows an upgrade bus's bound machine and installed upgrades as a scrollable column of wrapped
 * text. Each foreground pass rebuilds the full line list from the TileUpgradeBus at the menu's bus
 * position, recomputes maxScroll, clamps scrollOffset, then draws a 15-line window and the
 * scrollbar. Wheel, press, drag and release handlers only move scrollOffset within 0..maxScroll,
 * using the maxScroll left by the last draw, and ignore input while it is 0. draggingScrollbar
 * links press, drag and release.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.menu.MenuUpgradeBus;
import garsavel.modularmachinery.common.tiles.TileUpgradeBus;
import garsavel.modularmachinery.common.upgrade.MachineUpgrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ScreenUpgradeBus extends AbstractContainerScreen<MenuUpgradeBus> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("modularmachinery", "textures/gui/guiupgradebus.png");

    private static final int DESCRIPTION_X = 92;
    private static final int DESCRIPTION_Y = 23;
    private static final int DESCRIPTION_WIDTH = 80;
    /**
     * Visible window size; at 10 per line it spans 150 vertically.
     */
    private static final int DESCRIPTION_LINES = 15;
    private static final int SCROLLBAR_X = 156;
    private static final int SCROLLBAR_Y = 17;
    private static final int SCROLLBAR_HEIGHT = 106;

    /**
     * Index of the first visible line; kept within 0..maxScroll by every writer.
     */
    private int scrollOffset;
    private int maxScroll;
    private boolean draggingScrollbar;

    public ScreenUpgradeBus(MenuUpgradeBus menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        f_97727_ = 213;
        f_97731_ = 120;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, f_97735_, f_97736_, 0F, 0F, f_97726_, f_97727_, 256, 256);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        // When the world or tile is missing, this returns before maxScroll and scrollOffset are
        // updated, so they keep their previous values.
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }

        BlockEntity probe = f_96541_.f_91073_.m_7702_(f_97732_.getBusPos());
        if (!(probe instanceof TileUpgradeBus tile)) {
            return;
        }

        List<FormattedCharSequence> lines = descriptionLines(tile);
        // Example: 20 lines give maxScroll 5; re-clamping keeps the window from starting past the
        // end when the list shrinks.
        maxScroll = Math.max(0, lines.size() - DESCRIPTION_LINES);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        int y = DESCRIPTION_Y;
        for (int i = scrollOffset; i < Math.min(lines.size(), scrollOffset + DESCRIPTION_LINES); i++) {
            graphics.m_280649_(f_96547_, lines.get(i), DESCRIPTION_X, y, 0xFFFFFF, true);
            y += 10;
        }

        drawScrollbar(graphics);
    }

    private List<FormattedCharSequence> descriptionLines(TileUpgradeBus tile) {
        List<FormattedCharSequence> lines = new ArrayList<>();

        String machineName = tile.getBoundMachineName();
        // A bound machine gets its name, the controller position line, one incompatibility line
        // for each upgrade whose type rejects that name, then f_13691_ as its own line.
        if (machineName != null && !machineName.isBlank()) {
            addWrapped(lines, Component.m_237110_("gui.upgradebus.bounded", machineName));
            addWrapped(lines, Component.m_237113_("  " + tile.getControllerPos().m_123344_()));
            for (MachineUpgrade upgrade : tile.getInstalledUpgrades()) {
                if (!upgrade.getType().isCompatible(machineName)) {
                    addWrapped(lines, Component.m_237110_("gui.upgradebus.incompatible",
                            upgrade.getType().getLocalizedName()));
                }
            }
            lines.add(FormattedCharSequence.f_13691_);
        } else {
            addWrapped(lines, Component.m_237115_("gui.upgradebus.bounded.empty"));
        }

        // Each upgrade prints a count prefix such as "3x " before its name, then its description
        // lines. The trailing f_13691_ line is added only when there are descriptions.
        for (MachineUpgrade upgrade : tile.getInstalledUpgrades()) {
            addWrapped(lines, Component.m_237113_(upgrade.getStackSize() + "x ").m_7220_(upgrade.getType().getLocalizedName()));
            for (String line : upgrade.getBusGUIDescriptions()) {
                addWrapped(lines, Component.m_237113_(line));
            }
            if (!upgrade.getBusGUIDescriptions().isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
        }

        return lines;
    }

    private void addWrapped(List<FormattedCharSequence> lines, Component text) {
        lines.addAll(f_96547_.m_92923_(text, DESCRIPTION_WIDTH));
    }

    private void drawScrollbar(GuiGraphics graphics) {
        if (maxScroll <= 0) {
            return;
        }

        int x = SCROLLBAR_X;
        graphics.m_280509_(x, SCROLLBAR_Y, x + 2, SCROLLBAR_Y + SCROLLBAR_HEIGHT, 0x55_33_33_33);
        // Thumb height follows the visible fraction, at least 12. With maxScroll 5: 106 * 15 / 20
        // = 79. At offset 5, barY = 17 + 27 * 5 / 5 = 44, so the thumb ends at 123, the track's
        // end.
        int barHeight = Math.max(12, SCROLLBAR_HEIGHT * DESCRIPTION_LINES / (DESCRIPTION_LINES + maxScroll));
        int barY = SCROLLBAR_Y + (SCROLLBAR_HEIGHT - barHeight) * scrollOffset / maxScroll;
        graphics.m_280509_(x - 1, barY, x + 3, barY + barHeight, 0xFF_AA_AA_AA);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel area runs from just left of the text column to past the scrollbar, over the
        // track's height. Any positive delta moves up one line and any other moves down one,
        // whatever its size.
        if (maxScroll > 0
                && mouseX >= f_97735_ + DESCRIPTION_X - 4 && mouseX <= f_97735_ + SCROLLBAR_X + 8
                && mouseY >= f_97736_ + SCROLLBAR_Y && mouseY <= f_97736_ + SCROLLBAR_Y + SCROLLBAR_HEIGHT) {
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (delta > 0 ? 1 : -1)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button starts a drag, and the offset jumps to the pressed position at
        // once.
        if (button == 0 && maxScroll > 0 && overScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            setScrollFromMouse(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the flag is checked, so dragging continues after the cursor leaves the bar.
        if (draggingScrollbar && button == 0) {
            setScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private boolean overScrollbar(double mouseX, double mouseY) {
        // The hit box spans x 152..164, wider than the drawn thumb at 155..159, to make it easier
        // to grab.
        return mouseX >= f_97735_ + SCROLLBAR_X - 4 && mouseX <= f_97735_ + SCROLLBAR_X + 8
                && mouseY >= f_97736_ + SCROLLBAR_Y && mouseY <= f_97736_ + SCROLLBAR_Y + SCROLLBAR_HEIGHT;
    }

    private void setScrollFromMouse(double mouseY) {
        // Maps the cursor linearly over the track, 0 at the top and 1 at the bottom. Example:
        // maxScroll 5 and 53 below the top give 0.5, and Math.round(2.5) = 3. Positions outside
        // the track clamp to 0 or maxScroll.
        double progress = (mouseY - (f_97736_ + SCROLLBAR_Y)) / SCROLLBAR_HEIGHT;
        scrollOffset = Math.max(0, Math.min(maxScroll, (int) Math.round(progress * maxScroll)));
    }
}
