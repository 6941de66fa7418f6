/*
 * Renders a machine's structure as an interactive JEI recipe page: output slots for its blueprint
 * and controllers, a header, a 3D scene, a layer scrollbar, an optional upgrade panel, a row of
 * toggle controls and a button that starts an in-world projection. Per-page state lives on the
 * StructurePreviewEntry, not here: camera, interaction, showUpgrades, singleLayer, upgradeScroll
 * and the hovered block. draw repaints from that state each frame, getTooltipStrings hit-tests the
 * same regions, and the listeners built in createRecipeExtras change it. Drawing and hit tests
 * share the layout constants, so moving a region means changing both.
 */
package garsavel.modularmachinery.integration.jei;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import garsavel.modularmachinery.client.preview.BlueprintLayerScrollbar;
import garsavel.modularmachinery.client.preview.BlueprintPreviewDetails;
import garsavel.modularmachinery.client.preview.BlueprintPreviewOverlays;
import garsavel.modularmachinery.client.preview.BlueprintPreviewScene;
import garsavel.modularmachinery.client.preview.StructurePreviewHelper;
import garsavel.modularmachinery.common.item.ItemBlueprint;
import garsavel.modularmachinery.common.machine.BlueprintLayerRange;
import garsavel.modularmachinery.common.machine.BlueprintMachineInfo;
import garsavel.modularmachinery.common.machine.BlueprintPreviewState;
import garsavel.modularmachinery.common.machine.BlueprintRayPicker;
import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.registry.RegistryItems;

import java.util.HashSet;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.inputs.IJeiGuiEventListener;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * All coordinates are recipe-local pixels, and every hit test uses half-open ranges (x >= left &&
 * x < right).
 */
public final class StructurePreviewCategory implements IRecipeCategory<StructurePreviewEntry> {
    public static final RecipeType<StructurePreviewEntry> TYPE = RecipeType.create("modularmachinery", "structure_preview", StructurePreviewEntry.class);
    /**
     * Buttons in the CONTROLS_Y row are 17 pixels tall, so that row spans y 145 to 162.
     */
    private static final int WIDTH = 180, HEIGHT = 220, CONTROLS_Y = 145;
    private static final int SCENE_X = 2, SCENE_Y = 23, SCENE_WIDTH = 176, SCENE_HEIGHT = 99;
    /**
     * The upgrade panel overlaps the right edge of the scene (x 150 to 178 inside 2 to 178). It
     * shows five rows of 19 pixels, 1 + 5 * 19 + 2 = 98 pixels in all.
     */
    private static final int UPGRADE_X = 150, UPGRADE_Y = 24, UPGRADE_WIDTH = 28, UPGRADE_ROWS = 5, UPGRADE_ROW_HEIGHT = 19;
    private final IDrawable icon;

    public StructurePreviewCategory(IGuiHelper h) { this.icon = h.createDrawableItemStack(new ItemStack(RegistryBlocks.blockController.get())); }
    public RecipeType<StructurePreviewEntry> getRecipeType() { return TYPE; }
    public Component getTitle() { return Component.m_237115_("jei.modularmachinery.structure_preview"); }
    public IDrawable getIcon() { return icon; }
    public int getWidth() { return WIDTH; }
    public int getHeight() { return HEIGHT; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, StructurePreviewEntry r, IFocusGroup f) {
        // The blueprint stack is tied to this entry's machine so it stands for that machine's
        // blueprint.
        ItemStack itemBlueprint = new ItemStack(RegistryItems.BLUEPRINT.get());
        ItemBlueprint.setAssociatedMachine(itemBlueprint, r.machine());
        b.addSlot(RecipeIngredientRole.OUTPUT, 124, 2).addItemStack(itemBlueprint);
        // The two controller stacks differ only in the boolean passed to stackOrGeneric.
        b.addSlot(RecipeIngredientRole.OUTPUT, 142, 2).addItemStack(DedicatedControllers.stackOrGeneric(r.machine().getRegistryName(), false));
        b.addSlot(RecipeIngredientRole.OUTPUT, 160, 2).addItemStack(DedicatedControllers.stackOrGeneric(r.machine().getRegistryName(), true));
        // The structure's ingredients are registered as invisible inputs, so an ingredient lookup
        // finds this page without drawing extra slots.
        var consumes = b.addInvisibleIngredients(RecipeIngredientRole.INPUT);
        r.ingredients().forEach(consumes::addItemStack);
        // createRecipeExtras later picks out the slots whose names start with preview_material_
        // and hands them to the material widget.
        StructureMaterialWidget.addSlots(b);
    }

    @Override
    public void draw(StructurePreviewEntry r, IRecipeSlotsView iv, GuiGraphics g, double mx, double my) {
        Minecraft mc = Minecraft.m_91087_();
        // While a press is in progress, the gesture is checked every frame against the live GLFW
        // button state. A release that no listener saw still ends the gesture.
        if (r.interaction.pressed()) r.interaction.validateGesture(inScene(mx, my), GLFW.glfwGetMouseButton(mc.m_91268_().m_85439_(), r.interaction.pressedButton()) == GLFW.GLFW_PRESS);
        Component name = Component.m_264568_(r.machine().getTranslationKey(), r.machine().getLocalizedName());
        // The name is trimmed to WIDTH - 100 = 80 pixels, the same strip that getTooltipStrings
        // uses for the full-name tooltip.
        g.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(name.getString(), WIDTH - 100), 2, 5, 0x404040, false);
        // The header buttons sit at x 86 and 104, each 16 pixels wide.
        for (HeaderControl control : HeaderControl.values()) button(g, control.x, 2, 16, Component.m_237113_(control.label));
        // The frame is one pixel larger on every side than the scene, which runs from x 2 to 178
        // and y 23 to 122.
        g.m_280509_(SCENE_X - 1, SCENE_Y - 1, SCENE_X + SCENE_WIDTH + 1, SCENE_Y + SCENE_HEIGHT + 1, 0xFF30343A);
        drawStructure(g, r, mx, my);
        drawUpgrades(g, r);
        // The scrollbar is drawn after the structure and the upgrade panel, so it stays on top of
        // both.
        layerScrollbar(r).draw(g, mx, my);
        Component mode = r.singleLayer ? Component.m_237110_("jei.modularmachinery.structure_layer", r.layer(), r.definition().bounds().layerCount()) : Component.m_237115_("jei.modularmachinery.structure_all");
        // These two buttons cover y 125 to 142. mouseClicked and getTooltipStrings test them with
        // literal coordinates, not constants.
        button(g, 2, 125, 88, mode); button(g, 92, 125, 86, Component.m_237115_("jei.modularmachinery.project"));

        drawControls(g, r);
        Component hint = Component.m_237115_("jei.modularmachinery.structure_hint");
        // The hint is shrunk to fit WIDTH - 4 = 176 pixels, never above 0.7. A 300-pixel hint gets
        // 176 / 300 ≈ 0.59. Math.max(1, ...) prevents a division by zero when the text is empty.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(SCENE_X, 167, 0); float scale = Math.min(0.7F, (WIDTH - 4F) / Math.max(1, mc.f_91062_.m_92852_(hint)));
        g.m_280168_().m_85841_(scale, scale, 1); g.m_280614_(mc.f_91062_, hint, 0, 0, 0x606060, false); g.m_280168_().m_85849_();
    }

    private static void button(GuiGraphics g, int x, int y, int w, Component label) {
        button(g, x, y, w, label, true, false);
    }

    /**
     * Colour rules: a disabled button is dark grey with grey text, and an active one is green with
     * green text, whatever the active flag says.
     */
    private static void button(GuiGraphics g, int x, int y, int w, Component label, boolean enabled, boolean active) {
        g.m_280509_(x, y, x + w, y + 17, enabled ? (active ? 0xFF335B40 : 0xFF777777) : 0xFF444444);
        g.m_280653_(Minecraft.m_91087_().f_91062_, label, x + w / 2, y + 4, enabled ? (active ? 0xA0FFAF : 0xFFFFFF) : 0x888888);
    }

    private static void drawControls(GuiGraphics g, StructurePreviewEntry r) {
        // Invisible controls are skipped entirely, so their areas stay empty.
        for (Control control : Control.values()) {
            if (!control.visible(r)) continue;
            Component label = switch (control) {
                case FORMED -> Component.m_237115_("jei.modularmachinery.structure_formed");
                case CYCLE -> Component.m_237115_("jei.modularmachinery.structure_cycle");
                case UPGRADES -> Component.m_237113_("U");
                case SHRINK -> Component.m_237113_("−");
                case GROW -> Component.m_237113_("+");
            };
            // Only the three toggles can appear active. SHRINK and GROW only switch between
            // enabled and disabled.
            boolean active = control == Control.FORMED && r.controls().formed()
                    || control == Control.CYCLE && r.controls().cycling()
                    || control == Control.UPGRADES && r.showUpgrades;
            button(g, control.x, CONTROLS_Y, control.width, label, control.enabled(r), active);
        }
        // The size readout sits centred at x 125, between SHRINK (78 to 94) and GROW (162 to 178).
        // It is scaled to at most 60 pixels wide and never above 0.75.
        if (!r.machine().getDynamicPatterns().isEmpty()) {
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(SCENE_X + 123, CONTROLS_Y + 5, 0); Component size = Component.m_237110_("gui.modularmachinery.blueprint.dynamic_size", r.controls().dynamicSize());
            float scale = Math.min(0.75F, 60F / Math.max(1, Minecraft.m_91087_().f_91062_.m_92852_(size)));
            g.m_280168_().m_85841_(scale, scale, 1);
            g.m_280653_(Minecraft.m_91087_().f_91062_, size, 0, 0, 0x404040); g.m_280168_().m_85849_();
        }
    }

    @Override
    public List<Component> getTooltipStrings(StructurePreviewEntry r, IRecipeSlotsView iv, double mx, double my) {
        // Checks run in a fixed priority. The first region that matches supplies the tooltip, so
        // overlapping regions such as the scrollbar inside the scene resolve to the earlier check.
        if (mx >= 92 && mx < 178 && my >= 125 && my < 142) return List.of(Component.m_237115_("gui.modularmachinery.blueprint.project_world"), Component.m_237115_("gui.blueprint.popout.info"));
        if (layerScrollbar(r).contains(mx, my)) return layerScrollbar(r).tooltip(mx, my);
        for (HeaderControl control : HeaderControl.values()) {
            if (control.contains(mx, my)) return control == HeaderControl.INFO ? BlueprintMachineInfo.tooltip(r.machine(), r.definition()) : List.of(Component.m_237115_("gui.preview.button.reset_center.tip"));
        }
        // SCENE_Y - 21 to SCENE_Y - 4 is y 2 to 19, the header row where the trimmed name is
        // drawn.
        if (mx >= SCENE_X && mx < SCENE_X + 80 && my >= SCENE_Y - 21 && my < SCENE_Y - 4) return List.of(Component.m_264568_(r.machine().getTranslationKey(), r.machine().getLocalizedName()));

        for (Control control : Control.values()) {
            if (!control.visible(r) || !control.contains(mx, my)) continue;
            return List.of(switch (control) {
                case FORMED -> Component.m_237115_(r.controls().formed() ? "gui.preview.button.toggle_unformed.tip" : "gui.preview.button.toggle_formed.tip");
                case CYCLE -> Component.m_237115_(r.controls().cycling() ? "gui.preview.button.disable_cycle_replaceable_blocks.tip" : "gui.preview.button.enable_cycle_replaceable_blocks.tip.0");
                case UPGRADES -> Component.m_237115_(r.showUpgrades ? "gui.preview.button.toggle_upgrade_display.disable.tip" : "gui.preview.button.toggle_upgrade_display.enable.tip");
                case SHRINK -> Component.m_237110_("gui.preview.button.dynamic_pattern_subtract.tip", r.controls().dynamicSize());
                case GROW -> Component.m_237110_("gui.preview.button.dynamic_pattern_plus.tip", r.controls().dynamicSize());
            });
        }
        // x 94 to 160 is the gap between SHRINK and GROW where the size readout is drawn.
        if (!r.machine().getDynamicPatterns().isEmpty() && mx >= SCENE_X + 92 && mx < SCENE_X + 158 && my >= CONTROLS_Y && my < CONTROLS_Y + 17)
            return List.of(Component.m_237110_("jei.modularmachinery.structure_size_range", r.controls().dynamicSize(),
                    BlueprintPreviewState.minimumSize(r.machine()), BlueprintPreviewState.maximumSize(r.machine())));

        int upgrade = upgradeAt(r, mx, my);
        if (upgrade >= 0) return BlueprintPreviewDetails.upgradeTooltip(r.definition(), upgrade, r.interaction.upgradeEnabled(upgrade));
        if (StructureMaterialWidget.overSummary(mx, my)) return List.of(Component.m_237115_("jei.modularmachinery.structure_materials_hint"));

        if (StructureMaterialWidget.overSelected(r, mx, my)) return r.materialTooltip(r.interaction.selected());
        // This uses the same conditions drawStructure uses for hover, so the tooltip and the
        // outline point at the same block.
        if (inScene(mx, my) && !overScenePanel(r, mx, my) && !r.interaction.pressed()) {
            BlockPos pos = r.pick(mx, my);
            if (pos != null) return r.materialTooltip(pos);
        }
        return List.of();
    }

    private static boolean inScene(double x, double y) { return x >= SCENE_X && x < SCENE_X + SCENE_WIDTH && y >= SCENE_Y && y < SCENE_Y + SCENE_HEIGHT; }
    /**
     * The panel only counts while it is shown and has upgrades. Its hit area runs down to the
     * scene's bottom edge (y 122), not to its drawn height.
     */
    private static boolean overUpgradePanel(StructurePreviewEntry r, double x, double y) { return r.showUpgrades && !r.definition().upgrades().isEmpty() && x >= UPGRADE_X && x < UPGRADE_X + UPGRADE_WIDTH && y >= UPGRADE_Y && y < SCENE_Y + SCENE_HEIGHT; }
    private static boolean overScenePanel(StructurePreviewEntry r, double x, double y) { return layerScrollbar(r).contains(x, y) || overUpgradePanel(r, x, y) || StructureMaterialWidget.overSelected(r, x, y); }
    /**
     * The shared scrollbar gets new bounds on every access, so each caller sees it where the
     * current showUpgrades value puts it: x 138 with the panel, x 167 without.
     */
    private static BlueprintLayerScrollbar layerScrollbar(StructurePreviewEntry r) {
        boolean upgrades = r.showUpgrades && !r.definition().upgrades().isEmpty();
        // The scrollbar moves left of the upgrade panel while it is shown
        r.layerScrollbar.setBounds(upgrades ? UPGRADE_X - 12 : SCENE_X + SCENE_WIDTH - 11, UPGRADE_Y, SCENE_HEIGHT - 1);
        return r.layerScrollbar;
    }
    /**
     * The top border pixel and the rightmost three pixels (the scroll strip) return -1. Example: y
     * = 60 gives row (60 - 24 - 1) / 19 = 1, so the index is upgradeScroll + 1, or -1 if that
     * index is past the list.
     */
    static int upgradeAt(StructurePreviewEntry r, double x, double y) {
        if (!overUpgradePanel(r, x, y) || y < UPGRADE_Y + 1 || x >= UPGRADE_X + UPGRADE_WIDTH - 3) return -1; clampUpgradeScroll(r);
        int row = (int) (y - UPGRADE_Y - 1) / UPGRADE_ROW_HEIGHT, index = r.upgradeScroll + row;
        return row < UPGRADE_ROWS && index < r.definition().upgrades().size() ? index : -1;
    }
    private static void drawUpgrades(GuiGraphics g, StructurePreviewEntry r) {
        if (!r.showUpgrades || r.definition().upgrades().isEmpty()) return;
        var list = r.definition().upgrades(); clampUpgradeScroll(r);
        int height = 1 + UPGRADE_ROWS * UPGRADE_ROW_HEIGHT + 2;
        g.m_280509_(UPGRADE_X, UPGRADE_Y, UPGRADE_X + UPGRADE_WIDTH, UPGRADE_Y + height, 0xE0202328);
        // Rows stop at five or at the end of the list, whichever comes first.
        for (int row = 0; row < UPGRADE_ROWS && row + r.upgradeScroll < list.size(); row++) {
            int index = row + r.upgradeScroll, y = UPGRADE_Y + 1 + row * UPGRADE_ROW_HEIGHT;
            boolean enabled = r.interaction.upgradeEnabled(index);
            if (enabled) g.m_280509_(UPGRADE_X + 1, y, UPGRADE_X + UPGRADE_WIDTH - 3, y + UPGRADE_ROW_HEIGHT - 1, 0xAA27A345);
            ItemStack stack = BlueprintPreviewDetails.representative(list.get(index));
            // An upgrade with no representative stack is drawn as a "?" instead of an item.
            if (stack.m_41619_()) g.m_280056_(Minecraft.m_91087_().f_91062_, "?", UPGRADE_X + 8, y + 5, 0xFFFFFF, false);
            else g.m_280480_(stack, UPGRADE_X + 4, y + 1);
        }
        if (list.size() > UPGRADE_ROWS) {
            // The thumb travels (5 - 1) * 19 = 76 pixels in proportion to the scroll position.
            // With 8 upgrades at scroll 3 of 3, it starts at 24 + 1 + 76 = 101 and, being 18 tall,
            // ends at 119.
            int thumb = UPGRADE_Y + 1 + (UPGRADE_ROWS - 1) * UPGRADE_ROW_HEIGHT * r.upgradeScroll / (list.size() - UPGRADE_ROWS);
            g.m_280509_(UPGRADE_X + UPGRADE_WIDTH - 3, thumb, UPGRADE_X + UPGRADE_WIDTH, thumb + 18, 0xFFBBBBBB);
        }
    }
    /**
     * With fewer than five upgrades, size - 5 is negative and the outer max forces the scroll to
     * 0.
     */
    private static void clampUpgradeScroll(StructurePreviewEntry r) { r.upgradeScroll = Math.max(0, Math.min(r.upgradeScroll, r.definition().upgrades().size() - UPGRADE_ROWS)); }

    private static void drawStructure(GuiGraphics g, StructurePreviewEntry r, double mx, double my) {
        // hovered is cleared first, so a frame with no scene leaves no stale hover behind.
        r.hovered = null; Minecraft mc = Minecraft.m_91087_(); BlueprintPreviewScene scene = r.scene(); if (scene == null) return;
        // The clock must advance before the scene is updated from cycleTick, and materials are
        // refreshed after the scene changes.
        r.controls().updateClock(mc.f_91073_.m_46467_()); scene.update(r.controls().cycleTick(), r.controls().formed()); r.updateMaterials(); var bounds = r.definition().bounds();
        float scale = r.camera.scale(bounds); Vector3f center = r.camera.center(bounds); g.m_280262_(); PoseStack pose = g.m_280168_();
        // The GUI matrix is copied before any scene transform, so it can serve as the reference
        // for the relative transform below.
        Matrix4f guiView = new Matrix4f(pose.m_85850_().m_252922_());
        // The scene corners are transformed to screen space and clipped with min/max, floor and
        // ceil, so the clip covers the whole scene even if the matrix flips an axis.
        Vector3f origin = pose.m_85850_().m_252922_().transformPosition(new Vector3f(SCENE_X, SCENE_Y, 0));
        Vector3f end = pose.m_85850_().m_252922_().transformPosition(new Vector3f(SCENE_X + SCENE_WIDTH, SCENE_Y + SCENE_HEIGHT, 0));
        g.m_280588_((int) Math.floor(Math.min(origin.x, end.x)), (int) Math.floor(Math.min(origin.y, end.y)), (int) Math.ceil(Math.max(origin.x, end.x)), (int) Math.ceil(Math.max(origin.y, end.y)));
        // The current depth test and depth write settings are captured so the finally block can
        // put them back.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST); boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK); MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        pose.m_85836_();
        try {
            // The origin moves to the scene's centre (x 90, y 74) at z 100. The negative y and z
            // scale turns world up into screen up. The structure is then rotated and shifted so
            // the camera centre lands on that origin.
            pose.m_252880_(SCENE_X + SCENE_WIDTH / 2F, SCENE_Y + 51F, 100F); pose.m_85841_(scale, -scale, -scale); pose.m_252781_(r.camera.rotation()); pose.m_252880_(-center.x, -center.y, -center.z);
            // The mapping from scene space to recipe space is kept on the entry so block picking
            // can use it outside rendering.
            r.sceneToRecipe = BlueprintRayPicker.relativeTransform(pose.m_85850_().m_252922_(), guiView);
            // The depth buffer is cleared so the structure is not depth-tested against the GUI
            // drawn before it.
            RenderSystem.depthMask(true); RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_); RenderSystem.enableDepthTest(); Lighting.m_84931_();
            scene.render(pose, buffers, !r.singleLayer, r.layer(), mc.m_91296_());
            // The set of visible positions limits highlights and the selection fill to blocks in
            // the layers on screen.
            HashSet<BlockPos> visible = new HashSet<>(scene.visiblePositions(!r.singleLayer, r.layer()));
            if (inScene(mx, my) && !overScenePanel(r, mx, my) && !r.interaction.pressed()) r.hovered = r.pick(mx, my);
            for (BlockPos highlight : r.interaction.highlightedPositions(r.definition(), visible))
                BlueprintPreviewOverlays.fill(pose, buffers, highlight, 0.15F, 0.95F, 0.30F, 0.28F);
            BlockPos selected = r.interaction.selected();
            if (selected != null && visible.contains(selected))
                BlueprintPreviewOverlays.fill(pose, buffers, selected, 1.0F, 0.15F, 0.10F, 0.38F);
            // The hovered block gets an outline only when it is not already shown as the
            // selection.
            if (r.hovered != null && !r.hovered.equals(selected))
                BlueprintPreviewOverlays.outline(pose, buffers, r.hovered);
        } finally {
            // The cleanup runs even if rendering throws. The depth buffer is cleared again so the
            // structure's depth does not hide GUI drawn later, and the saved depth state is then
            // restored.
            buffers.m_109911_(); pose.m_85849_(); RenderSystem.depthMask(true); RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            g.m_280618_(); RenderSystem.depthMask(depthWrite); if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest(); Lighting.m_84931_();
        }
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder b, StructurePreviewEntry r, IFocusGroup f) {
        // Only slots whose names start with preview_material_ belong to the material widget. Slots
        // without a name count as an empty string and are left out.
        var materialSlots = b.getRecipeSlots().getSlots().stream()
                .filter(slot -> slot.getSlotName().orElse("").startsWith("preview_material_"))
                .toList();
        var materialWidget = new StructureMaterialWidget(r, materialSlots);
        b.addSlottedWidget(materialWidget, materialSlots);
        // The material widget is registered both as a slotted widget and as a listener, so it also
        // receives mouse events.
        b.addGuiEventListener(materialWidget);
        b.addInputHandler(new StructureUpgradeInputHandler(r));
        b.addGuiEventListener(new IJeiGuiEventListener() {
            // This listener covers the whole page so it sees every event. Returning false leaves
            // the event for the other listeners.
            public ScreenRectangle getArea() { return new ScreenRectangle(0, 0, WIDTH, HEIGHT); }
            // Any scroll first cancels a pending gesture. Then, in order: the scrollbar, the
            // upgrade list (scrolling up moves one row up), material areas (passed on), and the
            // band from y 22 to 142. Inside that band, single-layer mode steps one layer within
            // minY..maxY, and otherwise the camera zooms.
            public boolean mouseScrolled(double x, double y, double amount) { if (amount == 0) return false; r.interaction.cancel(); if (layerScrollbar(r).mouseScrolled(x, y, amount)) return true; if (overUpgradePanel(r, x, y)) { r.upgradeScroll = Math.max(0, Math.min(r.upgradeScroll + (amount > 0 ? -1 : 1), r.definition().upgrades().size() - UPGRADE_ROWS)); return true; } if (StructureMaterialWidget.overSelected(r, x, y) || StructureMaterialWidget.overSummary(x, y)) return false; if (y < SCENE_Y - 1 || y > CONTROLS_Y - 3) return false; if (r.singleLayer) r.setLayer(new BlueprintLayerRange(r.definition().bounds().minY(), r.definition().bounds().maxY()).step(r.layer(), amount > 0 ? 1 : -1)); else r.camera.zoomBy(amount); return true; }
            // A drag only counts for the button that started the press. If validation ends the
            // press, the event is still consumed. Left drag rotates the camera and any other
            // button pans it.
            public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) { if (layerScrollbar(r).mouseDragged(y, button)) return true; if (!r.interaction.pressed() || button != r.interaction.pressedButton()) return false; r.interaction.validateGesture(inScene(x, y), true); if (!r.interaction.pressed()) return true; r.interaction.drag(x, y); if (button == 0) r.camera.rotate(dragX, dragY); else r.camera.pan(dragX, dragY, r.definition().bounds()); return true; }
            public boolean mouseClicked(double x, double y, int button) {
                if (button != 0 && button != 1) return false;
                // Clicks are swallowed while a press is in progress, so a second button cannot
                // start another gesture.
                if (r.interaction.pressed()) return true;
                r.interaction.cancel();
                if (layerScrollbar(r).mouseClicked(x, y, button)) return true;
                for (HeaderControl control : HeaderControl.values()) {
                    if (control.contains(x, y)) {
                        // Only a left click on RECENTER acts. INFO and right clicks are just
                        // consumed, because INFO shows its content as a tooltip.
                        if (button == 0 && control == HeaderControl.RECENTER) r.resetCenter();
                        return true;
                    }
                }
                for (Control control : Control.values()) {
                    if (button == 0 && control.visible(r) && control.contains(x, y)) {
                        // A disabled control still consumes the click, so it does not fall through
                        // to the scene underneath.
                        if (!control.enabled(r)) return true;
                        switch (control) {
                            case FORMED -> r.controls().toggleFormed();
                            case CYCLE -> { var level = Minecraft.m_91087_().f_91073_; r.controls().toggleCycle(level == null ? 0 : level.m_46467_()); }
                            // Toggling the panel moves the scrollbar, so any scrollbar drag in
                            // progress is cancelled.
                            case UPGRADES -> { r.showUpgrades = !r.showUpgrades; r.layerScrollbar.cancel(); }
                            case SHRINK -> r.changeSize(-1);
                            case GROW -> r.changeSize(1);
                        }
                        return true;
                    }
                }
                // upgradeAt can return -1 here, for the border, the scroll strip or an empty row,
                // and that value is passed on as it is.
                if (overUpgradePanel(r, x, y)) { r.interaction.toggleUpgrade(upgradeAt(r, x, y), r.definition()); return true; }
                if (StructureMaterialWidget.overSelected(r, x, y) || StructureMaterialWidget.overSummary(x, y)) return false;
                // Both buttons start a press in the scene. Whether it becomes a rotate, a pan or a
                // click is settled on drag and release.
                if (inScene(x, y)) { r.interaction.press(x, y, button); return true; }
                if (button != 0) return false;
                if (y < 125 || y >= 142) return false;
                // Entering single-layer mode always starts at the lowest layer, bounds().minY().
                if (x >= 2 && x < 90) { r.singleLayer = !r.singleLayer; r.layerScrollbar.cancel(); if (r.singleLayer) r.setLayer(r.definition().bounds().minY()); return true; }
                if (x >= 92 && x < 178 && Minecraft.m_91087_().f_91074_ != null) {
                    Minecraft mc = Minecraft.m_91087_();
                    // The projection takes a snapshot of the controls at the current game time, or
                    // 0 with no level, and then the screen is closed.
                    StructurePreviewHelper.startPreview(r.machine(), r.controls().projectionSnapshot(mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_()));
                    Minecraft.m_91087_().m_91152_(null);
                    return true;
                }
                return false;
            }
            // A release that the interaction judges to be a click selects the block under the
            // cursor, unless the cursor is over a scene panel.
            public boolean mouseReleased(double x, double y, int button) { if (layerScrollbar(r).mouseReleased(button)) return true; if (!r.interaction.pressed() || button != r.interaction.pressedButton()) return false; boolean click = r.interaction.release(x, y, button); if (click && inScene(x, y) && !overScenePanel(r, x, y)) r.select(r.pick(x, y)); return true; }
        });
    }

    private enum HeaderControl {
        /**
         * RECENTER covers x 86 to 102 and INFO covers x 104 to 120, both at y 2 to 19.
         */
        RECENTER(WIDTH - 94, "C"), INFO(WIDTH - 76, "i");
        final int x; final String label;
        HeaderControl(int x, String label) { this.x = x; this.label = label; }
        boolean contains(double mx, double my) { return mx >= x && mx < x + 16 && my >= 2 && my < 19; }
    }

    private enum Control {
        /**
         * The horizontal spans are FORMED 2–28, CYCLE 30–56, UPGRADES 58–74, SHRINK 78–94 and GROW
         * 162–178.
         */
        FORMED(2, 26), CYCLE(30, 26), UPGRADES(58, 16), SHRINK(78, 16), GROW(WIDTH - 18, 16);
        final int x, width;

        Control(int x, int width) { this.x = x; this.width = width; }
        boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= CONTROLS_Y && my < CONTROLS_Y + 17; }
        boolean visible(StructurePreviewEntry r) {
            return switch (this) {
                case FORMED, CYCLE -> true;
                case UPGRADES -> !r.definition().upgrades().isEmpty();
                case SHRINK, GROW -> !r.machine().getDynamicPatterns().isEmpty();
            };
        }

        boolean enabled(StructurePreviewEntry r) {
            // A hidden control is never enabled, so mouseClicked cannot act on it.
            if (!visible(r)) return false;
            return switch (this) {
                // SHRINK and GROW disable at the machine's minimum and maximum sizes, so
                // changeSize is not called past either limit.
                case SHRINK -> r.controls().dynamicSize() > BlueprintPreviewState.minimumSize(r.machine());
                case GROW -> r.controls().dynamicSize() < BlueprintPreviewState.maximumSize(r.machine());
                default -> true;
            };
        }
    }
}
