/*
 * Draws one block of a world projection scene into the given buffers. It first tries the baked
 * model when the state's render shape is MODEL. It then tries the block entity renderer, skipping
 * TileController entities. For ENTITYBLOCK_ANIMATED states that got no entity render, it draws an
 * item stack through the item's custom renderer. Each path catches runtime and linkage errors,
 * logs the first failure per block and then skips that block on that path. The three failure sets
 * describe only the current scene and are reset when the scene changes or clear runs.
 */
package garsavel.modularmachinery.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.WorldProjectionScene;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.model.data.ModelData;

final class WorldProjectionBlockRenderer {

    /**
     * Scene the failure sets belong to; render compares it by identity, not equals.
     */
    private WorldProjectionScene owner;
    /**
     * Blocks whose model path threw; they skip that path until the scene changes or clear is
     * called.
     */
    private final Set<Block> failedModels = new HashSet<>();
    /**
     * Blocks whose entity renderer threw; they go straight to the item fallback when their shape
     * allows it.
     */
    private final Set<Block> failedEntities = new HashSet<>();
    /**
     * Blocks whose item fallback threw; nothing further is drawn for them.
     */
    private final Set<Block> failedFallbacks = new HashSet<>();

    void render(
            WorldProjectionScene scene,
            BlockPos pos,
            BlockState state,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            float partialTick) {
        // Failures recorded for one scene are dropped on a switch, so every block gets a fresh
        // attempt in the new scene.
        if (owner != scene) {
            owner = scene;
            failedModels.clear();
            failedEntities.clear();
            failedFallbacks.clear();
        }

        Minecraft mc = Minecraft.m_91087_();
        // May be null; it feeds both the model data and the entity path below.
        BlockEntity entity = scene.level().m_7702_(pos);

        if (state.m_60799_() == RenderShape.MODEL && !failedModels.contains(state.m_60734_())) {
            try {
                BakedModel model = mc.m_91289_().m_110910_(state);
                // With no entity the model starts from ModelData.EMPTY, and the model's own lookup
                // then refines it for this level and position.
                ModelData data = entity == null ? ModelData.EMPTY : entity.getModelData();
                data = model.getModelData(scene.level(), pos, state, data);
                mc.m_91289_().renderSingleBlock(
                        state,
                        copyPose(pose),
                        buffers,
                        light,
                        OverlayTexture.f_118083_,
                        data,
                        null);
            } catch (RuntimeException | LinkageError failure) {
                // Set.add is true only on first insertion, so the warning appears once per block
                // rather than once per frame.
                if (failedModels.add(state.m_60734_())) {
                    Modularmachinery.LOG.warn(
                            "[MMCE] cannot render world projection model for {}", state, failure);
                }
            }
        }

        // Short-circuits: renderEntity runs only for a non-null entity that is not a
        // TileController, and controllers always count as not rendered.
        boolean rendered = entity != null
                && !(entity instanceof TileController)
                && renderEntity(entity, partialTick, pose, buffers, light);
        // Falls back when the shape is ENTITYBLOCK_ANIMATED and there was no entity, a controller,
        // no renderer, a failed type check or a thrown renderer.
        if (state.m_60799_() == RenderShape.ENTITYBLOCK_ANIMATED && !rendered) {
            renderFallback(scene, pos, state, pose, buffers, light);
        }
    }

    /**
     * Returns true only when a renderer was found and its call finished without throwing.
     */
    private <T extends BlockEntity> boolean renderEntity(
            T entity,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light) {
        Block block = entity.m_58900_().m_60734_();
        // Gives up early for blocks that failed before, and when the entity type's check against
        // the entity's own state fails.
        if (failedEntities.contains(block) || !entity.m_58903_().m_155262_(entity.m_58900_())) {
            return false;
        }
        try {
            BlockEntityRenderer<T> renderer = Minecraft.m_91087_().m_167982_().m_112265_(entity);
            // A missing renderer is not recorded as a failure, so it is looked up again next
            // frame.
            if (renderer == null) {
                return false;
            }
            renderer.m_6922_(
                    entity,
                    partialTick,
                    copyPose(pose),
                    buffers,
                    light,
                    OverlayTexture.f_118083_);
            return true;
        } catch (RuntimeException | LinkageError failure) {
            if (failedEntities.add(block)) {
                Modularmachinery.LOG.warn(
                        "[MMCE] cannot render detached world projection entity for {}; using item fallback",
                        block,
                        failure);
            }
            return false;
        }
    }

    private void renderFallback(
            WorldProjectionScene scene,
            BlockPos pos,
            BlockState state,
            PoseStack pose,
            MultiBufferSource buffers,
            int light) {
        if (failedFallbacks.contains(state.m_60734_())) {
            return;
        }
        try {
            // The stack is empty when the block has no item form, and then nothing is drawn.
            ItemStack stack = new ItemStack(state.m_60734_());
            if (stack.m_41619_()) {
                return;
            }
            MachinePattern.Part part = scene.part(pos);
            // Attaches the part's preview NBT under BlockEntityTag when the scene has a part at
            // this position with such data.
            if (part != null && part.previewNbt() != null) {
                stack.m_41700_("BlockEntityTag", part.previewNbt());
            }
            IClientItemExtensions.of(stack)
                    .getCustomRenderer()
                    .m_108829_(
                            stack,
                            ItemDisplayContext.NONE,
                            copyPose(pose),
                            buffers,
                            light,
                            OverlayTexture.f_118083_);
        } catch (RuntimeException | LinkageError failure) {
            if (failedFallbacks.add(state.m_60734_())) {
                Modularmachinery.LOG.warn(
                        "[MMCE] cannot render world projection item fallback for {}", state, failure);
            }
        }
    }

    /**
     * Also forgets the owner, so the next render treats whichever scene it gets as new.
     */
    void clear() {
        owner = null;
        failedModels.clear();
        failedEntities.clear();
        failedFallbacks.clear();
    }

    /**
     * Builds a fresh stack holding only the source's top pose and normal matrices, so pushes and
     * pops by a renderer never change the caller's stack.
     */
    private static PoseStack copyPose(PoseStack source) {
        PoseStack copy = new PoseStack();
        copy.m_85850_().m_252922_().set(source.m_85850_().m_252922_());
        copy.m_85850_().m_252943_().set(source.m_85850_().m_252943_());
        return copy;
    }
}
