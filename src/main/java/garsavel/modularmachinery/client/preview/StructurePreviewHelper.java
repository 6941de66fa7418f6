/*
 * Holds the one client-side structure preview as static state and moves it through its life.
 * startPreview builds a pattern and projection definition and enters a pending mode in which the
 * anchor follows the block under the crosshair. placePreview fixes the anchor; after that,
 * tickPreview, called each client tick, picks the lowest incomplete layer and ends the preview
 * when the player leaves range or no layer is returned. renderMachinePreview skips the pending
 * mode and anchors at a given position. The renderer reads this state through the getters, and
 * reset clears all of it together with the lazily built scene.
 */
package garsavel.modularmachinery.client.preview;

import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.machine.BlueprintPreviewState;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.machine.PreviewCellDecision;
import garsavel.modularmachinery.common.machine.PreviewLayerSelection;
import garsavel.modularmachinery.common.machine.WorldProjectionDefinition;
import garsavel.modularmachinery.common.machine.WorldProjectionScene;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class StructurePreviewHelper {

    private static DynamicMachine machine;
    private static MachinePattern pattern;
    private static WorldProjectionDefinition definition;
    private static WorldProjectionScene scene;
    /**
     * World anchor of the preview. During pending placement it is null while the player aims at no
     * block, which keeps isPreviewing false.
     */
    private static BlockPos renderPos;
    private static Direction facing = Direction.NORTH;
    /**
     * Pattern-relative Y layer to show; null shows every layer.
     */
    private static Integer renderLayer;
    /**
     * True from startPreview until a successful placePreview; while set, ticks only move the
     * anchor.
     */
    private static boolean pendingPlacement;
    /**
     * When true, tickPreview recomputes renderLayer each tick; false when a fixed layer was passed
     * in.
     */
    private static boolean automaticLayers;
    /**
     * Carries the requested dynamic size and the level time at start, which is later used as the
     * scene's sample tick.
     */
    private static BlueprintPreviewState.ProjectionSnapshot snapshot;

    public static void startPreview(DynamicMachine previewed) {
        startPreview(previewed, 0);
    }

    public static void startPreview(DynamicMachine previewed, int requestedSize) {
        // Stamps the snapshot with the current level time, or 0 when there is no level.
        startPreview(previewed, new BlueprintPreviewState.ProjectionSnapshot(requestedSize, currentTick()));
    }

    public static void startPreview(DynamicMachine previewed, BlueprintPreviewState.ProjectionSnapshot captured) {
        // Clears any previous preview first, because the scene and the render caches belong to one
        // preview only.
        reset();
        machine = previewed;
        snapshot = captured;
        // machine must already be assigned here, since buildDefinition reads both machine and
        // pattern.
        pattern = buildPreviewPattern(previewed, captured.dynamicSize());
        buildDefinition();
        // Without a pattern there is nothing to place, so the pending mode is not entered and
        // isPreviewing stays false.
        pendingPlacement = pattern != null;
        automaticLayers = true;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_("gui.blueprint.popout.place"), true);
        }
        // Sets the anchor right away so the preview appears before the next tick.
        updatePendingAnchor();
    }

    /**
     * Anchors the pending preview at the block the player is looking at: a controller is used
     * directly with its facing, any other block anchors at the adjacent position facing north.
     */
    private static boolean updatePendingAnchor() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return false;
        }
        // Looks up to 20 blocks along the player's view.
        HitResult hit = mc.f_91074_.m_19907_(20.0D, 1.0F, false);
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() != HitResult.Type.BLOCK) {
            // Clearing the anchor hides the pending preview until the player aims at a block
            // again.
            renderPos = null;
            return false;
        }
        BlockState state = mc.f_91073_.m_8055_(blockHit.m_82425_());
        if (state.m_60734_() instanceof BlockController) {
            renderPos = blockHit.m_82425_().m_7949_();
            facing = state.m_61143_(BlockController.FACING);
        } else {
            // Anchors on the neighbour of the face that was hit.
            renderPos = blockHit.m_82425_().m_121945_(blockHit.m_82434_());
            facing = Direction.NORTH;
        }
        return true;
    }

    public static boolean isPendingPlacement() {
        return pendingPlacement;
    }

    public static void placePreview() {
        // If the player aims at no block, the preview stays pending and the use press has no
        // further effect.
        if (pendingPlacement && updatePendingAnchor()) {
            pendingPlacement = false;
            // Runs one tick at once so the first layer is chosen without waiting for the next
            // client tick.
            tickPreview();
        }
    }

    public static void tickPreview() {
        if (pendingPlacement) {
            updatePendingAnchor();
            return;
        }
        // A fixed layer skips the range and completion checks here; only the renderer's own range
        // check can end such a preview.
        if (!automaticLayers || !isPreviewing()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            reset();
            return;
        }
        // Leaving range of the anchor ends the preview.
        if (PreviewCellDecision.isOutOfRange(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(),
                mc.f_91074_.m_20189_(), renderPos)) {
            reset();
            return;
        }
        // A null result means no layer was reported incomplete, so the preview ends.
        renderLayer = PreviewLayerSelection.lowestIncomplete(mc.f_91073_, renderPos, facing, definition);
        if (renderLayer == null) {
            reset();
        }
    }

    private StructurePreviewHelper() {}

    public static void renderMachinePreview(DynamicMachine machine, BlockPos renderPos, Direction facing) {
        renderMachinePreview(machine, renderPos, facing, null);
    }

    public static void renderMachinePreview(DynamicMachine machine,
                                            BlockPos renderPos,
                                            Direction facing,
                                            Integer renderLayer) {
        // Same reset-then-build order as startPreview, with dynamic size 0 and no pending step.
        StructurePreviewHelper.reset();
        StructurePreviewHelper.machine = machine;
        StructurePreviewHelper.snapshot = new BlueprintPreviewState.ProjectionSnapshot(
                0, currentTick());
        StructurePreviewHelper.pattern = buildPreviewPattern(machine);
        StructurePreviewHelper.buildDefinition();
        StructurePreviewHelper.renderPos = renderPos == null ? null : renderPos.m_7949_();
        StructurePreviewHelper.facing = facing == null ? Direction.NORTH : facing;
        StructurePreviewHelper.renderLayer = renderLayer;
        pendingPlacement = false;
        // A null layer means automatic selection. It also runs a tick now, which may reset the
        // preview at once if the player is out of range or no incomplete layer is found.
        automaticLayers = renderLayer == null;
        if (automaticLayers) {
            tickPreview();
        }
    }

    private static void buildDefinition() {
        MachineLoader loader = MachineReloadListener.getLoader();
        // definition stays null without a pattern, which keeps isPreviewing false.
        definition = pattern == null ? null : new WorldProjectionDefinition(
                machine, pattern, loader.getVariables(), loader.getResolver());
    }

    public static WorldProjectionDefinition getDefinition() {
        return definition;
    }

    public static WorldProjectionScene getScene() {
        Minecraft mc = Minecraft.m_91087_();
        if (definition == null || renderPos == null || mc.f_91073_ == null) {
            return null;
        }
        // The scene is built once per preview with the anchor at that moment. Later calls only
        // update it with the current anchor, facing and ticks, so it follows the anchor during
        // pending placement.
        if (scene == null) {
            scene = new WorldProjectionScene(mc.f_91073_, renderPos, definition.cells());
        }
        scene.update(renderPos, facing, getSampleTick(), mc.f_91073_.m_46467_());
        return scene;
    }

    public static void clearScene() {
        if (scene != null) {
            // Closes the scene before dropping it, then clears the renderer's caches that belong
            // to it.
            scene.close();
        }
        scene = null;
        StructurePreviewRenderer.clearSceneRenderCache();
    }

    private static long currentTick() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0L : level.m_46467_();
    }

    public static long getSampleTick() {
        return snapshot == null ? 0L : snapshot.sampleTick();
    }

    public static int getDynamicPatternSize() {
        return snapshot == null ? 0 : snapshot.dynamicSize();
    }

    public static Direction getFacing() {
        return facing;
    }

    public static void reset() {
        clearScene();
        machine = null;
        pattern = null;
        definition = null;
        renderPos = null;
        facing = Direction.NORTH;
        renderLayer = null;
        pendingPlacement = false;
        automaticLayers = false;
        snapshot = null;
    }

    public static DynamicMachine getMachine() {
        return machine;
    }

    public static MachinePattern getPattern() {
        // Falls back to the machine's own pattern when no preview pattern was built.
        return pattern != null ? pattern : machine == null ? null : machine.getPattern();
    }

    public static BlockPos getRenderPos() {
        return renderPos;
    }

    public static boolean isPreviewing() {
        // All three are needed to draw; renderPos is the one that can come and go during pending
        // placement.
        return machine != null && definition != null && renderPos != null;
    }

    public static Integer getRenderLayer() {
        return renderLayer;
    }

    public static MachinePattern buildPreviewPattern(DynamicMachine source) {
        return buildPreviewPattern(source, 0);
    }

    public static MachinePattern buildPreviewPattern(DynamicMachine source, int requestedSize) {
        return BlueprintPreviewState.buildPattern(source, requestedSize);
    }
}
