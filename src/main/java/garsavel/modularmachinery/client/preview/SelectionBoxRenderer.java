/*
 * Draws line outlines for the construct tool's block selection while the player holds the tool. At
 * one stage of each frame, onRenderLevelStage reads the client-side selection shared through
 * PlayerStructureSelectionHelper.clientSelection and shifts the pose by the camera position. It
 * then either outlines a single corner block, or draws the full box plus fainter per-block
 * outlines of the box's interior. Both paths end in outlineBlock, which traces the shape the block
 * state reports rather than a unit cube. Lines are queued into one buffer and submitted once at
 * the end of the event.
 */
package garsavel.modularmachinery.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import garsavel.modularmachinery.common.item.ItemConstructTool;
import garsavel.modularmachinery.common.selection.PlayerStructureSelectionHelper;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "modularmachinery", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SelectionBoxRenderer {

    /**
     * Squared distance limit of 32 blocks, compared against squared distances so no square root is
     * needed.
     */
    private static final double RENDER_RADIUS_SQUARED = 32.0 * 32.0;
    /**
     * Interior outlining is skipped when boxVolume reports more than 64 * 64 = 4096 cells, so
     * large selections show only their outer box.
     */
    private static final long MAX_OUTLINED_CELLS = 64L * 64;

    private SelectionBoxRenderer() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for several stages per frame; drawing only at the after-particles stage
        // keeps the outlines from being drawn more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            return;
        }
        ItemStack main = player.m_21205_();
        // Only one stack is examined: main, or off when main reports m_41619_. A construct tool in
        // the second hand is ignored whenever main does not report it.
        ItemStack off = main.m_41619_() ? player.m_21206_() : main;
        if (off.m_41619_() || !(off.m_41720_() instanceof ItemConstructTool)) {
            return;
        }

        PlayerStructureSelectionHelper.StructureSelection selection = PlayerStructureSelectionHelper.clientSelection;
        if (selection == null || selection.isEmpty()) {
            return;
        }
        BlockPos first = selection.getFirstCorner();
        BlockPos second = selection.getSecondCorner();

        PoseStack poseStack = event.getPoseStack();
        Camera activeCamera = event.getCamera();
        Vec3 view = activeCamera.m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());

        // Pushes a pose offset by the negated camera position, so block coordinates below can be
        // used directly as world positions; it is popped before the batch is submitted.
        poseStack.m_85836_();
        poseStack.m_85837_(-view.f_82479_, -view.f_82480_, -view.f_82481_);

        if (first == null || second == null) {
            // Only one corner set: outline just that block
            outlineBlock(poseStack, lines, minecraft, first != null ? first : second);
        } else {
            // boxMin and boxMax let the two corners be given in any order.
            BlockPos from = PlayerStructureSelectionHelper.boxMin(first, second);
            BlockPos to = PlayerStructureSelectionHelper.boxMax(first, second);
            // The maximum corner gets +1 on each axis so the box encloses the whole last block;
            // corners (0,0,0) and (2,1,3) give a box from 0,0,0 to 3,2,4.
            AABB box = new AABB(from.m_123341_(), from.m_123342_(), from.m_123343_(),
                    to.m_123341_() + 1.0, to.m_123342_() + 1.0, to.m_123343_() + 1.0);
            // The outer box is drawn only when it lies within 32 blocks of the player's position,
            // while outlineInterior still runs and applies its own per-block distance test.
            if (box.m_272282_(Vec3.m_82512_(player.m_20097_())) <= RENDER_RADIUS_SQUARED) {
                LevelRenderer.m_109646_(poseStack, lines, box, 1.0F, 1.0F, 1.0F, 1.0F);
            }
            outlineInterior(poseStack, lines, minecraft, player, from, to);
        }

        poseStack.m_85849_();
        // Submits the lines queued for that render type during this event, after the pose has been
        // restored.
        buffers.m_109912_(RenderType.m_110504_());
    }

    private static void outlineInterior(PoseStack poseStack, VertexConsumer lines, Minecraft minecraft,
                                        LocalPlayer player, BlockPos from, BlockPos to) {
        if (PlayerStructureSelectionHelper.boxVolume(from, to) > MAX_OUTLINED_CELLS) {
            return;
        }
        for (int y = from.m_123342_(); y <= to.m_123342_(); y++) {
            for (int x = from.m_123341_(); x <= to.m_123341_(); x++) {
                for (int z = from.m_123343_(); z <= to.m_123343_(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Cells more than 32 blocks from the player, or whose state reports m_60795_,
                    // are skipped. The rest are drawn at 0.35 alpha so the interior stays fainter
                    // than a corner outline.
                    if (pos.m_123331_(player.m_20097_()) > RENDER_RADIUS_SQUARED
                            || minecraft.f_91073_.m_8055_(pos).m_60795_()) {
                        continue;
                    }
                    outlineBlock(poseStack, lines, minecraft, pos, 1.0F, 1.0F, 1.0F, 0.35F);
                }
            }
        }
    }

    /**
     * Full-opacity white variant used for a lone corner.
     */
    private static void outlineBlock(PoseStack poseStack, VertexConsumer lines, Minecraft minecraft, BlockPos pos) {
        outlineBlock(poseStack, lines, minecraft, pos, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void outlineBlock(PoseStack poseStack, VertexConsumer lines, Minecraft minecraft,
                                     BlockPos pos, float red, float green, float blue, float alpha) {
        // Outlines the shape the state reports at this position, so a partial block gets a partial
        // outline; when that shape reports m_83281_, nothing is drawn.
        BlockState state = minecraft.f_91073_.m_8055_(pos);
        VoxelShape shape = state.m_60651_(minecraft.f_91073_, pos, CollisionContext.m_82749_());
        if (shape.m_83281_()) {
            return;
        }
        LevelRenderer.m_285900_(poseStack, lines, shape, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                red, green, blue, alpha, true);
    }
}
