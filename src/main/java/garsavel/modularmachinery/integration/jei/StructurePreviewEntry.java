/*
 * Keeps the JEI preview state for one machine. The controls and the ingredient list are built
 * once, in the constructor, from the current machine loader. The camera, interaction and material
 * state live alongside a scene that is created lazily. scene() builds that scene on first use and
 * discards it whenever the client world is gone or has changed. close() releases the scene and
 * resets everything derived from it (the captured transform, the hovered block, the materials and
 * the interaction), and changes of size or layer cancel the current interaction.
 */
package garsavel.modularmachinery.integration.jei;

import garsavel.modularmachinery.client.preview.BlueprintLayerScrollbar;
import garsavel.modularmachinery.client.preview.BlueprintPreviewDetails;
import garsavel.modularmachinery.client.preview.BlueprintPreviewScene;
import garsavel.modularmachinery.common.machine.BlueprintMaterialState;
import garsavel.modularmachinery.common.machine.BlueprintPreviewCamera;
import garsavel.modularmachinery.common.machine.BlueprintPreviewInteraction;
import garsavel.modularmachinery.common.machine.BlueprintPreviewState;
import garsavel.modularmachinery.common.machine.BlueprintRayPicker;
import garsavel.modularmachinery.common.machine.BlueprintSceneDefinition;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachineReloadListener;

import java.lang.ref.WeakReference;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** One machine's preview state; the displayed layer lives in the controls. */
public final class StructurePreviewEntry implements AutoCloseable {
    private final DynamicMachine machine;
    private final BlueprintPreviewState controls;
    private final List<ItemStack> ingredients;
    private BlueprintPreviewScene scene;
    /**
     * The world is held weakly and compared by identity in scene(), so a stale scene is detected
     * without the entry keeping an old world alive.
     */
    private WeakReference<ClientLevel> sceneWorld = new WeakReference<>(null);

    /** Hover and selection state of the preview. */
    final BlueprintPreviewInteraction interaction = new BlueprintPreviewInteraction();

    /** Camera of the rendered preview. */
    final BlueprintPreviewCamera camera = new BlueprintPreviewCamera();

    /** Per-block material summary and alternative ingredient cycling. */
    final BlueprintMaterialState materials = new BlueprintMaterialState();

    /**
     * Transform captured from the latest rendering. It is null until captured, and resetCenter and
     * close set it back to null; pick returns null while it is unset.
     */
    Matrix4f sceneToRecipe;
    BlockPos hovered;

    /** Whether the upgrades panel is shown, and its scroll position. */
    boolean showUpgrades = true;
    int upgradeScroll;

    /** Whether only a single layer of the structure is shown. */
    boolean singleLayer;

    /** Layer scrollbar bound to this entry's layer state. */
    final BlueprintLayerScrollbar layerScrollbar = new BlueprintLayerScrollbar(
            () -> singleLayer,
            () -> definition().bounds().minY(),
            () -> definition().bounds().maxY(),
            this::layer,
            this::setLayer
    );

    /**
     * Variables and the resolver are read from the loader once, so ingredients and controls
     * reflect the loader as it was when this entry was created.
     */
    public StructurePreviewEntry(DynamicMachine machine) {
        this.machine = machine;
        MachineLoader loader = MachineReloadListener.getLoader();
        this.controls = new BlueprintPreviewState(machine, loader.getVariables(), loader.getResolver());
        this.ingredients = BlueprintSceneDefinition.ingredientStacks(machine, loader.getVariables(),
                loader.getResolver());
    }

    public DynamicMachine machine() {
        return machine;
    }

    public BlueprintSceneDefinition definition() {
        return controls.definition();
    }

    public BlueprintPreviewState controls() {
        return controls;
    }

    public List<ItemStack> ingredients() {
        // Maps each stored stack through m_41777_ into a new list that cannot be modified.
        return ingredients.stream().map(ItemStack::m_41777_).toList();
    }

    public void resetCenter() {
        camera.resetCenter();
        interaction.cancel();
        sceneToRecipe = null;
        hovered = null;
    }

    public void changeSize(int delta) {
        // Only a size change that controls accepts has effects. Closing the scene afterwards makes
        // the next scene() call rebuild it from the new definition.
        if (controls.changeSize(delta)) {
            interaction.retain(definition());
            materials.retain(definition());
            close();
        }
    }

    /** Hovered scene block from the latest captured rendering transform. */
    public BlockPos pick(double mouseX, double mouseY) {
        if (scene == null || sceneToRecipe == null) return null;
        // Picks among all layers, or only the current layer when singleLayer is set.
        return BlueprintRayPicker.pick(sceneToRecipe, mouseX, mouseY, scene,
                scene.visiblePositions(!singleLayer, layer()));
    }

    /** Tooltip lines for the block at the position; empty without a scene. */
    public List<Component> materialTooltip(BlockPos pos) {
        if (scene == null) return List.of();
        return BlueprintPreviewDetails.materialTooltip(scene, pos);
    }

    /** Selects a block and updates the material state for the selection. */
    public void select(BlockPos pos) {
        interaction.select(pos, definition());
        // The scene passed in is null until scene() has built it.
        materials.select(scene, interaction.selected());
    }

    public void updateMaterials() {
        if (scene != null) materials.update(scene);
    }

    public BlueprintPreviewScene scene() {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        // When the world has changed or is gone, the old scene and everything derived from it are
        // dropped first.
        if (world == null || sceneWorld.get() != world) close();
        if (world == null) return null;
        if (scene == null) {
            // The scene is built lazily and tagged with the world it was built for.
            scene = new BlueprintPreviewScene(machine, definition());
            sceneWorld = new WeakReference<>(world);
        }
        return scene;
    }

    public int layer() {
        return controls.layer();
    }

    public void setLayer(int value) {
        controls.setLayer(value);
        // Changing the layer changes which blocks are visible, so the interaction and the hovered
        // block are reset.
        interaction.cancel();
        hovered = null;
    }

    @Override
    public void close() {
        // Safe to call repeatedly, because the scene is closed only when present. changeSize and
        // scene() both rely on it to reset derived state.
        layerScrollbar.cancel();
        if (scene != null) scene.close();
        scene = null;
        sceneWorld.clear();
        sceneToRecipe = null;
        hovered = null;
        materials.invalidate();
        interaction.cancel();
    }
}
