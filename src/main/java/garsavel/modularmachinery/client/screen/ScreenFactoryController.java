/*
 * Draws the factory controller's recipe queue as pages of thread elements: a grey box per thread,
 * a progress fill over it and half-scale text, with a status block and thread count to the right.
 * Thread data comes from threads(), which reads the block entity at the menu's controller position
 * in the client level and gives an empty list when there is none, so drawing and paging still work
 * without a controller. The page field is shared by the arrow buttons, the scroll handler and both
 * draw passes. The background pass clamps it against pageCount() before the label pass uses it, so
 * a shrinking thread list cannot leave the text past the last page.
 */
package garsavel.modularmachinery.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.menu.MenuFactoryController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Factory controller screen: the recipe queue on the left, one element per thread and
 * {@link MenuFactoryController#MAX_PAGE_ELEMENTS} per page, and the status lines beside the
 * blueprint slot. Thread data is not synced through the menu, so it is read from the client's
 * {@link TileFactoryController} at the menu's position.
 */
public class ScreenFactoryController extends AbstractContainerScreen<MenuFactoryController> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("modularmachinery", "textures/gui/guifactory.png");
    private static final int COLOR_TEXT = 0x404040;
    /**
     * Opaque ARGB for the filled element boxes; the text colour has no alpha byte because text is
     * drawn from an RGB value.
     */
    private static final int COLOR_ELEMENT = 0xFF8B8B8B;
    /**
     * Panel-relative x of the status column; the constructor also moves the title here.
     */
    private static final int STATUS_X = 112;
    /**
     * Panel-relative x shared by both page buttons and the page counter.
     */
    private static final int PAGE_X = 96;

    /**
     * Zero-based queue page, kept between 0 and pageCount() - 1.
     */
    private int page;

    public ScreenFactoryController(MenuFactoryController menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = MenuFactoryController.PANEL_WIDTH;
        f_97727_ = MenuFactoryController.PANEL_HEIGHT;
        f_97728_ = STATUS_X;
        f_97730_ = MenuFactoryController.PLAYER_INV_X;
        // The inventory label sits 11 px above the player inventory slots.
        f_97731_ = MenuFactoryController.PLAYER_INV_Y - 11;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The lower bound keeps the page at 0 or above.
        m_142416_(Button.m_253074_(Component.m_237113_("▲"), b -> page = Math.max(0, page - 1))
                .m_252987_(f_97735_ + PAGE_X, f_97736_ + 8, 14, 14).m_253136_());
        // pageCount() is read at click time, so the limit follows the current thread count.
        m_142416_(Button.m_253074_(Component.m_237113_("▼"), b -> page = Math.min(pageCount() - 1, page + 1))
                .m_252987_(f_97735_ + PAGE_X, f_97736_ + 26, 14, 14).m_253136_());
    }

    private TileFactoryController controller() {
        // Returns null when there is no client or level, or when the block entity at the position
        // is not a factory controller.
        if (f_96541_ == null || f_96541_.f_91073_ == null) return null;
        return f_96541_.f_91073_.m_7702_(f_97732_.getControllerPos()) instanceof TileFactoryController tile ? tile : null;
    }

    private List<FactoryRecipeThread> threads() {
        TileFactoryController controller = controller();
        // Having no controller reads as an empty queue, so callers never see null.
        return controller == null ? List.of() : controller.getFactoryRecipeThreadList();
    }

    private int pageCount() {
        int size = threads().size();
        // Ceiling division with a floor of one page. If a page held 3 elements, 7 threads would
        // give (7 + 2) / 3 = 3 pages, and 0 threads would give 1.
        return Math.max(1, (size + MenuFactoryController.MAX_PAGE_ELEMENTS - 1) / MenuFactoryController.MAX_PAGE_ELEMENTS);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling over the queue turns its pages.
        if (m_6774_(MenuFactoryController.RECIPE_QUEUE_X, MenuFactoryController.RECIPE_QUEUE_Y,
                MenuFactoryController.RECIPE_ELEMENT_WIDTH,
                MenuFactoryController.RECIPE_ROW_PITCH * MenuFactoryController.MAX_PAGE_ELEMENTS, mouseX, mouseY)) {
            // Positive delta turns back a page and negative delta turns forward. For example, page
            // 0 with delta +1 gives -1, which is clamped to 0.
            page = Math.max(0, Math.min(pageCount() - 1, page - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        // The texture sheet is 512x512, larger than the usual 256.
        graphics.m_280163_(TEXTURE, f_97735_, f_97736_, 0F, 0F, f_97726_, f_97727_, 512, 512);
        List<FactoryRecipeThread> threads = threads();
        // Re-clamps the page every frame in case threads finished or were removed while the screen
        // was open.
        page = Math.min(page, pageCount() - 1);
        for (int row = 0; row < MenuFactoryController.MAX_PAGE_ELEMENTS; row++) {
            int index = page * MenuFactoryController.MAX_PAGE_ELEMENTS + row;
            // The last page may be partly filled, so the loop stops at the end of the list.
            if (index >= threads.size()) break;
            FactoryRecipeThread thread = threads.get(index);
            int x = f_97735_ + MenuFactoryController.RECIPE_QUEUE_X;
            int y = f_97736_ + MenuFactoryController.RECIPE_QUEUE_Y + row * MenuFactoryController.RECIPE_ROW_PITCH;
            graphics.m_280509_(x, y, x + MenuFactoryController.RECIPE_ELEMENT_WIDTH,
                    y + MenuFactoryController.RECIPE_ELEMENT_HEIGHT, COLOR_ELEMENT);
            // Idle threads, and threads with a duration of 0 or less, keep only the grey box. This
            // check also avoids dividing by zero below.
            if (thread.hasActiveRecipe() && thread.getRecipeDuration() > 0) {
                float[] tint = MenuFactoryController.fillTint(thread.getBlockedReason() != null);
                // Packs the float RGB tint (0 to 1) into opaque ARGB. For example, {1, 0.5, 0}
                // becomes 0xFFFF7F00, because 0.5 * 255 truncates to 127.
                int color = 0xFF000000 | (int) (tint[0] * 255) << 16 | (int) (tint[1] * 255) << 8 | (int) (tint[2] * 255);
                // The progress ratio is computed in double so that integer ticks do not divide
                // down to 0.
                int width = MenuFactoryController.runFillWidth((double) thread.getRecipeTicks() / thread.getRecipeDuration());
                graphics.m_280509_(x, y, x + width, y + MenuFactoryController.RECIPE_ELEMENT_HEIGHT, color);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The superclass draws the title and the inventory label.
        super.m_280003_(graphics, mouseX, mouseY);
        List<FactoryRecipeThread> threads = threads();
        PoseStack pose = graphics.m_280168_();
        for (int row = 0; row < MenuFactoryController.MAX_PAGE_ELEMENTS; row++) {
            int index = page * MenuFactoryController.MAX_PAGE_ELEMENTS + row;
            if (index >= threads.size()) break;
            // Each row gets its own pushed pose, so the translation and scale are undone by the
            // pop and do not build up across rows.
            pose.m_85836_();
            // Element text is drawn at half scale so a line fits the 86px element.
            pose.m_252880_(MenuFactoryController.RECIPE_QUEUE_X + 2,
                    MenuFactoryController.RECIPE_QUEUE_Y + row * MenuFactoryController.RECIPE_ROW_PITCH + 2, 0);
            // At half scale, drawElement's offsets of 0, 12, 24 and 36 become 6-pixel steps on
            // screen.
            pose.m_85841_(0.5F, 0.5F, 1F);
            drawElement(graphics, threads.get(index));
            pose.m_85849_();
        }
        // Shows the one-based page over the page total, for example "2/5".
        graphics.m_280056_(f_96547_, (page + 1) + "/" + pageCount(), PAGE_X, 44, COLOR_TEXT, false);
        drawStatus(graphics, threads);
    }

    private void drawElement(GuiGraphics graphics, FactoryRecipeThread thread) {
        // Preset threads show their literal name; all others share one translated label.
        Component name = thread.isPresetThread()
                ? Component.m_237113_(thread.getThreadName())
                : Component.m_237115_("gui.factory.thread.dynamic");
        graphics.m_280614_(f_96547_, name, 0, 0, COLOR_TEXT, false);
        // An idle thread shows only its name and the idle line.
        if (!thread.hasActiveRecipe()) {
            graphics.m_280614_(f_96547_, Component.m_237115_("gui.factory.thread.idle"), 0, 12, COLOR_TEXT, false);
            return;
        }
        MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(thread.getRecipeName());
        // Falls back to the raw recipe name when the recipe is not loaded or its display name is
        // blank.
        String recipeName = recipe != null && !recipe.displayName().isBlank() ? recipe.displayName() : thread.getRecipeName();
        // The width of 168 is in half-scale units, which is 84 pixels on screen.
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(recipeName, 168), 0, 12, COLOR_TEXT, false);
        graphics.m_280056_(f_96547_, MenuFactoryController.progressText(thread.getRecipeTicks(), thread.getRecipeDuration())
                + "  x" + thread.getParallelism(), 0, 24, COLOR_TEXT, false);
        // The blocked reason is a translation key and is drawn in red.
        if (thread.getBlockedReason() != null) {
            graphics.m_280614_(f_96547_, Component.m_237115_(thread.getBlockedReason()), 0, 36, 0x9A2020, false);
        }
    }

    private void drawStatus(GuiGraphics graphics, List<FactoryRecipeThread> threads) {
        // The order sets priority: redstone stop, then an unloaded chunk, then a missing
        // structure, then any active thread. A formed machine that is redstone-stopped shows the
        // redstone status even while threads run.
        String statusKey = f_97732_.getRedstoneStopped()
                ? "gui.controller.status.redstone_stopped"
                : !f_97732_.getChunkLoaded()
                ? "gui.controller.status.chunk_unloaded"
                : !f_97732_.isFormed()
                ? "gui.controller.status.missing_structure"
                : threads.stream().anyMatch(FactoryRecipeThread::hasActiveRecipe)
                ? "gui.controller.status.crafting"
                : "gui.controller.status.no_recipe";
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.controller.status"), STATUS_X, 20, COLOR_TEXT, false);
        int y = 32;
        // Wraps the status to 138 px at 10 px per line, so after the loop y sits below the last
        // wrapped line.
        for (var line : f_96547_.m_92923_(Component.m_237115_(statusKey), 138)) {
            graphics.m_280649_(f_96547_, line, STATUS_X, y, COLOR_TEXT, false);
            y += 10;
        }
        TileFactoryController controller = controller();
        // The running and total thread counts appear only when the controller is present and
        // formed, 4 px below the status text.
        if (controller != null && f_97732_.isFormed()) {
            graphics.m_280614_(f_96547_, Component.m_237110_("gui.factory.threads",
                    controller.getRunningThreadCount(), controller.getThreadCount()), STATUS_X, y + 4, COLOR_TEXT, false);
        }
    }
}
