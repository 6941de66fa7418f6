/*
 * Draws and handles input for a material panel in a JEI recipe view: 18 summary slots in two rows
 * of nine, a primary slot and three alternative slots that show only while a block is selected,
 * plus two scrollbars. Slot index i always refers to the same position, because addSlots names
 * each slot by its index and the constructor sorts by that number. Every draw, hover query and
 * scroll calls sync, which pushes the current contents of entry.materials into the slots and skips
 * slots whose stack has not changed. Wheel, click and drag input change the scroll state in
 * entry.materials and cancel the entry's interaction.
 */
package garsavel.modularmachinery.integration.jei;

import garsavel.modularmachinery.client.preview.BlueprintMaterialRenderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.inputs.IJeiGuiEventListener;
import mezz.jei.api.gui.inputs.RecipeSlotUnderMouse;
import mezz.jei.api.gui.widgets.ISlottedRecipeWidget;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.lwjgl.glfw.GLFW;

/** Material slots, the material scrollbar, and the selected block's coordinate. */
final class StructureMaterialWidget implements ISlottedRecipeWidget, IJeiGuiEventListener {
    /**
     * Slot names are this prefix followed by the slot index; the constructor parses that index
     * back out, so a slot name in any other form makes the sort throw.
     */
    static final String PREFIX = "preview_material_";
    // Summary columns end before the scrollbar (x 169-176).
    private static final int SUMMARY_Y = 180, SELECTED_X = 5, PRIMARY_Y = 40, ALTERNATIVE_Y = 62;
    /**
     * Two rows of nine at an 18 pixel pitch, which is why overSummary and the summary scrollbar
     * span 36 pixels of height.
     */
    private static final int SUMMARY_SLOTS = 18;

    private final StructurePreviewEntry entry;
    private final List<IRecipeSlotDrawable> slots;
    /**
     * Holds the last stack pushed into each slot, at the same index as slots. A null entry means
     * the slot has never been synced, so its first sync always sets the override.
     */
    private final List<ItemStack> displayed = new ArrayList<>();
    /**
     * Set by a click on the summary scrollbar. It is cleared by mouseReleased, or by drawWidget
     * when the left button is no longer held, which covers a release that happens outside the
     * widget.
     */
    private boolean draggingScrollbar;

    StructureMaterialWidget(StructurePreviewEntry entry, List<IRecipeSlotDrawable> slots) {
        this.entry = entry;
        // The sort is numeric, so "preview_material_10" comes after "preview_material_9", which a
        // plain string sort would not do. A slot without a name throws here.
        this.slots = slots.stream()
                .sorted(Comparator.comparingInt(slot -> Integer.parseInt(slot.getSlotName().orElseThrow().substring(PREFIX.length()))))
                .toList();
        for (int i = 0; i < this.slots.size(); i++) displayed.add(null);
    }

    static void addSlots(IRecipeLayoutBuilder builder) {
        MaterialRenderer renderer = new MaterialRenderer();
        // Summary slots, then the primary ingredient and three alternatives.
        for (int i = 0; i < SUMMARY_SLOTS + 1 + 3; i++) {
            // Summary slots fill rows of nine: i = 10 gives x = 5 + 1 * 18 = 23 and y = 180 + 1 *
            // 18 = 198. Index 18 is the primary slot at (5, 40), and 19 to 21 are the alternatives
            // at y 62, 80 and 98. Every slot is then placed one pixel inside its cell.
            int x = i < SUMMARY_SLOTS ? SELECTED_X + i % 9 * 18 : SELECTED_X;
            int y = i < SUMMARY_SLOTS ? SUMMARY_Y + i / 9 * 18
                    : i == SUMMARY_SLOTS ? PRIMARY_Y : ALTERNATIVE_Y + (i - SUMMARY_SLOTS - 1) * 18;
            builder.addSlot(RecipeIngredientRole.RENDER_ONLY, x + 1, y + 1).setSlotName(PREFIX + i)
                    .setCustomRenderer(VanillaTypes.ITEM_STACK, renderer);
        }
    }

    @Override public ScreenPosition getPosition() { return new ScreenPosition(0, 0); }

    @Override public ScreenRectangle getArea() { return new ScreenRectangle(0, 0, 180, 220); }

    /**
     * The x range from 5 up to 178 includes the scrollbar column at 169 to 176, so the wheel
     * scrolls materials over the scrollbar as well.
     */
    static boolean overSummary(double x, double y) {
        return x >= SELECTED_X && x < 178 && y >= SUMMARY_Y && y < SUMMARY_Y + 36;
    }

    static boolean overSelected(StructurePreviewEntry entry, double x, double y) {
        // This is the same 3..30 by 38..118 box that drawWidget fills as the selection panel, and
        // it only counts while a block is selected.
        return entry.interaction.selected() != null && x >= 3 && x < 30 && y >= 38 && y < 118;
    }

    /** Pushes the material summary, the primary and the scrolled alternative ingredients. */
    private void sync() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = i < SUMMARY_SLOTS ? entry.materials.material(i)
                    : i == SUMMARY_SLOTS ? entry.materials.primary()
                    : entry.materials.alternative(i - SUMMARY_SLOTS - 1);
            if (displayed.get(i) != null && ItemStack.m_41728_(stack, displayed.get(i))) continue;
            var slot = slots.get(i);
            // The old override is cleared before a new one is created, so a slot whose stack has
            // become empty shows nothing instead of its previous item.
            slot.clearDisplayOverrides();
            var override = slot.createDisplayOverrides();
            if (!stack.m_41619_()) override.addItemStack(stack.m_41777_());
            displayed.set(i, stack.m_41777_());
        }
    }

    @Override
    public void drawWidget(GuiGraphics g, double mouseX, double mouseY) {
        // Button 0 is the GLFW left button. Polling it ends a drag whose release event never
        // reached mouseReleased.
        if (draggingScrollbar && GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(), 0) != GLFW.GLFW_PRESS) {
            draggingScrollbar = false;
        }
        sync();
        Font font = Minecraft.m_91087_().f_91062_;
        BlockPos selected = entry.interaction.selected();
        if (selected != null) {
            g.m_280509_(3, 38, 30, 118, 0xE0202328);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(5, 25, 0);
            g.m_280168_().m_85841_(0.65F, 0.65F, 1F);
            g.m_280056_(font, "(" + selected.m_123341_() + ", " + selected.m_123342_() + ", "
                    + selected.m_123343_() + ")", 0, 0, 0xEEEEEE, false);
            g.m_280168_().m_85849_();
            if (entry.materials.maxAlternativeScroll() > 0) {
                // The alternatives thumb moves over 36 pixels of travel: scroll 1 of max 2 gives y
                // = 62 + 36 / 2 = 80. A max of 0 draws no thumb, which also avoids a division by
                // zero.
                int y = ALTERNATIVE_Y + 36 * entry.materials.alternativeScroll() / entry.materials.maxAlternativeScroll();
                g.m_280509_(25, y, 28, y + 18, 0xFFBBBBBB);
            }
        }
        for (int i = 0; i < slots.size(); i++) {
            // The primary and alternative slots are hidden while nothing is selected.
            if (i >= SUMMARY_SLOTS && selected == null) continue;
            var rect = slots.get(i).getAreaIncludingBackground();
            // Draws an 18 by 18 translucent backdrop, one pixel larger than the 16 pixel slot on
            // each side.
            g.m_280509_(rect.m_110085_() - 1, rect.m_110086_() - 1, rect.m_110085_() + 17, rect.m_110086_() + 17, 0x80404040);
            slots.get(i).draw(g, false);
        }
        g.m_280509_(169, SUMMARY_Y, 177, SUMMARY_Y + 36, 0xFF555555);
        int max = entry.materials.maxMaterialScroll();
        // The track is 36 pixels and the thumb 13, which leaves 23 pixels of travel. Scroll 2 of
        // max 4 gives 180 + 46 / 4 = 191 with integer division. With max 0 the thumb sits at the
        // top in the darker colour.
        int y = SUMMARY_Y + (max == 0 ? 0 : 23 * entry.materials.materialScroll() / max);
        g.m_280509_(169, y, 177, y + 13, max == 0 ? 0xFF777777 : 0xFFBBBBBB);
    }

    @Override
    public Optional<RecipeSlotUnderMouse> getSlotUnderMouse(double x, double y) {
        sync();
        for (int i = 0; i < slots.size(); i++) {
            // Hidden slots are excluded in the same way as in drawWidget, and so are slots whose
            // last pushed stack is empty. The preceding sync guarantees that displayed has no null
            // entries here.
            if ((i < SUMMARY_SLOTS || entry.interaction.selected() != null)
                    && !displayed.get(i).m_41619_() && slots.get(i).isMouseOver(x, y)) {
                return Optional.of(new RecipeSlotUnderMouse(slots.get(i), getPosition()));
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double delta) {
        if (delta == 0) return false;
        // A positive delta (wheel up) scrolls back by one step. The summary is tested before the
        // selection panel; input anywhere else is left unhandled.
        if (overSummary(x, y)) entry.materials.scrollMaterials(delta > 0 ? -1 : 1);
        else if (overSelected(entry, x, y)) entry.materials.scrollAlternatives(delta > 0 ? -1 : 1);
        else return false;
        entry.interaction.cancel();
        sync();
        return true;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Only a left click in the scrollbar column of the summary (x of 169 or more) starts a
        // drag.
        if (button != 0 || !overSummary(x, y) || x < 169) return false;
        entry.interaction.cancel();
        draggingScrollbar = true;
        scrollTo(y);
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        if (button != 0 || !draggingScrollbar) return false;
        scrollTo(y);
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (button != 0 || !draggingScrollbar) return false;
        draggingScrollbar = false;
        return true;
    }

    private void scrollTo(double y) {
        // Maps the cursor so that the middle of the 13 pixel thumb follows it across the 23 pixel
        // travel: y = 198 gives (198 - 180 - 6.5) / 23 = 0.5. Points near the ends of the track
        // give values below 0 or above 1.
        entry.materials.scrollMaterialTo((y - SUMMARY_Y - 13.0 / 2) / 23.0);
        sync();
    }

    /** Draws material stacks through BlueprintMaterialRenderer and adds the count to the tooltip. */
    private static final class MaterialRenderer implements IIngredientRenderer<ItemStack> {
        /**
         * Draws at the slot's own origin.
         */
        @Override public void render(GuiGraphics g, ItemStack stack) { BlueprintMaterialRenderer.draw(g, stack, 0, 0); }

        @Override
        public List<Component> getTooltip(ItemStack stack, TooltipFlag flag) {
            List<Component> lines = new ArrayList<>(stack.m_41651_(Minecraft.m_91087_().f_91074_, flag));
            // Adds a count line only when the count is above one, grouped with Locale.ROOT, so
            // 12345 becomes "12,345".
            if (stack.m_41613_() > 1) {
                lines.add(Component.m_237110_("jei.modularmachinery.structure_material_count",
                        String.format(Locale.ROOT, "%,d", stack.m_41613_())));
            }
            return lines;
        }
    }
}
