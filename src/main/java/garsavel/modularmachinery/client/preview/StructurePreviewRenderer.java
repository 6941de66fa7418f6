/*
 * Connects the structure preview to client events and draws it. Level unload and logout reset the
 * preview and the selection, the end of each client tick drives
 * StructurePreviewHelper.tickPreview, and a use press during pending placement is consumed to
 * place the preview. After the level is drawn, each projection cell not yet matched in the world
 * is rendered as a shrunken ghost block into a private buffer. Wrongly filled cells are tinted
 * red, then outlined in a second pass. Shader colour, pose and world render state are restored in
 * finally blocks, so a failure mid-frame does not leave them changed.
 */
package garsavel.modularmachinery.client.preview;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import garsavel.modularmachinery.common.machine.PreviewCellDecision;
import garsavel.modularmachinery.common.machine.StructureMatcher;
import garsavel.modularmachinery.common.machine.WorldProjectionDefinition;
import garsavel.modularmachinery.common.machine.WorldProjectionScene;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.selection.PlayerStructureSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "modularmachinery", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StructurePreviewRenderer {

    private static final WorldProjectionBlockRenderer BLOCK_RENDERER = new WorldProjectionBlockRenderer();
    /**
     * Private buffer source, so ghost geometry can be flushed at points this class chooses,
     * separately from the level's buffers.
     */
    private static final MultiBufferSource.BufferSource GHOST_BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(4096));
    private static final WorldProjectionRenderTypes GHOST_TYPES = new WorldProjectionRenderTypes();
    /**
     * Ghost blocks are written through GHOST_TYPES' wrapper around GHOST_BUFFERS.
     */
    private static final MultiBufferSource GHOST_OUTPUT = GHOST_TYPES.wrap(GHOST_BUFFERS);
    /**
     * An inset of 0.125 on each side plus a scale of 0.75 centres the ghost in its cell: 0.125 +
     * 0.75 + 0.125 = 1.
     */
    private static final float GHOST_INSET = 0.125F;
    private static final float GHOST_SCALE = 0.75F;

    private StructurePreviewRenderer() {}

    /**
     * Called from StructurePreviewHelper.clearScene, so cached render data never outlives its
     * scene.
     */
    static void clearSceneRenderCache() {
        BLOCK_RENDERER.clear();
        GHOST_TYPES.clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Acts only when the unloading level reports m_5776_.
        if (event.getLevel().m_5776_()) {
            StructurePreviewHelper.reset();
            PlayerStructureSelectionHelper.clientSelection = null;
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        StructurePreviewHelper.reset();
        PlayerStructureSelectionHelper.clientSelection = null;
    }

    @SubscribeEvent
    public static void onPreviewTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            StructurePreviewHelper.tickPreview();
        }
    }

    @SubscribeEvent
    public static void onPreviewUse(InputEvent.InteractionKeyMappingTriggered event) {
        // Only while placement is pending; otherwise the use key behaves as usual.
        if (event.isUseItem() && StructurePreviewHelper.isPendingPlacement()) {
            // Cancelling the event and suppressing the swing keep the press from also acting on
            // the world or animating the hand.
            event.setCanceled(true);
            event.setSwingHand(false);
            StructurePreviewHelper.placePreview();
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Runs once per frame, at the after-level stage, and only while a preview is active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !StructurePreviewHelper.isPreviewing()) {
            return;
        }

        WorldProjectionDefinition projection = StructurePreviewHelper.getDefinition();
        BlockPos anchor = StructurePreviewHelper.getRenderPos();
        Minecraft minecraft = Minecraft.m_91087_();
        if (projection == null
                || anchor == null
                || minecraft.f_91073_ == null) {
            return;
        }
        // Same range rule as tickPreview, checked here too so that a fixed-layer preview, which
        // the tick does not range-check, also ends out of range.
        if (minecraft.f_91074_ != null
                && PreviewCellDecision.isOutOfRange(minecraft.f_91074_.m_20185_(), minecraft.f_91074_.m_20186_(),
                minecraft.f_91074_.m_20189_(), anchor)) {
            StructurePreviewHelper.reset();
            return;
        }
        WorldProjectionScene scene = StructurePreviewHelper.getScene();
        if (scene == null) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        Direction facing = StructurePreviewHelper.getFacing();
        long sampleTick = StructurePreviewHelper.getSampleTick();
        Integer selectedLayer = StructurePreviewHelper.getRenderLayer();
        // The casing block's default state stands in for cells whose decision gives no state.
        BlockState placeholder = RegistryBlocks.blockCasing.get().m_49966_();
        List<BlockPos> wrongCells = new ArrayList<>();
        // The colour is copied so the caller's shader colour can be put back in the finally block.
        float[] shader = RenderSystem.getShaderColor().clone();

        // Tracks whether the queued geometry belongs to highlighted cells; it starts false to
        // match the white colour set below.
        boolean highlightedBatch = false;
        pose.m_85836_();
        try {
            pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            for (Map.Entry<BlockPos, WorldProjectionDefinition.Cell> entry : projection.cells().entrySet()) {
                BlockPos relative = entry.getKey();
                // The layer filter uses the pattern-relative Y, before rotation into the world.
                if (selectedLayer != null && relative.m_123342_() != selectedLayer) {
                    continue;
                }
                // Rotates the relative offset by facing and adds it to the anchor.
                BlockPos world = StructureMatcher.toWorldOffset(
                        anchor, facing, relative.m_123341_(), relative.m_123342_(), relative.m_123343_());
                PreviewCellDecision.Decision decision = PreviewCellDecision.decide(
                        minecraft.f_91073_, world, entry.getValue(), facing, placeholder, sampleTick);
                // Cells already satisfied in the world are not drawn.
                if (decision.cell() == PreviewCellDecision.PreviewCell.MATCHED) {
                    continue;
                }
                BlockState state = decision.state() == null ? placeholder : decision.state();

                // Flush pending geometry before the shader colour changes between highlighted and normal ghosts
                if (decision.highlight() != highlightedBatch) {
                    GHOST_BUFFERS.m_109911_();
                    highlightedBatch = decision.highlight();
                }
                // Highlighted cells are tinted red and remembered for the outline pass.
                if (decision.highlight()) {
                    RenderSystem.setShaderColor(1.0F, 0.0F, 0.0F, 1.0F);
                    wrongCells.add(world);
                } else {
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                }
                // Each ghost gets its own pushed pose, so the translate and scale do not
                // accumulate across cells.
                pose.m_85836_();
                try {
                    pose.m_252880_(world.m_123341_() + GHOST_INSET,
                            world.m_123342_() + GHOST_INSET,
                            world.m_123343_() + GHOST_INSET);
                    pose.m_85841_(GHOST_SCALE, GHOST_SCALE, GHOST_SCALE);
                    BLOCK_RENDERER.render(scene, world, state, pose, GHOST_OUTPUT,
                            LevelRenderer.m_109541_(minecraft.f_91073_, world), event.getPartialTick());
                } finally {
                    pose.m_85849_();
                }
            }
        } finally {
            // Pops the outer pose and flushes the last batch under the colour still set. World
            // render state and the saved colour are restored even if the flush throws.
            pose.m_85849_();
            try {
                GHOST_BUFFERS.m_109911_();
            } finally {
                WorldProjectionRenderTypes.restoreWorldState();
                RenderSystem.setShaderColor(shader[0], shader[1], shader[2], shader[3]);
            }
        }
        // Outlines are drawn after the ghost pass has restored state, in their own pose push and
        // camera offset.
        renderErrorBounds(pose, camera, wrongCells);
    }

    private static void renderErrorBounds(PoseStack pose, Vec3 camera, List<BlockPos> cells) {
        // The list is empty when no cell was highlighted.
        if (cells.isEmpty()) {
            return;
        }
        float[] shader = RenderSystem.getShaderColor().clone();
        pose.m_85836_();
        try {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
            // The lines share GHOST_BUFFERS and are flushed in the finally block below.
            VertexConsumer lines = GHOST_BUFFERS.m_6299_(RenderType.m_110504_());
            for (BlockPos world : cells) {
                // Each box is widened by 0.005, so the red lines sit just outside the block faces
                // rather than on them.
                LevelRenderer.m_109646_(pose, lines, new AABB(world).m_82400_(0.005D), 1.0F, 0.1F, 0.1F, 1.0F);
            }
        } finally {
            pose.m_85849_();
            try {
                GHOST_BUFFERS.m_109911_();
            } finally {
                RenderSystem.setShaderColor(shader[0], shader[1], shader[2], shader[3]);
            }
        }
    }
}
