// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Block): a block type with its state definition, item form, name and drops.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike, net.minecraftforge.common.extensions.IForgeBlock {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** Adds this block's properties to the builder. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void m_49959_(BlockState state) { this.defaultState = state; }
    public final BlockState m_49966_() { return defaultState; }
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }

    /** The state to place for a placement context (null refuses the placement). */
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    /** The item form of this block, or air. */
    @Override public Item m_5456_() { return Item.f_41373_.getOrDefault(this, Items.f_41852_); }

    public Holder<Block> m_204297_() { return BuiltInRegistries.f_256975_.m_263177_(this); }

    public String m_7705_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
            descriptionId = "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public MutableComponent m_49954_() { return Component.m_237115_(m_7705_()); }

    /** Called after a placer put the block down from an item. */
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

    /** Called after a player broke the block: drops its loot. */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        m_49881_(state, level, pos, blockEntity, player, tool);
    }

    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server) m_49869_(state, server, pos, blockEntity).forEach(stack -> m_49840_(level, pos, stack));
    }

    /** The block's drops: its loot table when the server's data has one, else one of its item. */
    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        List<ItemStack> drops = BlockLoot.drops(state, level, blockEntity);
        if (drops != null) return drops;
        List<ItemStack> own = new ArrayList<>();
        Item item = state.m_60734_().m_5456_();
        if (item != Items.f_41852_) own.add(new ItemStack(item));
        return own;
    }

    /** Spawns the stack as an item entity at the block's centre. */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) return;
        ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        level.m_7967_(entity);
    }

    /** The item a pick-block gives. */
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    public void m_5871_(ItemStack stack, BlockGetter level, List<Component> tooltip, TooltipFlag flag) {}

    /** Whether the face of state towards the neighbour at neighborPos is visible. */
    public static boolean m_152444_(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighborPos) {
        BlockState neighbor = level.m_8055_(neighborPos);
        return neighbor.m_60795_() || neighbor.m_60799_() != RenderShape.MODEL || neighbor.m_60734_() instanceof LiquidBlock;
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}"; }
}
