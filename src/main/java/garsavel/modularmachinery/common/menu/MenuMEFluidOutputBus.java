/*
 * Builds the menu of an ME fluid output bus, showing what its tanks hold without letting items
 * move into them. On the server, forBus wraps the live bus in a read-only ContainerData of two
 * values per tank followed by the capacity; on the client, zeroed data is filled in by sync.
 * fluidFor decodes each tank with the id and stack helpers shared with the input bus menu.
 * Shift-clicks move only between the player inventory and the upgrade slots.
 */
package garsavel.modularmachinery.common.menu;

import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.UpgradeInventories;

import garsavel.modularmachinery.common.registry.RegistryMEMenus;
import garsavel.modularmachinery.common.tiles.me.MEFluidBus;
import garsavel.modularmachinery.common.tiles.me.MEFluidOutputBus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Menu of an ME fluid output bus: nine read-only tank slots, the player inventory and the five
 * upgrade slots. Tank contents travel as container data, each int split into two 16-bit words.
 */
public class MenuMEFluidOutputBus extends AbstractContainerMenu {
    public static final int TANKS = MEFluidBus.TANKS;
    /**
     * Y positions of the three main inventory rows and of the hotbar below them.
     */
    public static final int PLAYER_INV_Y = 112;
    public static final int PLAYER_HOTBAR_Y = 170;
    /** Per tank: fluid id, amount. */
    private static final int FIELDS = 2;
    private static final int DATA_CAPACITY = TANKS * FIELDS;
    /**
     * Data index i holds field i % FIELDS of tank i / FIELDS; with nine tanks, index 5 is tank 2's
     * amount and index 18 is the capacity.
     */
    private static final int DATA_SIZE = DATA_CAPACITY + 1;

    private final BlockPos busPos;
    private final ContainerData data;

    /** Client side: data arrives by sync; the upgrades are a local inventory for the block's item. */
    public MenuMEFluidOutputBus(int windowId, Inventory playerInv, BlockPos busPos) {
        // The client builds the upgrade inventory from the item of the block its own level shows
        // at busPos, since it has no bus object.
        this(windowId, playerInv, busPos, new SimpleContainerData(DATA_SIZE),
                UpgradeInventories.forMachine(playerInv.f_35978_.m_9236_().m_8055_(busPos).m_60734_().m_5456_(), 5, () -> {
                }));
    }

    private MenuMEFluidOutputBus(int windowId, Inventory playerInv, BlockPos busPos, ContainerData data, IUpgradeInventory upgrades) {
        super(RegistryMEMenus.ME_FLUID_OUTPUT_BUS.get(), windowId);
        this.busPos = busPos;
        this.data = data;
        SimpleContainer display = new SimpleContainer(TANKS);
        for (int i = 0; i < TANKS; i++) {
            // Tank slots are only drawn as bars; they sit off-screen and never hold an item.
            m_38897_(new Slot(display, i, 8 + 18 * i, -1000) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean m_8010_(Player player) {
                    return false;
                }
            });
        }
        // Player slots follow the tank slots: main inventory 9 to 35, then hotbar 0 to 8.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(playerInv, 9 + row * 9 + col, 8 + col * 18, PLAYER_INV_Y + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(playerInv, col, 8 + col * 18, PLAYER_HOTBAR_Y));
        // Upgrade slots come last; with nine tanks they are indices 45 to 49.
        for (int i = 0; i < 5; i++) {
            m_38897_(new SlotItemHandler(upgrades.toItemHandler(), i, 187, 8 + 18 * i) {
                @Override
                public int m_6641_() {
                    return 1;
                }
            });
        }
        m_38884_(new IntContainerData(data));
    }

    public static MenuMEFluidOutputBus forBus(int windowId, Inventory playerInv, MEFluidOutputBus bus) {
        return new MenuMEFluidOutputBus(windowId, playerInv, bus.m_58899_(), dataFor(bus), bus.getUpgrades());
    }

    /** Live, read-only view of the bus; an empty fluid is id -1. */
    public static ContainerData dataFor(MEFluidOutputBus bus) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // The last index is the capacity; the rest map to a tank and a field.
                if (index == DATA_CAPACITY) return bus.capacity();
                FluidStack stored = bus.getFluidInSlot(index / FIELDS);
                // Even fields carry the fluid id, with -1 for empty; odd fields carry the amount,
                // 0 when empty.
                return index % FIELDS == 0 ? MenuMEFluidInputBus.fluidId(stored) : stored.isEmpty() ? 0 : stored.getAmount();
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_SIZE;
            }
        };
    }

    public BlockPos getBusPos() {
        return busPos;
    }

    public static boolean isOpenFor(@Nullable AbstractContainerMenu menu, BlockPos busPos) {
        return menu instanceof MenuMEFluidOutputBus m && m.getBusPos().equals(busPos);
    }

    public int capacityForDisplay() {
        // Clamped so a negative synced value never shows.
        return Math.max(0, data.m_6413_(DATA_CAPACITY));
    }

    public FluidStack fluidFor(int tank) {
        // Out-of-range tanks, a negative id or a zero amount all produce an empty stack.
        return tank < 0 || tank >= TANKS ? FluidStack.EMPTY
                : MenuMEFluidInputBus.fluidOf(data.m_6413_(tank * FIELDS), data.m_6413_(tank * FIELDS + 1));
    }

    /** Tank slots never move; player items go to the upgrade slots, upgrades back to the player. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Tank slots and indices past the end move nothing.
        if (index < TANKS || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot source = f_38839_.get(index);
        ItemStack stack = source.m_7993_();
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack old = stack.m_41777_();
        // Upgrades go back into the player range from TANKS to 45, searched from the end; player
        // items try slots 45 to 50.
        boolean moved = index >= 45 ? m_38903_(stack, TANKS, 45, true) : m_38903_(stack, 45, 50, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) source.m_5852_(ItemStack.f_41583_);
        else source.m_6654_();
        source.m_142406_(player, stack);
        return old;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Valid only while an ME fluid output bus still stands at busPos and the player is within
        // 64 of its centre by squared distance, which is 8 blocks.
        return player.m_9236_().m_7702_(busPos) instanceof MEFluidOutputBus
                && player.m_20275_(busPos.m_123341_() + 0.5, busPos.m_123342_() + 0.5, busPos.m_123343_() + 0.5) <= 64.0D;
    }
}
