// Stand-in for Forge (net.minecraftforge.fluids.FluidUtil): moving fluid between held containers and block tanks.
package net.minecraftforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.wrappers.FluidBucketWrapper;

public class FluidUtil {
    private FluidUtil() {}

    /** The fluid handler of a one-item copy of the stack (buckets are the containers known here). */
    public static LazyOptional<IFluidHandlerItem> getFluidHandler(ItemStack itemStack) {
        if (itemStack.m_41619_() || !(itemStack.m_41720_() instanceof BucketItem)) return LazyOptional.empty();
        FluidBucketWrapper wrapper = new FluidBucketWrapper(itemStack.m_255036_(1));
        return LazyOptional.of(() -> wrapper);
    }

    /**
     * The held container is filled from the block's tank, or else emptied into it. On success the
     * used container is swapped for the result (kept as is in creative mode).
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos, Direction side) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) return false;
        IFluidHandler tank = blockEntity.getCapability(ForgeCapabilities.FLUID_HANDLER, side).orElse(null);
        ItemStack held = player.m_21120_(hand);
        IFluidHandlerItem item = getFluidHandler(held).orElse(null);
        if (tank == null || item == null) return false;
        if (!transfer(tank, item) && !transfer(item, tank)) return false;
        if (!player.m_7500_()) {
            ItemStack result = item.getContainer();
            held.m_41774_(1);
            if (held.m_41619_()) player.m_21008_(hand, result);
            else if (!player.m_150109_().m_36054_(result)) player.m_36176_(result, false);
        }
        return true;
    }

    /** Moves as much as the target takes in one go (checked by simulation first); whether anything moved. */
    private static boolean transfer(IFluidHandler from, IFluidHandler to) {
        FluidStack available = from.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (available.isEmpty()) return false;
        int accepted = to.fill(available, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return false;
        FluidStack offered = from.drain(new FluidStack(available, accepted), IFluidHandler.FluidAction.SIMULATE);
        if (offered.getAmount() != accepted) return false;
        FluidStack drained = from.drain(new FluidStack(available, accepted), IFluidHandler.FluidAction.EXECUTE);
        return to.fill(drained, IFluidHandler.FluidAction.EXECUTE) > 0;
    }
}
