/*
 * Draws a text readout of a machine controller's state over a fixed textured panel, plus a recipe
 * tooltip when the cursor is over the readout. The foreground pass looks up the block entity at
 * the menu's controller position in the client world and builds the readout top-down: blueprint,
 * structure, status, then progress. Each drawWrapped call returns the next y, so sections stack
 * without fixed positions. Redstone stop, formed state, chunk loading, duration and progress come
 * from the menu. Machine name, status message, recipe name and parallelism lines come from the
 * TileController only when one is found.
 */
package garsavel.modularmachinery.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.event.machine.ControllerGUIRenderEvent;
import garsavel.modularmachinery.common.item.ItemBlueprint;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.menu.MenuMachineController;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ScreenMachineController extends AbstractContainerScreen<MenuMachineController> {

    private static final int PANEL_WIDTH = 176;
    private static final int PANEL_HEIGHT = 213;
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("modularmachinery", "textures/gui/guicontroller_large.png");

    private static final int COLOR_PANEL = 0xFFC6C6C6;
    private static final int COLOR_PANEL_EDGE = 0xFF555555;
    private static final int COLOR_SLOT = 0xFF8B8B8B;
    private static final int COLOR_BAR_TRACK = 0xFF3A3A3A;
    private static final int COLOR_BAR_FILL = 0xFF3CB43C;
    private static final int COLOR_TEXT = 0xFF404040;
    private static final int COLOR_OK = 0xFF1E7A1E;
    private static final int COLOR_BAD = 0xFF9A2020;

    public ScreenMachineController(MenuMachineController menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Overrides four inherited layout fields with this panel's values; f_97726_ and f_97727_
        // also size the texture draw in m_7286_.
        f_97726_ = PANEL_WIDTH;
        f_97727_ = PANEL_HEIGHT;
        f_97730_ = 8;
        f_97731_ = 119;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, f_97735_, f_97736_, 0F, 0F, f_97726_, f_97727_, 256, 256);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // controller stays null when the client world is absent or the block entity is not a
        // TileController; every later use either null-checks it or goes through structure, which
        // is then null too.
        TileController controller = null;
        if (f_96541_ != null && f_96541_.f_91073_ != null) {
            final BlockEntity probe = f_96541_.f_91073_.m_7702_(f_97732_.getControllerPos());
            if (probe instanceof TileController tile) {
                controller = tile;
            }
        }

        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // The readout is drawn at reduced scale so more lines fit the panel.
        pose.m_85841_(0.72F, 0.72F, 1F);
        // The try/finally pops the pose pushed above even on the redstone-stopped early return, so
        // the 0.72 scale never carries into later drawing.
        try {
            // logY is the running baseline in scaled units: drawWrapped adds 10 per wrapped line
            // and each "+ 5" leaves a gap between sections.
            int logY = 12;
            // A redstone-stopped controller shows only this one line, 10 below the start, and
            // nothing else is drawn.
            if (f_97732_.getRedstoneStopped()) {
                logY = drawWrapped(graphics, Component.m_237115_("gui.controller.status.redstone_stopped"), logY + 10);
                return;
            }

            // A blueprint that resolves to a machine prints an empty-argument header with the name
            // on its own line. With no machine and no formed structure, the header carries the
            // "none" text. A formed structure without a blueprint skips this section.
            DynamicMachine bp = ItemBlueprint.getAssociatedMachine(f_97732_.m_38853_(0).m_7993_());
            if (bp != null) {
                logY = drawWrapped(graphics, Component.m_237110_("gui.controller.blueprint", ""), logY);
                logY = drawWrapped(graphics, machineName(bp), logY) + 5;
            } else if (!f_97732_.isFormed()) {
                logY = drawWrapped(graphics, Component.m_237110_("gui.controller.blueprint", Component.m_237115_("gui.controller.blueprint.none")), logY) + 5;
            }

            // Needs both a found tile and a formed state; a name the loader cannot find also
            // yields null and lands in the "none" branch.
            DynamicMachine structure = controller == null || !f_97732_.isFormed()
                    ? null
                    : MachineReloadListener.getLoader().findByName(controller.getMachineName());
            if (structure != null) {
                logY = drawWrapped(graphics, Component.m_237110_("gui.controller.structure", ""), logY);
                logY = drawWrapped(graphics, machineName(structure), logY);

                // Listeners of the posted event may add text; each extra string is drawn as a
                // literal line after the structure name.
                ControllerGUIRenderEvent renderEvent = new ControllerGUIRenderEvent(controller);
                renderEvent.postEvent();
                for (String line : renderEvent.getExtraInfo()) {
                    logY = drawWrapped(graphics, Component.m_237113_(line), logY);
                }
            } else {
                logY = drawWrapped(graphics, Component.m_237110_("gui.controller.structure", Component.m_237115_("gui.controller.structure.none")), logY);
            }

            logY += 5;
            logY = drawWrapped(graphics, Component.m_237115_("gui.controller.status"), logY);
            String statusMessageKey = controller == null ? null : controller.getStatusMessage();
            // Status precedence: unloaded chunk, then missing structure, then the tile's own
            // message key, then no_recipe when duration is 0 or less, else crafting. Example:
            // loaded, formed, no message, duration 0 gives no_recipe.
            String statusKey = !f_97732_.getChunkLoaded()
                    ? "gui.controller.status.chunk_unloaded"
                    : !f_97732_.isFormed()
                    ? "gui.controller.status.missing_structure"
                    : statusMessageKey != null
                    ? statusMessageKey
                    : f_97732_.getDuration() <= 0
                    ? "gui.controller.status.no_recipe"
                    : "gui.controller.status.crafting";
            logY = drawWrapped(graphics, Component.m_237115_(statusKey), logY) + 5;

            // The duration > 0 guard also keeps the division below from dividing by zero.
            if (f_97732_.getDuration() > 0) {
                // The 100L factor makes the product long, and integer division truncates: progress
                // 37 of duration 120 gives 3700 / 120 = 30%. The result is clamped to 0..100.
                long progressPct = Math.min(100L, Math.max(
                        0L, f_97732_.getProgress() * 100L / f_97732_.getDuration()));
                logY = drawWrapped(graphics, Component.m_237110_("gui.controller.status.crafting.progress",
                        progressPct + "%"), logY) + 5;
                if (controller != null) {
                    for (Component line : controller.parallelismReadoutLines()) {
                        logY = drawWrapped(graphics, line, logY);
                    }
                }
            }
        } finally {
            pose.m_85849_();
        }
    }

    private Component machineName(DynamicMachine machine) {
        return Component.m_264568_(machine.getTranslationKey(), machine.getLocalizedName());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        m_280072_(graphics, mouseX, mouseY);

        // The tooltip hit box is panel-relative 6..141 by 6..109 in unscaled pixels, unaffected by
        // the readout's 0.72 scale. The tile is looked up again here because render does not share
        // the foreground's local controller.
        if (mouseX >= f_97735_ + 6 && mouseX < f_97735_ + 142
                && mouseY >= f_97736_ + 6 && mouseY < f_97736_ + 110
                && f_96541_ != null && f_96541_.f_91073_ != null
                && f_96541_.f_91073_.m_7702_(f_97732_.getControllerPos()) instanceof TileController tile) {
            MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(tile.getRecipeName());
            // A missing recipe or a blank display name shows no tooltip; otherwise the two lines
            // are the name and "ID: " plus the registry name.
            if (recipe != null && !recipe.displayName().isBlank()) {
                graphics.m_280666_(f_96547_, List.of(
                        Component.m_237113_(recipe.displayName()),
                        Component.m_237113_("ID: " + recipe.registryName())), mouseX, mouseY);
            }
        }
    }

    private int drawWrapped(GuiGraphics graphics, Component text, int y) {
        // Wraps at 187 scaled units, about 135 screen pixels at 0.72 scale. An empty wrap result
        // leaves y unchanged.
        for (FormattedCharSequence line : f_96547_.m_92923_(text, 187)) {
            graphics.m_280649_(f_96547_, line, 12, y, 0xFFFFFF, true);
            y += 10;
        }
        return y;
    }

}
