// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.BlockEntityType): makes block entities for a set of blocks.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = m_58956_("chest", Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_));
    /**
     * The game's banner type lists every banner and wall banner block, while here only these two
     * blocks make m_155262_ true.
     */
    public static final BlockEntityType<BannerBlockEntity> f_58935_ = m_58956_("banner", Builder.m_155273_(BannerBlockEntity::new, Blocks.f_50414_, Blocks.f_50430_));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    /**
     * The data type is ignored here, while the game keeps it on the type.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Object dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> m_58956_(String id, Builder<T> builder) {
        return Registry.m_122961_(BuiltInRegistries.f_257049_, id, builder.m_58966_(null));
    }

    /** The registry id of the type, or null. */
    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return BuiltInRegistries.f_257049_.m_7854_(type).map(k -> k.m_135782_()).orElse(null);
    }

    /** A new block entity of this type at pos. */
    public T m_155264_(BlockPos pos, BlockState state) { return factory.m_155267_(pos, state); }

    /** Whether this type belongs to the state's block. */
    public boolean m_155262_(BlockState state) { return validBlocks.contains(state.m_60734_()); }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory, Set.of(blocks));
        }

        public BlockEntityType<T> m_58966_(Object dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); }
    }
}
