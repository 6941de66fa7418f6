/*
 * Builds the screen-side menu of an ME fluid input bus and the server-side data that feeds it. On
 * the server, forBus wraps the live bus in a read-only ContainerData; on the client, the public
 * constructor starts from zeroed data that sync fills in. The data is laid out as three values per
 * tank followed by the capacity, and the client getters decode it back into fluid stacks through
 * fluidId and fluidOf. Clicks on config slots bypass normal item handling: the server reads the
 * carried container's fluid and writes it into the bus through ConfigSlot.
 */
package garsavel.modularmachinery.common.menu;

import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.UpgradeInventories;

import garsavel.modularmachinery.common.registry.RegistryMEMenus;
import garsavel.modularmachinery.common.tiles.me.MEFluidBus;
import garsavel.modularmachinery.common.tiles.me.MEFluidInputBus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Menu of an ME fluid input bus: nine config slots that take a fluid from a carried container
 * (right click clears), the player inventory and the five upgrade slots. Tank contents and the
 * configuration travel as container data, each int split into two 16-bit words.
 */
public class MenuMEFluidInputBus extends AbstractContainerMenu {
    /**
     * Height of the panel; the player inventory rows are placed 82 and 24 above its bottom edge.
     */
    public static final int PANEL_HEIGHT = 231;
    public static final int TANKS = MEFluidBus.TANKS;
    /** Per tank: configured fluid id, stored fluid id, stored amount. */
    private static final int FIELDS = 3;
    /** Capacity at the end. */
    private static final int DATA_CAPACITY = TANKS * FIELDS;
    /**
     * Data index i holds field i % FIELDS of tank i / FIELDS; with nine tanks, index 7 is tank 2's
     * stored fluid id and index 27 is the capacity.
     */
    private static final int DATA_SIZE = DATA_CAPACITY + 1;

    private final BlockPos busPos;
    private final ContainerData data;

    /** Client side: data arrives by sync; the upgrades are a local inventory for the block's item. */
    public MenuMEFluidInputBus(int windowId, Inventory playerInv, BlockPos busPos) {
        // The client has no bus object, so the upgrade inventory is built from the item of the
        // block the client's level shows at busPos.
        this(windowId, playerInv, busPos, new SimpleContainerData(DATA_SIZE),
                UpgradeInventories.forMachine(playerInv.f_35978_.m_9236_().m_8055_(busPos).m_60734_().m_5456_(), 5, () -> {
                }));
    }

    private MenuMEFluidInputBus(int windowId, Inventory playerInv, BlockPos busPos, ContainerData data, IUpgradeInventory upgrades) {
        super(RegistryMEMenus.ME_FLUID_INPUT_BUS.get(), windowId);
        this.busPos = busPos;
        this.data = data;
        SimpleContainer ghost = new SimpleContainer(TANKS);
        // Config slots come first, at indices 0 to TANKS - 1, backed by a throwaway container that
        // never holds anything.
        for (int i = 0; i < TANKS; i++) m_38897_(new ConfigSlot(this, ghost, i, 8 + 18 * i, 35));
        for (int row = 0; row < 3; row++) {
            // Main inventory slots 9 to 35 come next, then the hotbar slots 0 to 8 below them.
            for (int col = 0; col < 9; col++) m_38897_(new Slot(playerInv, 9 + row * 9 + col, 8 + col * 18, PANEL_HEIGHT - 82 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(playerInv, col, 8 + col * 18, PANEL_HEIGHT - 24));
        // Five upgrade slots close the list; with nine tanks they sit at indices 45 to 49, the
        // range m_7648_ uses.
        for (int i = 0; i < 5; i++) {
            m_38897_(new SlotItemHandler(upgrades.toItemHandler(), i, 187, 8 + 18 * i) {
                @Override
                public int m_6641_() {
                    return 1;
                }
            });
        }
        // Every value, including fluid amounts and registry ids, goes through IntContainerData
        // instead of the raw data.
        m_38884_(new IntContainerData(data));
    }

    public static MenuMEFluidInputBus forBus(int windowId, Inventory playerInv, MEFluidInputBus bus) {
        return new MenuMEFluidInputBus(windowId, playerInv, bus.m_58899_(), dataFor(bus), bus.getUpgrades());
    }

    /** Live, read-only view of the bus; an empty fluid is id -1. */
    public static ContainerData dataFor(MEFluidInputBus bus) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // The last index is the bus capacity; every other index maps to a tank and a
                // field.
                if (index == DATA_CAPACITY) return bus.capacity();
                int tank = index / FIELDS;
                // A tank the bus cannot return is treated as empty, giving fluid id -1 and amount
                // 0.
                FluidStack stored = bus.tankAt(tank) == null ? FluidStack.EMPTY : bus.tankAt(tank).getFluid();
                return switch (index % FIELDS) {
                    case 0 -> fluidId(bus.getConfiguredFluid(tank));
                    case 1 -> fluidId(stored);
                    default -> stored.isEmpty() ? 0 : stored.getAmount();
                };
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

    static int fluidId(FluidStack stack) {
        // Empty maps to -1, so registry id 0 stays free for a real fluid.
        return stack.isEmpty() ? -1 : BuiltInRegistries.f_257020_.m_7447_(stack.getFluid());
    }

    static FluidStack fluidOf(int id, int amount) {
        // A negative id or an amount of zero or less means no fluid, which also covers data not
        // yet synced.
        if (id < 0 || amount <= 0) return FluidStack.EMPTY;
        Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(id);
        // An id the registry resolves to null or to the empty fluid also becomes an empty stack.
        return fluid == null || fluid == Fluids.f_76191_ ? FluidStack.EMPTY : new FluidStack(fluid, amount);
    }

    public BlockPos getBusPos() {
        return busPos;
    }

    public static boolean isOpenFor(@Nullable AbstractContainerMenu menu, BlockPos busPos) {
        return menu instanceof MenuMEFluidInputBus m && m.getBusPos().equals(busPos);
    }

    public int capacityForDisplay() {
        // Clamped so a negative synced value never shows as a capacity.
        return Math.max(0, data.m_6413_(DATA_CAPACITY));
    }

    /** The configured fluid, shown with the tank's full capacity. */
    public FluidStack configuredFluidFor(int tank) {
        // The configured fluid is shown with the capacity as its amount, so it stays empty until a
        // positive capacity has synced.
        return tank < 0 || tank >= TANKS ? FluidStack.EMPTY : fluidOf(data.m_6413_(tank * FIELDS), capacityForDisplay());
    }

    public FluidStack storedFluidFor(int tank) {
        return tank < 0 || tank >= TANKS ? FluidStack.EMPTY : fluidOf(data.m_6413_(tank * FIELDS + 1), data.m_6413_(tank * FIELDS + 2));
    }

    @Nullable
    public ConfigSlot configSlotAt(int index) {
        // Only the first TANKS indices can be config slots, and only when the slot there really is
        // one.
        return index >= 0 && index < TANKS && f_38839_.get(index) instanceof ConfigSlot slot ? slot : null;
    }

    /** A left click configures the carried container's fluid, a right click clears; other slots click as usual. */
    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        ConfigSlot slot = configSlotAt(slotId);
        if (slot == null) {
            super.m_150399_(slotId, button, clickType, player);
            return;
        }
        // Configuration is applied on the server only, and only for plain pickup clicks; the
        // client returns and waits for the synced data.
        if (player.m_9236_().m_5776_() || clickType != ClickType.PICKUP) return;
        // Button 1 yields an empty stack, which clears the tank; otherwise the carried container
        // is drained in simulation only, so it learns the fluid without losing any.
        FluidStack carried = button == 1 ? FluidStack.EMPTY : FluidUtil.getFluidHandler(m_142621_()).resolve()
                .map(handler -> handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE)).orElse(FluidStack.EMPTY);
        // A left click with an empty or fluid-less container changes nothing.
        if (button == 1 || !carried.isEmpty()) slot.configureFrom(player, carried);
    }

    /** Config slots never move; player items go to the upgrade slots, upgrades back to the player. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Config slots and indices past the end move nothing.
        if (index < TANKS || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot source = f_38839_.get(index);
        ItemStack stack = source.m_7993_();
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack old = stack.m_41777_();
        // Upgrades, at 45 and up, go back into the player range from TANKS to 45, searched from
        // the end; player items try the upgrade range 45 to 50.
        boolean moved = index >= 45 ? m_38903_(stack, TANKS, 45, true) : m_38903_(stack, 45, 50, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) source.m_5852_(ItemStack.f_41583_);
        else source.m_6654_();
        source.m_142406_(player, stack);
        return old;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while an ME fluid input bus still stands at busPos and the
        // player is within 64 of its centre by squared distance, which is 8 blocks.
        return player.m_9236_().m_7702_(busPos) instanceof MEFluidInputBus
                && player.m_20275_(busPos.m_123341_() + 0.5, busPos.m_123342_() + 0.5, busPos.m_123343_() + 0.5) <= 64.0D;
    }

    /** A config slot: shows the configured fluid, never holds an item. */
    public static class ConfigSlot extends Slot {
        private final MenuMEFluidInputBus menu;
        private final int tank;

        ConfigSlot(MenuMEFluidInputBus menu, SimpleContainer ghost, int tank, int x, int y) {
            super(ghost, tank, x, y);
            this.menu = menu;
            this.tank = tank;
        }

        public int getTank() {
            return tank;
        }

        public FluidStack getFluid() {
            return menu.configuredFluidFor(tank);
        }

        /** Sets (or, for an empty stack, clears) the tank's configured fluid while the player may use this menu. */
        public boolean configureFrom(Player player, FluidStack fluid) {
            // Validity and the bus are checked again at the moment of the click, so a menu left
            // open after the bus is removed changes nothing and returns false.
            if (!menu.m_6875_(player) || !(player.m_9236_().m_7702_(menu.busPos) instanceof MEFluidInputBus bus)) return false;
            bus.setConfiguredFluid(tank, fluid);
            menu.m_38946_();
            return true;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // The slot only displays a fluid, so it never accepts an item.
            return false;
        }

        @Override
        public boolean m_8010_(Player player) {
            // Nothing can be taken from the slot either.
            return false;
        }
    }
}
