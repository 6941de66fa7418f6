/*
 * Builds the container for a life essence provider, with slot 0 holding a single blood orb, slots
 * 1 to 36 holding the player's main inventory and hotbar, and three integers synced for the
 * screen. The public constructor uses a fresh one-slot handler and a plain data store. forTile
 * instead passes the tile's own orb inventory and a data view that reads amount, capacity and
 * binding live from the tile. stillValid and quick-move both depend on this slot order and on
 * which handler the menu was built with.
 */
package garsavel.modularmachinery.integration.bloodmagic;

import garsavel.modularmachinery.common.menu.IntContainerData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import wayoftime.bloodmagic.common.item.IBloodOrb;

/**
 * Menu for a life essence provider: one blood orb slot plus the player inventory.
 * Synced data holds the stored amount, the capacity and whether a network is bound.
 */
public final class MenuLifeEssence extends AbstractContainerMenu {
    private final BlockPos pos;
    private final ContainerData data;
    private final IItemHandler orbs;

    public MenuLifeEssence(int id, Inventory inv, BlockPos pos) {
        this(id, inv, pos, new ItemStackHandler(1), new SimpleContainerData(3));
    }

    private MenuLifeEssence(int id, Inventory inv, BlockPos pos, IItemHandler orbs, ContainerData data) {
        super(BloodMagicRegistration.MENU.get(), id);
        this.pos = pos;
        this.data = data;
        this.orbs = orbs;
        // The orb slot sits at 26,35 and accepts only items that are IBloodOrb, one at a time.
        this.m_38897_(new SlotItemHandler(orbs, 0, 26, 35) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_41720_() instanceof IBloodOrb;
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });
        // Rows of nine map to inventory indices 9 to 35, 18 pixels apart from y=84; for example,
        // row 1, column 2 is index 20, drawn at (44,102).
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                m_38897_(new Slot(inv, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
        // The hotbar uses inventory indices 0 to 8, placed on its own row at y=142.
        for (int column = 0; column < 9; column++)
            m_38897_(new Slot(inv, column, 8 + column * 18, 142));
        // Registers the three values for syncing through the IntContainerData wrapper.
        m_38884_(new IntContainerData(data));
    }

    public static MenuLifeEssence forTile(int id, Inventory inv, TileLifeEssenceProvider tile) {
        // Index 0 is the stored amount and 1 is the capacity, while any other index is 1 when a
        // network is bound and 0 otherwise. Writes through set are discarded, so values always
        // come from the tile.
        return new MenuLifeEssence(id, inv, tile.m_58899_(), tile.orbInventory(), new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return switch (index) {
                    case 0 -> tile.amount();
                    case 1 -> tile.capacity();
                    default -> tile.network() == null ? 0 : 1;
                };
            }

            @Override
            public void m_8050_(int index, int value) {}

            @Override
            public int m_6499_() {
                return 3;
            }
        });
    }

    /**
     * These read the synced slots in the same order forTile fills them, and any nonzero third
     * value counts as bound.
     */
    public int amount() { return data.m_6413_(0); }
    public int capacity() { return data.m_6413_(1); }
    public boolean bound() { return data.m_6413_(2) != 0; }

    @Override
    public boolean m_6875_(Player player) {
        // The block at pos must still be a provider. Off the client, it must also own the exact
        // handler this menu was built with, so a replaced tile fails the check. The player must be
        // within squared distance 64 of the block centre, which is 8 blocks.
        return player.m_9236_().m_7702_(pos) instanceof TileLifeEssenceProvider tile
                && (player.m_9236_().m_5776_() || tile.orbInventory() == orbs)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An out-of-range index or an empty slot yields an empty stack, which moves nothing.
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack old = stack.m_41777_();
        // From the orb slot, the stack goes to player slots 1 to 36, filling from the end. From
        // any player slot, it can only go into slot 0, where the orb-only rule and the limit of
        // one still apply.
        boolean moved = index == 0
                ? m_38903_(stack, 1, 37, true)
                : m_38903_(stack, 0, 1, false);
        if (!moved) return ItemStack.f_41583_;
        // A drained slot is cleared outright, while a partly moved stack just marks the slot
        // changed.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        slot.m_142406_(player, stack);
        // Returns the stack as it was before the move.
        return old;
    }
}
