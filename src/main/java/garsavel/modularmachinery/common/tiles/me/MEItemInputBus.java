package garsavel.modularmachinery.common.tiles.me;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import garsavel.modularmachinery.common.machine.IOType;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Input bus that keeps each of its 16 stored slots stocked from the ME network with the item
 * marked in the matching config slot, up to the marked count (which may exceed a stack). Anything
 * else in a slot, or more than marked, goes back to the network. Machines take from the stored
 * slots.
 */
public class MEItemInputBus extends MEItemBus implements SettingsTransfer {
    public static final int SLOTS = 16;
    public static final String CONFIG_TAG_KEY = "itemConfig";

    private final ItemStackHandler config = new ItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            markSlotDirty(slot);
            m_6596_();
        }

        @Override
        public int getSlotLimit(int slot) {
            return Integer.MAX_VALUE;
        }
    };

    public MEItemInputBus(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state) {
        super(type, pos, state, SLOTS);
    }

    @Override
    public IOType getIOType() {
        return IOType.INPUT;
    }

    /** The marked stacks: the item to keep, and its count the amount to keep. */
    public ItemStackHandler getConfigInventory() {
        return config;
    }

    @Override
    protected void doBusWork(int[] slots) {
        MEStorage storage = networkStorage(getMainNode());
        if (storage == null) {
            for (int i : slots) markSlotFailed(i);
            return;
        }
        IActionSource source = IActionSource.ofMachine(this);
        for (int i : slots) {
            if (i < 0 || i >= SLOTS) continue;
            ItemStack wanted = config.getStackInSlot(i);
            ItemStack held = inventory.getStackInSlot(i);
            int target = wanted.m_41619_() ? 0 : wanted.m_41613_();
            // A foreign item, or more than marked, goes back to the network first.
            boolean foreign = !held.m_41619_() && (wanted.m_41619_() || !ItemStack.m_150942_(held, wanted));
            int excess = foreign ? held.m_41613_() : held.m_41613_() - target;
            if (excess > 0) {
                long returned = storage.insert(AEItemKey.of(held), excess, Actionable.MODULATE, source);
                held = withCount(held, held.m_41613_() - (int) Math.max(0, Math.min(excess, returned)));
                inventory.setStackInSlot(i, held);
                if (returned < excess) {
                    markSlotFailed(i);
                    continue;
                }
            }
            if (held.m_41613_() < target) {
                long drawn = storage.extract(AEItemKey.of(wanted), target - held.m_41613_(), Actionable.MODULATE, source);
                if (drawn > 0) {
                    held = withCount(wanted, held.m_41613_() + (int) Math.min(drawn, target - held.m_41613_()));
                    inventory.setStackInSlot(i, held);
                }
                if (held.m_41613_() < target) {
                    markSlotFailed(i);
                    continue;
                }
            }
            markSlotClean(i);
        }
    }

    private static ItemStack withCount(ItemStack stack, int count) {
        if (count <= 0 || stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    @Override
    public CompoundTag downloadSettings() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(CONFIG_TAG_KEY, saveInventory(config));
        return tag;
    }

    /** A tag without the config key leaves the marks as they are. */
    @Override
    public void uploadSettings(CompoundTag settings) {
        if (settings != null && settings.m_128441_(CONFIG_TAG_KEY)) loadInventory(config, settings.m_128469_(CONFIG_TAG_KEY));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128391_(downloadSettings());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        uploadSettings(tag);
    }
}
