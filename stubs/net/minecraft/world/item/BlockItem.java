// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.BlockItem): the item form of a block, placing it on use.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        Item.f_41373_.putIfAbsent(block, this);
    }

    public Block m_40614_() { return block; }

    @Override public InteractionResult m_6225_(UseOnContext context) { return m_40576_(new BlockPlaceContext(context)); }

    /** Places the block (with the stack's BlockStateTag and BlockEntityTag) and uses up one item. */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        // Unlike the game, the state is not checked to survive at the spot or be unobstructed, and
        // no place sound or game event follows.
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        ItemStack stack = context.m_43722_();
        // The game applies BlockStateTag after the block is placed, not before.
        state = applyStateTag(state, stack);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        BlockState placed = level.m_8055_(pos);
        m_40582_(level, context.m_43723_(), pos, stack);
        placed.m_60734_().m_6402_(level, pos, placed, context.m_43723_(), stack);
        Player player = context.m_43723_();
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    private static BlockState applyStateTag(BlockState state, ItemStack stack) {
        CompoundTag tag = stack.m_41737_("BlockStateTag");
        if (tag == null) return state;
        for (String key : tag.m_128431_()) {
            Property<?> property = state.m_60734_().m_49965_().m_61081_(key);
            if (property != null) state = state.withValue(property, tag.m_128423_(key).m_7916_()).orElse(state);
        }
        return state;
    }

    /** Loads the stack's BlockEntityTag into the placed block entity. */
    public static boolean m_40582_(Level level, Player player, BlockPos pos, ItemStack stack) {
        // Unlike the game, this works without a server and skips the check for blocks that only
        // operators may set.
        CompoundTag tag = stack.m_41737_("BlockEntityTag");
        BlockEntity entity = tag == null ? null : level.m_7702_(pos);
        if (entity == null) return false;
        CompoundTag data = entity.m_187482_();
        CompoundTag before = data.m_6426_();
        data.m_128391_(tag);
        if (data.equals(before)) return false;
        entity.m_142466_(data);
        entity.m_6596_();
        return true;
    }

    @Override public String m_5524_() { return block.m_7705_(); }

    @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        block.m_5871_(stack, level, tooltip, flag);
    }
}
