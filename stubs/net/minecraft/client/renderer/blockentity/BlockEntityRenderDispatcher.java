// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher): the renderer
// registered for each block entity type, built once from its provider.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * This stub builds each renderer on its first lookup with an empty context, while Minecraft's
 * dispatcher builds them all on resource reload.
 */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E entity) {
        BlockEntityType<?> type = entity.m_58903_();
        BlockEntityRendererProvider<?> provider = providers.get(type);
        if (provider == null) return null;
        return (BlockEntityRenderer<E>) renderers.computeIfAbsent(type,
                t -> provider.m_173570_(new BlockEntityRendererProvider.Context()));
    }
}
