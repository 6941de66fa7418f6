// Stand-in for Forge (net.minecraftforge.common.extensions.IForgeBlock): the Forge hooks of Block.
package net.minecraftforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

/** Block implements this. */
public interface IForgeBlock {
    /** The stack a pick-block gives; by default the game's clone stack. */
    default ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level, BlockPos pos, Player player) {
        return ((Block) this).m_7397_(level, pos, state);
    }
}
