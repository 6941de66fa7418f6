/*
 * Shows an interactive 3D preview of a machine structure with a material list, an upgrade panel
 * and buttons that change layer, formed state, block cycling, dynamic size and camera.
 * BlueprintPreviewState holds the chosen layer, size, formed and cycling flags, and its definition
 * feeds a BlueprintPreviewScene that is rebuilt whenever the size changes. Each render pass
 * advances the state's clock, updates the scene and material state, then draws the scene. That
 * draw saves the scene-to-GUI matrix that ray picking uses on hover and on mouse release. Mouse
 * input goes in a fixed priority order through the layer scrollbar, material lists, upgrade panel
 * and then camera gestures. Closing the screen or projecting into the world closes the scene and
 * drops it.
 */
package garsavel.modularmachinery.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import garsavel.modularmachinery.client.preview.BlueprintIngredientLookup;
import garsavel.modularmachinery.client.preview.BlueprintLayerScrollbar;
import garsavel.modularmachinery.client.preview.BlueprintMaterialRenderer;
import garsavel.modularmachinery.client.preview.BlueprintPreviewDetails;
import garsavel.modularmachinery.client.preview.BlueprintPreviewOverlays;
import garsavel.modularmachinery.client.preview.BlueprintPreviewScene;
import garsavel.modularmachinery.client.preview.StructurePreviewHelper;
import garsavel.modularmachinery.common.machine.BlueprintLayerRange;
import garsavel.modularmachinery.common.machine.BlueprintMachineInfo;
import garsavel.modularmachinery.common.machine.BlueprintMaterialState;
import garsavel.modularmachinery.common.machine.BlueprintPreviewCamera;
import garsavel.modularmachinery.common.machine.BlueprintPreviewInteraction;
import garsavel.modularmachinery.common.machine.BlueprintPreviewState;
import garsavel.modularmachinery.common.machine.BlueprintRayPicker;
import garsavel.modularmachinery.common.machine.BlueprintSceneDefinition;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachineReloadListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Accepts a null machine. In that case controls stays null, no scene is built, the layer, size and
 * formed helpers fall back to 0 or false, and the scene-dependent drawing and input branches are
 * skipped.
 */
public class ScreenBlueprint extends Screen {

    /**
     * Fixed panel size in pixels. Every layout offset below is relative to left and top, which are
     * derived from these sizes.
     */
    private static final int X_SIZE = 184, Y_SIZE = 220;
    private static final ResourceLocation GUI_TEXTURE =
            new ResourceLocation("modularmachinery", "textures/gui/guiblueprint_new.png");

    /**
     * May be null. Every use outside the null-guarded paths is reached only once a scene exists,
     * which requires a machine.
     */
    private final DynamicMachine machine;
    /**
     * Null exactly when machine is null. It owns the layer, dynamic size, formed and cycling state
     * that the scene is built from.
     */
    private final BlueprintPreviewState controls;
    private final BlueprintMaterialState materials = new BlueprintMaterialState();
    /**
     * upgradeScroll is the index of the first upgrade row shown. The scroll handler keeps it
     * between 0 and the upgrade count minus 5.
     */
    private int left, top, upgradeScroll;
    private Button previousLayer, nextLayer;
    private Button dynamicSubtract, dynamicPlus;
    private Button layerMode, formedMode, upgradeMode, cycleMode;
    private BlueprintPreviewScene scene;
    private final BlueprintPreviewInteraction interaction = new BlueprintPreviewInteraction();
    private final BlueprintPreviewCamera camera = new BlueprintPreviewCamera(96F);
    /**
     * Captured during drawScene after all camera transforms. It stays null until the first scene
     * draw and after cancelGestures, and release picking requires it to be non-null.
     */
    private Matrix4f sceneToGui;
    /**
     * Cleared at the start of every render pass and set again only by the ray pick inside
     * drawScene.
     */
    private BlockPos hovered;
    private boolean allLayers = true;
    private boolean showUpgrades = true;
    /**
     * Set by a left click on the material scrollbar column. It is cleared on release, on cancel,
     * or when polling finds the left button no longer held.
     */
    private boolean draggingMaterialScroll;

    public int getGuiLeft() {
        return left;
    }

    public int getGuiTop() {
        return top;
    }

    public int getGuiWidth() {
        return X_SIZE;
    }

    public int getGuiHeight() {
        return Y_SIZE;
    }

    /**
     * The loader's variables and resolver are handed to the preview state so the machine's
     * definition can be built from them.
     */
    public ScreenBlueprint(DynamicMachine machine) {
        super(Component.m_237115_("gui.modularmachinery.blueprint"));
        this.machine = machine;
        MachineLoader loader = MachineReloadListener.getLoader();
        // The loader is fetched even with a null machine, but it is only used when a machine is
        // present.
        controls = machine == null ? null : new BlueprintPreviewState(machine, loader.getVariables(), loader.getResolver());
    }

    /**
     * Overrides Screen: recomputes left and top before creating any buttons, because button
     * positions are offsets from them. For example, with f_96543_ = 400, left = (400 - 184) / 2 =
     * 108. The scene is built only when none exists yet, so running this again keeps the current
     * scene and its state. Buttons are re-added with fresh positions, and updateButtons then sets
     * their labels and active states.
     */
    @Override
    protected void m_7856_() {
        // Drops any in-progress press, drag or hover, so no gesture survives the layout change.
        cancelGestures();
        left = (f_96543_ - X_SIZE) / 2;
        top = (f_96544_ - Y_SIZE) / 2;
        if (scene == null && machine != null) rebuildScene();
        previousLayer = button("<", 8, 158, 16, () -> changeLayer(-1), "gui.preview.button.layer_render_scrollbar.down.tip");
        nextLayer = button(">", 26, 158, 16, () -> changeLayer(1), "gui.preview.button.layer_render_scrollbar.up.tip");
        // Toggles between all layers and a single layer. Switching to a single layer starts at the
        // lowest Y, and the scrollbar drag is cancelled so it cannot keep moving a layer that was
        // just reset.
        layerMode = button("3D", 44, 158, 24, () -> {
            allLayers = !allLayers;
            layerScrollbar.cancel();
            if (!allLayers) setLayer(minLayer());
            updateButtons();
        }, "gui.preview.button.toggle_layer_render.tip");
        formedMode = button("F", 70, 158, 16, this::toggleFormed, "gui.preview.button.toggle_formed.tip");
        upgradeMode = button("U", 88, 158, 16, () -> {
            showUpgrades = !showUpgrades;
            updateButtons();
        }, "gui.preview.button.toggle_upgrade_display.enable.tip");
        cycleMode = button("C", 106, 158, 16, this::toggleCycle, "gui.preview.button.disable_cycle_replaceable_blocks.tip");
        button("R", 124, 158, 16, this::resetView, "gui.preview.button.reset_center.tip");
        dynamicSubtract = button("−", 136, 28, 18, () -> changeSize(-1), "gui.preview.button.dynamic_pattern_subtract.tip");
        dynamicPlus = button("+", 156, 28, 18, () -> changeSize(1), "gui.preview.button.dynamic_pattern_plus.tip");
        // The project button gets its own two-line tooltip (two translated lines joined by a
        // newline) instead of the single-key tooltip set by button().
        Button project = button("P", 142, 158, 16, this::projectToWorld, "gui.modularmachinery.blueprint.project_world");
        project.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.modularmachinery.blueprint.project_world")
                .m_130946_("\n").m_7220_(Component.m_237115_("gui.blueprint.popout.info"))));
        // Projection needs a machine, so the button is inactive otherwise.
        project.f_93623_ = machine != null;
        updateButtons();
    }

    /**
     * Builds a button at the given offset from left and top with a fixed height of 16, attaches a
     * single translated tooltip, registers it with m_142416_ and returns the registered button.
     */
    private Button button(String label, int x, int y, int width, Runnable action, String tooltip) {
        Button button = Button.m_253074_(Component.m_237113_(label), b -> action.run())
            .m_252987_(left + x, top + y, width, 16)
            .m_253136_();
        button.m_257544_(Tooltip.m_257550_(Component.m_237115_(tooltip)));
        return m_142416_(button);
    }

    /**
     * Requires controls to be non-null, which holds because it is only called with a machine. The
     * old scene is closed before a new one is made from the current definition. The clock is
     * updated before scene.update so the first frame uses the current cycle tick. Interaction and
     * materials then retain only state that still fits the new definition.
     */
    private void rebuildScene() {
        cancelGestures();
        if (scene != null) scene.close();
        scene = new BlueprintPreviewScene(machine, controls.definition());
        controls.updateClock(worldTick());
        scene.update(controls.cycleTick(), formed());
        interaction.retain(scene.definition());
        materials.retain(scene.definition());
        materials.update(scene);
    }

    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Overrides Screen and runs once per frame. Order matters: state is refreshed, the scene and
     * panel text are drawn, super draws the widgets on top, and tooltips come last so they cover
     * everything.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long window = this.f_96541_.m_91268_().m_85439_();
        // Polls GLFW directly so a press is re-validated every frame, even if its release was
        // never delivered (for example because it happened outside the window). The gesture also
        // ends once the cursor leaves the scene.
        if (interaction.pressed()) interaction.validateGesture(inScene(mouseX, mouseY),
                GLFW.glfwGetMouseButton(window, interaction.pressedButton()) == GLFW.GLFW_PRESS);
        // The same polling ends a material-scrollbar drag whose release was missed.
        if (GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) != GLFW.GLFW_PRESS) draggingMaterialScroll = false;
        this.m_280273_(graphics);
        graphics.m_280163_(GUI_TEXTURE, left, top, 0, 0, X_SIZE, Y_SIZE, 256, 256);
        Component name = machine == null ? Component.m_237115_("gui.modularmachinery.blueprint.none") : Component.m_237115_(machine.getTranslationKey());
        // The machine name is cut to 168 pixels so it stays inside the title strip.
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(name.getString(), 168), left + 8, top + 8, 0x202020, false);
        hovered = null;
        if (scene != null) {
            // Advancing the clock before scene.update lets replaceable blocks cycle with world
            // time while the screen is open.
            controls.updateClock(worldTick());
            scene.update(controls.cycleTick(), formed());
            materials.update(scene);
            drawScene(graphics, mouseX, mouseY, partialTick);
            graphics.m_280614_(this.f_96547_, allLayers ? Component.m_237115_("gui.modularmachinery.blueprint.all_layers") :
                    Component.m_237113_("Y=" + layer() + " / " + maxLayer()), left + 10, top + 29, 0xEEEEEE, false);
            graphics.m_280614_(this.f_96547_, Component.m_237115_(formed() ? "gui.modularmachinery.blueprint.formed" :
                    "gui.modularmachinery.blueprint.unformed"), left + 10, top + 40, formed() ? 0x80E69B : 0xDDDDDD, false);
            // The size line appears only for machines with dynamic patterns, matching the
            // visibility of the +/− buttons.
            if (!machine.getDynamicPatterns().isEmpty()) graphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.modularmachinery.blueprint.dynamic_size", dynamicSize()), left + 10, top + 143, 0xEEEEEE, false);
            if (showUpgrades && !scene.definition().upgrades().isEmpty()) drawUpgrades(graphics);
            // Goes through layerScrollbar() so its bounds follow the current upgrade-panel
            // visibility before drawing.
            layerScrollbar().draw(graphics, mouseX, mouseY);
            drawMaterials(graphics);
            graphics.m_280137_(this.f_96547_, "i", left + 168, top + 162, 0x404040);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (scene == null) return;
        // Tooltip priority: layer scrollbar, upgrade slot, material slot, hovered block (not while
        // a press is held), the info area at the bottom right, and finally the full machine name
        // over the title strip.
        if (layerScrollbar().contains(mouseX, mouseY)) tooltip(graphics, layerScrollbar.tooltip(mouseX, mouseY), mouseX, mouseY);
        else {
            int upgrade = upgradeAt(mouseX, mouseY);
            if (upgrade >= 0) tooltip(graphics, upgradeTooltip(upgrade), mouseX, mouseY);
            else if (showUpgrades && scene.definition().upgrades().isEmpty() && overUpgradePanel(mouseX, mouseY))
                tooltip(graphics, List.of(Component.m_237115_("gui.modularmachinery.blueprint.no_upgrades")), mouseX, mouseY);
            else if (ingredientAt(mouseX, mouseY) != null) {
                ItemStack stack = ingredientAt(mouseX, mouseY).stack();
                // Counts below 1000 use the normal item tooltip. Larger counts add a line with the
                // exact count grouped in Locale.ROOT, so 12345 shows as "12,345".
                if (stack.m_41613_() < 1000) graphics.m_280153_(this.f_96547_, stack, mouseX, mouseY);
                else {
                    List<Component> lines = new ArrayList<>(this.m_280152_(this.f_96541_, stack));
                    lines.add(Component.m_237113_(String.format(Locale.ROOT, "%,d", stack.m_41613_())));
                    graphics.m_280677_(this.f_96547_, lines, stack.m_150921_(), mouseX, mouseY);
                }
            } else if (hovered != null && !interaction.pressed()) tooltip(graphics, materialTooltip(hovered), mouseX, mouseY);
            else if (mouseX >= left + 160 && mouseX < left + 176 && mouseY >= top + 158 && mouseY < top + 174)
                tooltip(graphics, machineTooltip(), mouseX, mouseY);
            else if (mouseX >= left + 8 && mouseX < left + 176 && mouseY >= top + 7 && mouseY < top + 20)
                graphics.m_280557_(this.f_96547_, name, mouseX, mouseY);
        }
    }

    /**
     * Draws the scene inside a clip rectangle from (left+7, top+27) to (left+177, top+153), the
     * same area inScene tests. The depth test and depth-write state found on entry are saved, and
     * the finally block restores them even if rendering throws.
     */
    private void drawScene(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280262_();
        graphics.m_280509_(left + 6, top + 26, left + 178, top + 154, 0xFF30343A);
        graphics.m_280262_();
        graphics.m_280588_(left + 7, top + 27, left + 177, top + 153);
        PoseStack pose = graphics.m_280168_();
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        MultiBufferSource.BufferSource buffers = this.f_96541_.m_91269_().m_110104_();
        // Paired with the pose call in the finally block, so the camera transforms never leak into
        // later GUI drawing.
        pose.m_85836_();
        try {
            BlueprintSceneDefinition.Bounds bounds = scene.definition().bounds();
            float scale = camera.scale(bounds);
            Vector3f center = camera.center(bounds);
            // Transform order: move to the panel point (left+92, top+92) at z 100, scale with Y
            // and Z flipped so world up is screen up, rotate, then shift by −center so rotation
            // and zoom pivot on the camera centre.
            pose.m_252880_(left + 92, top + 92, 100F);
            pose.m_85841_(scale, -scale, -scale);
            pose.m_252781_(camera.rotation());
            pose.m_252880_(-center.x, -center.y, -center.z);
            // Copied after every transform so BlueprintRayPicker can map block positions to GUI
            // pixels exactly as drawn.
            sceneToGui = new Matrix4f(pose.m_85850_().m_252922_());
            RenderSystem.depthMask(true);
            // The depth buffer is cleared first so depth left by earlier GUI drawing cannot hide
            // scene blocks.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            RenderSystem.enableDepthTest();
            Lighting.m_84931_();
            scene.render(pose, buffers, allLayers, layer(), partialTick);
            // Copied into a HashSet because it is used both for picking and for the per-position
            // contains checks below.
            Set<BlockPos> visible = new HashSet<>(scene.visiblePositions(allLayers, layer()));
            // Hover picking is skipped over overlaid controls and during a press, so dragging the
            // camera does not flicker the outline.
            if (inScene(mouseX, mouseY) && !overSceneControl(mouseX, mouseY) && !interaction.pressed())
                hovered = BlueprintRayPicker.pick(sceneToGui, mouseX, mouseY, scene, visible);
            // Highlighted positions get a green tint at alpha 0.28, drawn only for blocks visible
            // in the current layer mode.
            for (BlockPos pos : interaction.highlightedPositions(scene.definition(), visible))
                overlay(graphics, pos, 0.15F, 0.95F, 0.30F, 0.28F);
            BlockPos selected = interaction.selected();
            // The selection gets a stronger red tint at alpha 0.38, and only when it is visible in
            // the current layer mode.
            if (selected != null && visible.contains(selected)) overlay(graphics, selected, 1F, 0.15F, 0.10F, 0.38F);
            // The hovered block gets an outline unless it is the selected block, which already has
            // the red tint.
            if (hovered != null && !hovered.equals(selected))
                BlueprintPreviewOverlays.outline(pose, buffers, hovered);
        } finally {
            buffers.m_109911_();
            pose.m_85849_();
            RenderSystem.depthMask(true);
            // Depth is cleared again so GUI elements drawn afterwards are not hidden by scene
            // depth, and then the saved depth state is restored.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            graphics.m_280618_();
            RenderSystem.depthMask(depthWrite);
            if (depthTest) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            Lighting.m_84931_();
        }
    }

    /**
     * Tints one block position using the graphics pose, which still holds the scene transforms
     * when this is called from drawScene.
     */
    private void overlay(GuiGraphics graphics, BlockPos pos, float r, float g, float b, float alpha) {
        BlueprintPreviewOverlays.fill(graphics.m_280168_(), this.f_96541_.m_91269_().m_110104_(), pos, r, g, b, alpha);
    }

    /**
     * Draws at most 5 upgrade rows, each 20 pixels high, starting at top+51. The row index is
     * offset by upgradeScroll, enabled upgrades get a green background, and an upgrade with no
     * representative item shows "?".
     */
    private void drawUpgrades(GuiGraphics graphics) {
        graphics.m_280509_(left + 149, top + 50, left + 175, top + 151, 0xD0202328);
        List<BlueprintSceneDefinition.Upgrade> upgrades = scene.definition().upgrades();
        for (int row = 0; row < 5 && upgradeScroll + row < upgrades.size(); row++) {
            int index = upgradeScroll + row, y = top + 51 + row * 20;
            if (interaction.upgradeEnabled(index)) graphics.m_280509_(left + 151, y, left + 173, y + 19, 0xAA27A345);
            ItemStack stack = representative(upgrades.get(index));
            if (stack.m_41619_()) graphics.m_280056_(this.f_96547_, "?", left + 158, y + 5, 0xFFFFFF, false);
            else graphics.m_280480_(stack, left + 154, y + 1);
        }
        if (upgrades.isEmpty()) graphics.m_280056_(this.f_96547_, "—", left + 157, top + 54, 0xDDDDDD, false);
        if (upgrades.size() > 5) {
            // The thumb moves over 80 pixels in integer steps. For example, with 8 upgrades and
            // upgradeScroll 2, the thumb is at top + 51 + 80*2/3 = top + 104.
            int thumb = top + 51 + 80 * upgradeScroll / Math.max(1, upgrades.size() - 5);
            graphics.m_280509_(left + 173, thumb, left + 175, thumb + 18, 0xFFBBBBBB);
        }
    }

    /**
     * Draws the label for the selected position (or a hint), the selected block's primary and
     * alternative items, and the scrollable material grid with its scrollbar.
     */
    private void drawMaterials(GuiGraphics graphics) {
        BlockPos selected = interaction.selected();
        Component label = selected == null
                ? Component.m_237115_("gui.modularmachinery.blueprint.pick_hint")
                : Component.m_237113_("(" + selected.m_123341_() + ", "
                + selected.m_123342_() + ", " + selected.m_123343_() + ")");
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(label.getString(), 128), left + 10, top + 51, 0xEEEEEE, false);
        if (selected != null) {
            // The side panel appears only with a selection: the primary item at y 62, then up to 3
            // alternatives at 18-pixel steps from y 84.
            graphics.m_280509_(left + 9, top + 61, left + 35, top + 140, 0xD0202328);
            drawMaterial(graphics, materials.primary(), 10, 62);
            for (int row = 0; row < 3; row++) {
                ItemStack stack = materials.alternative(row);
                if (!stack.m_41619_()) drawMaterial(graphics, stack, 10, 84 + row * 18);
            }
            if (materials.maxAlternativeScroll() > 0) {
                // The alternative thumb travels 40 pixels. It is drawn only when scrolling is
                // possible, so the division never has a zero divisor.
                int thumb = top + 84 + 40 * materials.alternativeScroll() / materials.maxAlternativeScroll();
                graphics.m_280509_(left + 31, thumb, left + 34, thumb + 12, 0xFFBBBBBB);
            }
        }
        // Grid slots are indexed row-major, row * COLUMNS + column, at 18-pixel spacing starting
        // at (5, 179).
        for (int row = 0; row < BlueprintMaterialState.ROWS; row++) for (int column = 0; column < BlueprintMaterialState.COLUMNS; column++)
            drawMaterial(graphics, materials.material(row * BlueprintMaterialState.COLUMNS + column), 5 + column * 18, 179 + row * 18);
        graphics.m_280509_(left + 168, top + 179, left + 176, top + 215, 0xFF555555);
        // The main thumb travels 23 pixels and sits at the top when nothing can scroll. For
        // example, with scroll 2 of a maximum of 4, it is at top + 179 + 23*2/4 = top + 190. It is
        // greyed out when no scroll is possible.
        int thumb = top + 179 + (materials.maxMaterialScroll() == 0 ? 0 : 23 * materials.materialScroll() / materials.maxMaterialScroll());
        graphics.m_280509_(left + 168, thumb, left + 176, thumb + 13, materials.maxMaterialScroll() == 0 ? 0xFF777777 : 0xFFBBBBBB);
    }

    private void drawMaterial(GuiGraphics graphics, ItemStack stack, int x, int y) {
        graphics.m_280509_(left + x, top + y, left + x + 18, top + y + 18, 0x80404040);
        BlueprintMaterialRenderer.draw(graphics, stack, left + x + 1, top + y + 1);
    }

    /**
     * The selection is passed back from interaction rather than taken from pos, so materials
     * follow whatever interaction accepted for this definition.
     */
    private void selectBlock(BlockPos pos) {
        interaction.select(pos, scene.definition());
        materials.select(scene, interaction.selected());
    }

    /**
     * The rectangle covers the material grid and its scrollbar column at x 168 to 176.
     */
    private boolean overMaterials(double mouseX, double mouseY) {
        return mouseX >= left + 5 && mouseX < left + 177 && mouseY >= top + 179 && mouseY < top + 215;
    }

    /**
     * Counts as a hit only while a block is selected, because the side panel is drawn only then.
     */
    private boolean overSelectedMaterials(double mouseX, double mouseY) {
        return interaction.selected() != null && mouseX >= left + 9 && mouseX < left + 35
                && mouseY >= top + 61 && mouseY < top + 140;
    }

    /**
     * Hit-tests the material grid first, then the selected block's primary and alternatives, then
     * the upgrade rows. It returns the stack with its slot rectangle, or null over empty slots or
     * elsewhere.
     */
    public IngredientSlot ingredientAt(double mouseX, double mouseY) {
        if (scene == null) return null;
        // Excluding x ≥ left+167 keeps the scrollbar column from being read as a grid slot.
        if (overMaterials(mouseX, mouseY) && mouseX < left + 167) {
                // Example: a cursor at (left+41, top+200) gives column 36/18 = 2 and row 21/18 =
                // 1, so index 1*9 + 2 = 11.
                int column = (int) (mouseX - left - 5D) / 18, row = (int) (mouseY - top - 179D) / 18;
                ItemStack stack = materials.material(row * 9 + column);
                if (!stack.m_41619_()) return new IngredientSlot(stack,
                        new Rect2i(left + 5 + column * 18, top + 179 + row * 18, 18, 18), true);
        }
        if (overSelectedMaterials(mouseX, mouseY) && mouseX >= left + 10 && mouseX < left + 28) {
            ItemStack primary = materials.primary();
            if (mouseY >= top + 62 && mouseY < top + 80 && !primary.m_41619_())
                return new IngredientSlot(primary, new Rect2i(left + 10, top + 62, 18, 18), true);
            // The row is computed before the range check. Above y 84 the cast truncates toward
            // zero, but the check on the next line rejects those positions.
            int row = (int) (mouseY - top - 84D) / 18;
            ItemStack alternative = materials.alternative(row);
            if (mouseY >= top + 84 && mouseY < top + 138 && !alternative.m_41619_())
                return new IngredientSlot(alternative, new Rect2i(left + 10, top + 84 + row * 18, 18, 18), true);
        }
        int upgrade = upgradeAt(mouseX, mouseY);
        if (upgrade >= 0) {
            ItemStack stack = representative(scene.definition().upgrades().get(upgrade));
            if (!stack.m_41619_()) return new IngredientSlot(stack,
                    new Rect2i(left + 149, top + 51 + (upgrade - upgradeScroll) * 20, 26, 19), false);
        }
        return null;
    }

    private List<Component> materialTooltip(BlockPos pos) {
        return BlueprintPreviewDetails.materialTooltip(scene, pos);
    }

    private ItemStack representative(BlueprintSceneDefinition.Upgrade upgrade) {
        return BlueprintPreviewDetails.representative(upgrade);
    }

    private List<Component> upgradeTooltip(int upgrade) {
        return BlueprintPreviewDetails.upgradeTooltip(scene.definition(), upgrade, interaction.upgradeEnabled(upgrade));
    }

    /**
     * Adds the current layer and layer count, the control and material hints, and a lookup hint
     * only when ingredient lookup is available.
     */
    private List<Component> machineTooltip() {
        List<Component> lines = new ArrayList<>(BlueprintMachineInfo.tooltip(machine, scene.definition()));
        lines.add(Component.m_237110_("gui.modularmachinery.blueprint.layer",
                layer(), new BlueprintLayerRange(minLayer(), maxLayer()).count()));
        lines.add(Component.m_237115_("gui.modularmachinery.blueprint.controls"));
        lines.add(Component.m_237115_("gui.modularmachinery.blueprint.materials_hint"));
        if (BlueprintIngredientLookup.available()) lines.add(Component.m_237115_("gui.modularmachinery.blueprint.jei_hint"));
        return lines;
    }

    private void tooltip(GuiGraphics graphics, List<Component> lines, int mouseX, int mouseY) {
        // The wrap width follows f_96543_ minus 24, kept between 100 and 280. For example, 200
        // gives 176, and 80 gives 100.
        int maxWidth = Math.max(100, Math.min(280, this.f_96543_ - 24));
        List<FormattedCharSequence> wrapped = lines.stream()
                .flatMap(line -> this.f_96547_.m_92923_(line, maxWidth).stream())
                .toList();
        graphics.m_280245_(this.f_96547_, wrapped, mouseX, mouseY);
    }

    /**
     * Returns early until the buttons exist, because setLayer and the toggles may run before the
     * first layout. Buttons that act on the machine are inactive without one. The layer-step
     * buttons work only in single-layer mode, and each stops at its bound.
     */
    private void updateButtons() {
        if (previousLayer == null) return;
        previousLayer.f_93623_ = machine != null && !allLayers && layer() > minLayer();
        nextLayer.f_93623_ = machine != null && !allLayers && layer() < maxLayer();
        Button layerMode = this.layerMode, formedMode = this.formedMode, cycleMode = this.cycleMode,
                upgradeMode = this.upgradeMode; boolean hasMachine = machine != null;
        upgradeMode.f_93623_ = hasMachine;
        cycleMode.f_93623_ = hasMachine;
        formedMode.f_93623_ = hasMachine;
        layerMode.f_93623_ = hasMachine;
        // The +/− buttons are visible only for dynamic patterns and are active only while the size
        // is strictly inside the machine's minimum and maximum. Their tooltips carry the current
        // size.
        dynamicSubtract.f_93624_ = dynamicPlus.f_93624_ = machine != null && !machine.getDynamicPatterns().isEmpty();
        dynamicSubtract.f_93623_ = dynamicSize() > minimumSize();
        dynamicPlus.f_93623_ = dynamicSize() < maximumSize();
        dynamicPlus.m_257544_(Tooltip.m_257550_(Component.m_237110_("gui.preview.button.dynamic_pattern_plus.tip", dynamicSize())));
        dynamicSubtract.m_257544_(Tooltip.m_257550_(Component.m_237110_("gui.preview.button.dynamic_pattern_subtract.tip", dynamicSize())));
        // The layer button shows the mode it would switch to: "Y" while all layers are shown.
        this.layerMode.m_93666_(Component.m_237113_(allLayers ? "Y" : "3D"));
        this.layerMode.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                allLayers ? "gui.preview.button.toggle_layer_render.tip" : "gui.preview.button.toggle_3d_render.tip")));
        // The F, U and C labels turn green while their mode is on, and each tooltip describes what
        // the next press will do.
        this.formedMode.m_93666_(Component.m_237113_("F").m_130940_(formed() ? ChatFormatting.GREEN : ChatFormatting.WHITE));
        this.formedMode.m_257544_(Tooltip.m_257550_(Component.m_237115_(formed() ? "gui.preview.button.toggle_unformed.tip" : "gui.preview.button.toggle_formed.tip")));
        this.upgradeMode.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                showUpgrades ? "gui.preview.button.toggle_upgrade_display.disable.tip" : "gui.preview.button.toggle_upgrade_display.enable.tip")));
        this.upgradeMode.m_93666_(Component.m_237113_("U").m_130940_(showUpgrades ? ChatFormatting.GREEN : ChatFormatting.WHITE));
        this.cycleMode.m_93666_(Component.m_237113_("C").m_130940_(cycling() ? ChatFormatting.GREEN : ChatFormatting.WHITE));
        this.cycleMode.m_257544_(Tooltip.m_257550_(Component.m_237115_(cycling() ? "gui.preview.button.disable_cycle_replaceable_blocks.tip" : "gui.preview.button.enable_cycle_replaceable_blocks.tip.0")));
    }

    private int maximumSize() { return BlueprintPreviewState.maximumSize(machine); }

    private int minimumSize() { return BlueprintPreviewState.minimumSize(machine); }

    private int minLayer() { return controls == null ? 0 : controls.definition().bounds().minY(); }

    private int maxLayer() { return controls == null ? 0 : controls.definition().bounds().maxY(); }

    private int layer() { return controls == null ? 0 : controls.layer(); }

    private int dynamicSize() { return controls == null ? 0 : controls.dynamicSize(); }

    private boolean formed() { return controls != null && controls.formed(); }

    /**
     * Without controls this reports cycling as on.
     */
    private boolean cycling() { return controls == null || controls.cycling(); }

    /**
     * The clock reads 0 when f_91073_ is null, so the cycle tick stays fixed in that case.
     */
    private long worldTick() { return f_96541_.f_91073_ == null ? 0L : f_96541_.f_91073_.m_46467_(); }

    private void toggleFormed() {
        if (controls != null) {
            controls.toggleFormed();
            updateButtons();
        }
    }

    private void toggleCycle() {
        if (controls != null) {
            controls.toggleCycle(worldTick());
            updateButtons();
        }
    }

    /**
     * Changing layer alters which blocks are visible, so any press and the hover are dropped
     * before the buttons refresh.
     */
    private void setLayer(int value) {
        if (controls != null) controls.setLayer(value);
        interaction.cancel();
        hovered = null;
        updateButtons();
    }

    /**
     * BlueprintLayerRange.step derives the new layer from the current layer and delta within the
     * bounds' Y range.
     */
    private void changeLayer(int delta) {
        setLayer(new BlueprintLayerRange(minLayer(), maxLayer()).step(layer(), delta));
    }

    /**
     * The scene is rebuilt only when changeSize reports a change, because the definition and
     * bounds depend on the dynamic size.
     */
    private void changeSize(int delta) {
        if (controls != null && controls.changeSize(delta)) {
            rebuildScene();
            updateButtons();
        }
    }

    private void resetView() {
        camera.resetCenter();
        cancelGestures();
    }

    /**
     * Resets every transient gesture. sceneToGui is nulled so a release cannot pick with a stale
     * matrix before the next scene draw.
     */
    private void cancelGestures() {
        interaction.cancel();
        layerScrollbar.cancel();
        draggingMaterialScroll = false;
        hovered = null;
        sceneToGui = null;
        this.m_7897_(false);
    }

    /**
     * Cancels gestures before delegating to Screen.
     */
    @Override
    public void m_7861_() {
        cancelGestures();
        super.m_7861_();
    }

    /**
     * Needs both a machine and a non-null f_91074_. The projection snapshot uses the current tick,
     * the scene is closed and dropped, and m_91152_(null) is then called.
     */
    private void projectToWorld() {
        if (machine == null || this.f_96541_.f_91074_ == null) return;
        StructurePreviewHelper.startPreview(machine, controls.projectionSnapshot(worldTick()));
        materials.invalidate();
        if (scene != null) {
            scene.close();
            scene = null;
        }
        this.f_96541_.m_91152_(null);
    }

    /**
     * Performs the same cleanup as projection before delegating. Nulling scene lets a later layout
     * build a fresh one.
     */
    @Override
    public void m_7379_() {
        cancelGestures();
        materials.invalidate();
        if (scene != null) {
            scene.close();
            scene = null;
        }
        super.m_7379_();
    }

    /**
     * Matches the clip rectangle used in drawScene exactly.
     */
    private boolean inScene(double mouseX, double mouseY) {
        return mouseX >= left + 7 && mouseX < left + 177 && mouseY >= top + 27 && mouseY < top + 153;
    }

    /**
     * True only while the panel is drawn, meaning upgrades are shown and the list is not empty.
     */
    private boolean overUpgradePanel(double mouseX, double mouseY) {
        return showUpgrades && scene != null && !scene.definition().upgrades().isEmpty()
                && mouseX >= left + 149 && mouseX < left + 175 && mouseY >= top + 50 && mouseY < top + 151;
    }

    /**
     * Screen regions that sit over the scene but belong to controls. While the +/− buttons are
     * visible, their strip from x 136 to 174 and y 28 to 44 counts as one of these regions.
     */
    private boolean overSceneControl(double mouseX, double mouseY) {
        return layerScrollbar().contains(mouseX, mouseY) || overSelectedMaterials(mouseX, mouseY) || overUpgradePanel(mouseX, mouseY)
                || (dynamicPlus != null && dynamicPlus.f_93624_ && mouseX >= left + 136
                && mouseX < left + 174 && mouseY >= top + 28 && mouseY < top + 44);
    }

    /**
     * Sets the bounds on every access because the scrollbar moves left to x 137 when the upgrade
     * panel takes the right edge, and sits at x 165 otherwise. Callers use this method before
     * touching the field so hit tests match what is drawn.
     */
    private BlueprintLayerScrollbar layerScrollbar() {
        boolean upgrades = showUpgrades && scene != null && !scene.definition().upgrades().isEmpty();
        layerScrollbar.setBounds(left + (upgrades ? 137 : 165), top + 50, 101);
        return layerScrollbar;
    }

    /**
     * Enabled only with a scene in single-layer mode. It reads and writes the layer through the
     * screen's helpers, so a drag goes through setLayer and refreshes the buttons.
     */
    private final BlueprintLayerScrollbar layerScrollbar = new BlueprintLayerScrollbar(
            () -> scene != null && !allLayers, this::minLayer, this::maxLayer, this::layer, this::setLayer);

    /**
     * Example: with the cursor at top+95, row = 44/20 = 2 and index = upgradeScroll + 2. It
     * returns −1 for rows past 5, for an index past the list, or outside the panel.
     */
    private int upgradeAt(double mouseX, double mouseY) {
        if (!overUpgradePanel(mouseX, mouseY) || scene == null || mouseY < top + 51) return -1;
        int row = (int) (mouseY - top - 51D) / 20, index = upgradeScroll + row;
        return row < 5 && index < scene.definition().upgrades().size() ? index : -1;
    }

    /**
     * Overrides Screen. Zero scrolls are ignored, and any other scroll cancels a pending press.
     * Priority: layer scrollbar, material grid, selected alternatives, upgrade list, camera zoom,
     * then layer stepping anywhere over the panel in single-layer mode.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (amount == 0D) return false;
        interaction.cancel();
        if (layerScrollbar().mouseScrolled(mouseX, mouseY, amount)) return true;
        if (overMaterials(mouseX, mouseY)) {
            // Positive amounts move lists up by one step, while layer stepping below moves up one
            // Y.
            materials.scrollMaterials(amount > 0D ? -1 : 1);
            return true;
        }
        if (overSelectedMaterials(mouseX, mouseY)) {
            materials.scrollAlternatives(amount > 0D ? -1 : 1);
            return true;
        }
        if (scene != null && overUpgradePanel(mouseX, mouseY)) {
            // Clamped so the last 5 rows stay filled. With 8 upgrades, upgradeScroll stays in
            // 0..3.
            upgradeScroll = Mth.m_14045_(upgradeScroll + (amount > 0D ? -1 : 1), 0,
                    Math.max(0, scene.definition().upgrades().size() - 5));
            return true;
        }
        if (scene != null && inScene(mouseX, mouseY) && !overSceneControl(mouseX, mouseY)) {
            camera.zoomBy(amount);
            return true;
        }
        if (mouseX >= left && mouseX < left + X_SIZE && mouseY >= top && mouseY < top + Y_SIZE && !allLayers) {
            changeLayer(amount > 0D ? 1 : -1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, amount);
    }

    /**
     * Overrides Screen. While a scene press is held, extra left or right clicks are consumed so
     * the gesture is not disturbed.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (interaction.pressed() && (button == 0 || button == 1)) return true;
        if (layerScrollbar().mouseClicked(mouseX, mouseY, button)) {
            interaction.cancel();
            return true;
        }
        // A left click in the scrollbar column jumps the thumb under the cursor and starts a drag.
        if (button == 0 && overMaterials(mouseX, mouseY) && mouseX >= left + 168) {
            draggingMaterialScroll = true;
            scrollMaterialTo(mouseY);
            return true;
        }
        IngredientSlot ingredient = ingredientAt(mouseX, mouseY);
        // Material slots open a lookup for either button. Upgrade slots fall through to the toggle
        // below because their mouseLookup is false.
        if (ingredient != null && ingredient.mouseLookup() && (button == 0 || button == 1)) {
            BlueprintIngredientLookup.open(ingredient.stack(), button);
            return true;
        }
        if (scene != null && (button == 0 || button == 1) && overUpgradePanel(mouseX, mouseY)) {
            interaction.toggleUpgrade(upgradeAt(mouseX, mouseY), scene.definition());
            return true;
        }
        if (scene != null && (button == 0 || button == 1) && inScene(mouseX, mouseY)
                && !overSceneControl(mouseX, mouseY)) {
            // Starts a press that later becomes a camera drag or a block pick on release.
            interaction.press(mouseX, mouseY, button);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Overrides Screen. Drags are handled in order by the layer scrollbar, the material scrollbar,
     * then an active scene press with the same button.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (layerScrollbar().mouseDragged(mouseY, button)) return true;
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && draggingMaterialScroll) {
            scrollMaterialTo(mouseY);
            return true;
        }
        if (interaction.pressed() && button == interaction.pressedButton()) {
            // Revalidation may end the press when the cursor leaves the scene. The drag is then
            // consumed without moving the camera.
            interaction.validateGesture(inScene(mouseX, mouseY), true);
            if (!interaction.pressed()) return true;
            interaction.drag(mouseX, mouseY);
            // The left button rotates; the other pressed button pans within the scene bounds.
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) camera.rotate(deltaX, deltaY);
            else camera.pan(deltaX, deltaY, scene.definition().bounds());
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Overrides Screen. A scene press ends here, and a block is picked only when release returns
     * true, the cursor is over the scene and not a control, and a scene matrix has been captured.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (layerScrollbar().mouseReleased(button)) return true;
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && draggingMaterialScroll) {
            draggingMaterialScroll = false;
            return true;
        }
        if (interaction.pressed() && button == interaction.pressedButton()) {
            if (interaction.release(mouseX, mouseY, button) && inScene(mouseX, mouseY)
                    && !overSceneControl(mouseX, mouseY) && sceneToGui != null)
                selectBlock(BlueprintRayPicker.pick(sceneToGui, mouseX, mouseY, scene,
                        scene.visiblePositions(allLayers, layer())));
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Overrides Screen. With lookup available and an ingredient under the cursor, keys go straight
     * to super, so lookup keys win over the F, C, R and U shortcuts. The shortcuts apply only when
     * both m_96637_() and m_96639_() are false.
     */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Cursor position converted to GUI-scaled coordinates
        double mouseX = f_96541_.f_91067_.m_91589_() * f_96543_ / f_96541_.m_91268_().m_85443_();
        // Example: a raw Y of 540 with f_96544_ 270 and m_85444_ 1080 gives 540 * 270 / 1080 =
        // 135.
        double mouseY = f_96541_.f_91067_.m_91594_() * f_96544_ / f_96541_.m_91268_().m_85444_();
        if (BlueprintIngredientLookup.available() && ingredientAt(mouseX, mouseY) != null)
            return super.m_7933_(key, scanCode, modifiers);
        if (scene != null && !m_96637_() && !m_96639_()) {
            switch (key) {
                case GLFW.GLFW_KEY_F -> { toggleFormed(); return true; }
                case GLFW.GLFW_KEY_C -> { toggleCycle(); return true; }
                case GLFW.GLFW_KEY_R -> { resetView(); return true; }
                case GLFW.GLFW_KEY_U -> { showUpgrades = !showUpgrades; updateButtons(); return true; }
            }
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    // Maps the cursor onto the 23px travel of the 13px-high thumb, centred on the thumb
    private void scrollMaterialTo(double mouseY) {
        // Example: a cursor at top+197 gives (197 − 179 − 6.5) / 23 = 0.5, the middle of the
        // scroll range.
        materials.scrollMaterialTo((mouseY - top - 179D - 6.5D) / 23D);
    }

    /**
     * Returned by ingredientAt. mouseLookup tells the click handler whether a click on the slot
     * opens an ingredient lookup.
     */
    public record IngredientSlot(ItemStack stack, Rect2i area, boolean mouseLookup) {
    }
}
