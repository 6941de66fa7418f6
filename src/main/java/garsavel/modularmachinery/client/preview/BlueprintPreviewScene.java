/*
 * Keeps a client-side copy of a machine blueprint and renders it. It samples block states from its
 * BlueprintSceneDefinition, keeps block entities for them, and answers BlockAndTintGetter queries
 * from those two maps, so models, fluids and tints read the preview instead of the real world.
 * update must run before render: it creates the BlueprintPreviewLevel once a client level exists,
 * refills the maps and bumps revision. render then draws models, block entities, item fallbacks
 * and fluids, and finally the controller's geo model. Blocks whose entity, renderer or fallback
 * throws are skipped until the geo model registry revision changes.
 */
package garsavel.modularmachinery.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.client.geo.ControllerGeoRenderer;
import garsavel.modularmachinery.common.block.BlockMachineComponent;
import garsavel.modularmachinery.common.geo.GeoMachineModelRegistry;
import garsavel.modularmachinery.common.machine.BlueprintMaterialState;
import garsavel.modularmachinery.common.machine.BlueprintPreviewLevel;
import garsavel.modularmachinery.common.machine.BlueprintSceneDefinition;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.base.ColorableMachineTile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;

public final class BlueprintPreviewScene implements BlockAndTintGetter, BlueprintMaterialState.Source, AutoCloseable {
    private final DynamicMachine machine;
    private final BlueprintSceneDefinition definition;
    private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> entities = new HashMap<>();
    private final ControllerGeoRenderer geoRenderer = new ControllerGeoRenderer();
    /**
     * Each set lists blocks that threw in one step. It makes the warning log once per block and
     * skips that step for the block until update sees a new model revision.
     */
    private final Set<Block> failedEntities = new HashSet<>();
    private final Set<Block> failedRenderers = new HashSet<>();
    private final Set<Block> failedFallbacks = new HashSet<>();
    private BlueprintPreviewLevel previewLevel;
    /**
     * lastCycle starts at Long.MIN_VALUE, which tick / 40 can never produce, so the first update
     * always rebuilds.
     */
    private long lastCycle = Long.MIN_VALUE;
    private long modelRevision = Long.MIN_VALUE;
    private boolean formed;
    private long revision;

    /**
     * Builds the definition from the pattern using the current MachineReloadListener loader's
     * variables and resolver.
     */
    public BlueprintPreviewScene(DynamicMachine machine, MachinePattern pattern) {
        this(machine, new BlueprintSceneDefinition(
                machine, pattern, MachineReloadListener.getLoader().getVariables(), MachineReloadListener.getLoader().getResolver()));
    }

    public BlueprintPreviewScene(DynamicMachine machine, BlueprintSceneDefinition definition) {
        this.machine = machine;
        this.definition = definition;
    }

    @Override public BlueprintSceneDefinition definition() { return definition; }
    @Override public long revision() { return revision; }
    @Override public ItemStack materialStack(BlockPos pos, BlockState state) {
        return BlueprintPreviewDetails.materialStack(this, pos, state);
    }
    @Override public List<ItemStack> materialStacks(BlockPos pos) { return BlueprintPreviewDetails.materialStacks(this, pos); }

    /**
     * Level setup and the preview time run on every call. The maps are rebuilt only when the
     * 40-tick cycle, simulateFormed or the geo model revision changes. For example, ticks 40 to 79
     * all give cycle 1, so sampled states change at most once per 40 ticks.
     */
    public void update(long tick, boolean simulateFormed) {
        Minecraft client = Minecraft.m_91087_();
        // The level is created lazily, on the first call that finds a client level. It is built
        // from the player's m_20183_ position, or from BlockPos.f_121853_ when there is no player,
        // and entities made before it existed are attached to it now.
        if (previewLevel == null && client.f_91073_ != null) {
            previewLevel = new BlueprintPreviewLevel(client.f_91073_, client.f_91074_ == null
                    ? BlockPos.f_121853_ : client.f_91074_.m_20183_(), states, entities);
            entities.values().forEach(entity -> entity.m_142339_(previewLevel));
        }
        if (previewLevel != null)
            previewLevel.setPreviewTime(client.f_91073_ == null ? tick : client.f_91073_.m_46467_());
        if (lastCycle == tick / 40L && formed == simulateFormed && modelRevision == GeoMachineModelRegistry.revision()) return;
        // Clearing all three failure sets lets previously failing blocks be tried again against
        // the new models.
        if (modelRevision != GeoMachineModelRegistry.revision()) {
            failedEntities.clear();
            failedRenderers.clear();
            failedFallbacks.clear();
        }
        // Old entities are reused only while formed and the model revision both stay the same;
        // otherwise previous is empty and every entity is recreated.
        boolean rebuildEntities = formed != simulateFormed || modelRevision != GeoMachineModelRegistry.revision();
        lastCycle = tick / 40L;
        modelRevision = GeoMachineModelRegistry.revision();
        formed = simulateFormed;
        states.clear();
        Map<BlockPos, BlockEntity> previous = rebuildEntities ? Map.of() : new HashMap<>(entities);
        entities.clear();
        states.putAll(definition.sampleStates(tick, formed));
        states.forEach((pos, state) -> {
            BlueprintSceneDefinition.Cell cell = definition.cells().get(pos);
            BlockEntity entity = previous.get(pos);
            // An entity is kept only if its state equals the newly sampled state; otherwise
            // createEntity makes a new one, which may be null.
            if (entity == null || !entity.m_58900_().equals(state)) entity = createEntity(pos, state, cell.part());
            if (entity != null) {
                if (formed && entity instanceof ColorableMachineTile colorable) colorable.setMachineColor(machine.getDefinedColor());
                entities.put(pos, entity);
            }
        });
        revision++;
    }

    /**
     * Returns null for blocks that already failed or when creation throws. With a level,
     * non-origin positions go through BlueprintPreviewLevel.createBlockEntity. The origin always
     * gets a PreviewController. Without a level, an EntityBlock makes its own entity, which then
     * receives the level if one exists and the part's previewNbt.
     */
    private BlockEntity createEntity(BlockPos pos, BlockState state, MachinePattern.Part part) {
        if (failedEntities.contains(state.m_60734_())) return null;
        try {
            if (!pos.equals(BlockPos.f_121853_) && previewLevel != null) {
                return previewLevel.createBlockEntity(pos, state, part.previewNbt());
            }
            BlockEntity entity = pos.equals(BlockPos.f_121853_) ? new PreviewController(state)
                    : state.m_60734_() instanceof EntityBlock block ? block.m_142194_(pos, state) : null;
            if (entity != null && previewLevel != null) entity.m_142339_(previewLevel);
            if (entity != null && part.previewNbt() != null) entity.m_142466_(part.previewNbt().m_6426_());
            return entity;
        } catch (RuntimeException | LinkageError failure) {
            // add returns true only the first time, so each failing block is logged once.
            if (failedEntities.add(state.m_60734_()))
                Modularmachinery.LOG.warn("[MMCE] cannot create detached blueprint block entity for {}", state, failure);
            return null;
        }
    }

    /**
     * Filtering uses the formed flag from the last update and the machine's hide-components
     * setting.
     */
    public List<BlockPos> visiblePositions(boolean allLayers, int layer) {
        return BlueprintSceneDefinition.visiblePositions(states, allLayers, layer, formed, machine.isHideComponentsWhenFormed());
    }

    /**
     * Each position gets its own pushed pose translated to the block. The try/finally keeps pushes
     * and pops balanced even when a renderer throws.
     */
    public void render(PoseStack pose, MultiBufferSource.BufferSource buffers, boolean allLayers, int layer, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        for (BlockPos pos : visiblePositions(allLayers, layer)) {
            BlockState state = m_8055_(pos);
            pose.m_85836_();
            try {
                pose.m_252880_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                renderModel(pos, state, pose, buffers, allLayers, layer);
                BlockEntity entity = entities.get(pos);
                // TileController entities are skipped here because the controller's geo model is
                // drawn once after the loop. A true result suppresses the item fallback for
                // ENTITYBLOCK_ANIMATED states.
                boolean rendered = entity != null && !(entity instanceof TileController)
                        && renderBlockEntity(entity, partialTick, pose, buffers);
                if (state.m_60799_() == RenderShape.ENTITYBLOCK_ANIMATED && !rendered) renderItemFallback(state, pose, buffers);
            } finally {
                pose.m_85849_();
            }
            if (!state.m_60819_().m_76178_()) {
                pose.m_85836_();
                try {
                    // the fluid renderer emits section-local coordinates, so move to the section origin
                    pose.m_252880_(pos.m_123341_() - (pos.m_123341_() & 15), pos.m_123342_() - (pos.m_123342_() & 15), pos.m_123343_() - (pos.m_123343_() & 15));
                    // Example: x = 19 moves by 16, and x = -3 moves by -16, because -3 & 15 is 13.
                    // The wrapper then applies the current pose matrix to each emitted position
                    // and its normal matrix to each normal.
                    VertexConsumer fluidBuffer = buffers.m_6299_(ItemBlockRenderTypes.m_109287_(state.m_60819_()));
                    PoseStack.Pose transform = pose.m_85850_();
                    mc.m_91289_().m_234363_(pos, this, new VertexConsumerWrapper(fluidBuffer) {
                        @Override public VertexConsumer m_5483_(double x, double y, double z) { parent.m_252986_(transform.m_252922_(), (float) x, (float) y, (float) z); return this; }
                        @Override public VertexConsumer m_5601_(float x, float y, float z) { parent.m_252939_(transform.m_252943_(), x, y, z); return this; }
                    }, state, state.m_60819_());
                } finally {
                    pose.m_85849_();
                }
            }
        }
        // The controller geo model is drawn only for a formed preview, and only when all layers or
        // layer 0 are shown.
        if (formed && (allLayers || layer == 0) && entities.get(BlockPos.f_121853_) instanceof TileController controller) {
            geoRenderer.m_6922_(controller, partialTick, pose, buffers, 15728880, OverlayTexture.f_118083_);
        }
        buffers.m_109911_();
    }

    /**
     * Only RenderShape.MODEL states are drawn here. The m_60824_ offset sits inside its own push,
     * so it does not reach the block-entity rendering that follows.
     */
    private void renderModel(BlockPos pos, BlockState state, PoseStack pose, MultiBufferSource buffers, boolean allLayers, int layer) {
        if (state.m_60799_() != RenderShape.MODEL) return;
        pose.m_85836_();
        try {
            Vec3 offset = state.m_60824_(this, pos);
            pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
            BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(state);
            // Model data comes from the scene's entity at pos when there is one, and is then
            // passed through the model's getModelData with this scene as the world.
            ModelData data = entities.containsKey(pos) ? entities.get(pos).getModelData() : ModelData.EMPTY;
            data = model.getModelData(this, pos, state, data);
            // The same fixed seed is reset before every getQuads call, so each face and the
            // unculled quads receive identical randomness on every frame.
            RandomSource random = RandomSource.m_216335_(42L);
            for (RenderType layerType : model.getRenderTypes(state, random, data)) {
                VertexConsumer consumer = buffers.m_6299_(RenderTypeHelper.getEntityRenderType(layerType, false));
                for (Direction side : Direction.values()) {
                    BlockPos neighbor = pos.m_121945_(side);
                    // && binds tighter than ||. A face is drawn when a single layer is shown and
                    // its neighbour lies on another layer, or when Block.m_152444_ allows it
                    // against this scene. So with layer 3 shown, faces toward y = 2 and y = 4 are
                    // always drawn.
                    if (!allLayers && neighbor.m_123342_() != layer || Block.m_152444_(state, this, pos, side, neighbor)) {
                        random.m_188584_(42L);
                        renderQuads(pose, consumer, model.getQuads(state, side, random, data, layerType), state, pos);
                    }
                }
                random.m_188584_(42L);
                renderQuads(pose, consumer, model.getQuads(state, null, random, data, layerType), state, pos);
            }
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Returns whether the entity was drawn. It is skipped when its block already failed or when
     * its type's m_155262_ rejects the current state. The renderer gets a copied pose, so pushes
     * it leaves unbalanced cannot disturb the caller's stack.
     */
    private <T extends BlockEntity> boolean renderBlockEntity(T entity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        Block block = entity.m_58900_().m_60734_();
        if (failedRenderers.contains(block) || !entity.m_58903_().m_155262_(entity.m_58900_())) return false;
        BlockEntityRenderer<T> renderer = Minecraft.m_91087_().m_167982_().m_112265_(entity);
        if (renderer == null) return false;
        try {
            renderer.m_6922_(entity, partialTick, copyPose(pose), buffers, 15728880, OverlayTexture.f_118083_);
            return true;
        } catch (RuntimeException | LinkageError failure) {
            if (failedRenderers.add(block))
                Modularmachinery.LOG.warn("[MMCE] cannot render blueprint block entity for {}; using item fallback where available", block, failure);
            return false;
        }
    }

    /**
     * Renders the state through m_110912_ on a copied pose. After the first failure for a block,
     * it stops trying that block.
     */
    private void renderItemFallback(BlockState state, PoseStack pose, MultiBufferSource buffers) {
        if (failedFallbacks.contains(state.m_60734_())) return;
        try {
            Minecraft.m_91087_().m_91289_().m_110912_(
                    state, copyPose(pose), buffers, 15728880, OverlayTexture.f_118083_);
        } catch (RuntimeException | LinkageError failure) {
            if (failedFallbacks.add(state.m_60734_()))
                Modularmachinery.LOG.warn("[MMCE] cannot render blueprint fallback for {}", state, failure);
        }
    }

    private static PoseStack copyPose(PoseStack source) {
        PoseStack copy = new PoseStack();
        copy.m_85850_().m_252922_().set(source.m_85850_().m_252922_());
        copy.m_85850_().m_252943_().set(source.m_85850_().m_252943_());
        return copy;
    }

    /**
     * A later update refills the maps but does not recreate the closed level, because previewLevel
     * stays non-null.
     */
    @Override public void close() {
        if (previewLevel != null) previewLevel.close();
        entities.clear();
        states.clear();
    }

    /**
     * Quads failing m_111304_ stay white. A quad with m_111305_() == 1 on a formed machine takes
     * the machine colour when the entity is a ColorableMachineTile or the block is a
     * BlockMachineComponent; other tinted quads use the block colours. For example, 0x33AA77
     * splits into 51/255 = 0.2, 170/255 ≈ 0.667 and 119/255 ≈ 0.467.
     */
    private void renderQuads(PoseStack pose, VertexConsumer consumer, List<BakedQuad> quads, BlockState state, BlockPos pos) {
        for (BakedQuad quad : quads) {
            int color = 0xFFFFFF;
            if (quad.m_111304_()) {
                color = formed && quad.m_111305_() == 1 && (m_7702_(pos) instanceof ColorableMachineTile
                        || state.m_60734_() instanceof BlockMachineComponent)
                        ? machine.getDefinedColor()
                        : Minecraft.m_91087_().m_91298_().m_92577_(state, this, pos, quad.m_111305_());
            }
            consumer.m_85987_(pose.m_85850_(), quad, (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f,
                    (color & 255) / 255f, 15728880, OverlayTexture.f_118083_);
        }
    }

    @Override public BlockEntity m_7702_(BlockPos pos) { return entities.get(pos); }
    /**
     * Unknown positions read as the default state of Blocks.f_50016_. The getters below report
     * constant light 15 and shade 1.0, and tint is white until the level exists.
     */
    @Override public BlockState m_8055_(BlockPos pos) { return states.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    @Override public int m_141928_() { return 4096; }
    @Override public int m_141937_() { return -2048; }
    @Override public float m_7717_(Direction side, boolean shade) { return 1.0f; }
    @Override public int m_45517_(LightLayer layer, BlockPos pos) { return 15; }
    @Override public int m_45524_(BlockPos pos, int darkness) { return 15; }
    /**
     * Null until update has created the preview level.
     */
    @Override public LevelLightEngine m_5518_() { return previewLevel == null ? null : previewLevel.m_5518_(); }
    @Override public int m_6171_(BlockPos pos, ColorResolver resolver) {
        return previewLevel == null ? 0xFFFFFF : previewLevel.m_6171_(pos, resolver);
    }

    /**
     * Controller entity at the origin. Its formed flag, name and colour are read live from the
     * enclosing scene and machine, and its setters do nothing, so only update controls them.
     */
    private final class PreviewController extends TileController implements ColorableMachineTile {
        private PreviewController(BlockState state) {
            super(BlockPos.f_121853_, state);
        }
        @Override public boolean isBlueprintPreview() { return true; }
        @Override public boolean isFormed() { return BlueprintPreviewScene.this.formed; }
        @Override public String getMachineName() { return BlueprintPreviewScene.this.machine.getRegistryName(); }
        @Override public int getMachineColor() { return BlueprintPreviewScene.this.machine.getDefinedColor(); }
        @Override public void setMachineColor(int color) {}
        @Override public void setFormed(boolean value) {}
        /**
         * Uses the client level's m_46467_ value, or 0 when no level is loaded.
         */
        @Override public double getTick(Object object) {
            return Minecraft.m_91087_().f_91073_ == null
                    ? 0 : Minecraft.m_91087_().f_91073_.m_46467_();
        }
    }
}
