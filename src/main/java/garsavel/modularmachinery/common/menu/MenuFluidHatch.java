/*
 * Builds the container menu for a fluid hatch: it carries the hatch position, five integer values
 * describing the tank, and the 36 player-inventory slots, and has no hatch slots of its own.
 * forHatch pairs the menu with liveData, which reads the hatch afresh on every access. The other
 * constructor starts with a blank store that is filled from outside. The typed getters decode
 * those five integers back into an amount, capacity, fluid, input flag and gas flag.
 */
package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.capability.templates.FluidTank;

public class MenuFluidHatch extends AbstractContainerMenu {

    public static final int PANEL_WIDTH = 176;
    public static final int PANEL_HEIGHT = 166;

    /**
     * Indices into the five-entry data store; DATA_SIZE is one past the last index, and liveData
     * answers any other index with 0.
     */
    public static final int DATA_AMOUNT = 0;
    public static final int DATA_CAPACITY = 1;
    public static final int DATA_FLUID_ID = 2;
    public static final int DATA_INPUT = 3;
    public static final int DATA_GAS = 4;
    public static final int DATA_SIZE = 5;

    /**
     * Marks "no fluid id" both for an empty tank and for a tank holding gas; getFluid maps it back
     * to the empty fluid.
     */
    public static final int FLUID_NONE = -1;

    private final BlockPos hatchPos;
    private final ContainerData data;

    /**
     * Starts from a blank five-entry store, so every getter reads 0 until values are written into
     * it.
     */
    public MenuFluidHatch(int windowId, Inventory playerInv, BlockPos hatchPos) {
        this(windowId, playerInv, hatchPos, new SimpleContainerData(DATA_SIZE));
    }

    public MenuFluidHatch(int windowId, Inventory playerInv, BlockPos hatchPos, ContainerData data) {
        super(RegistryMenus.FLUID_HATCH.get(), windowId);
        this.hatchPos = hatchPos;
        this.data = data;

        // Hands the store, wrapped in IntContainerData, to m_38884_; the getters below read the
        // unwrapped store directly.
        this.m_38884_(new IntContainerData(data));

        addPlayerInventory(playerInv);
    }

    /**
     * Builds the 27 main-inventory slots before the 9 hotbar slots, so menu indices 0–26 are the
     * main inventory and 27–35 the hotbar, which the quick-move ranges rely on. Example: row 1,
     * col 2 uses inventory index 2 + 9 + 9 = 20 at x = 8 + 36 = 44, y = 84 + 18 = 102.
     */
    private void addPlayerInventory(Inventory playerInv) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 142));
        }
    }

    public static MenuFluidHatch forHatch(int windowId, Inventory playerInv, TileFluidTank hatch) {
        return new MenuFluidHatch(windowId, playerInv, hatch.m_58899_(), liveData(hatch));
    }

    public static ContainerData dataFor(TileFluidTank hatch) {
        return liveData(hatch);
    }

    /**
     * Nothing is cached: each read queries the hatch and its tank at that moment, and writes
     * through m_8050_ are dropped.
     */
    private static ContainerData liveData(final TileFluidTank hatch) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                FluidTank tank = hatch.getTank();
                switch (index) {
                    case DATA_AMOUNT:
                        // The gas amount is clamped to Integer.MAX_VALUE before the int cast, so a
                        // larger value reads as the maximum instead of wrapping.
                        return hatch.hasGas() ? (int) Math.min(Integer.MAX_VALUE, hatch.getGasAmount()) : tank.getFluidAmount();
                    case DATA_CAPACITY:
                        return tank.getCapacity();
                    case DATA_FLUID_ID:
                        // Gas and an empty tank both report FLUID_NONE, so only DATA_GAS tells
                        // them apart.
                        if (hatch.hasGas()) return FLUID_NONE;
                        Fluid fluid = tank.getFluid().getFluid();
                        // The fluid travels as its numeric registry id so that it fits in one int
                        // entry.
                        return fluid == Fluids.f_76191_ ? FLUID_NONE : BuiltInRegistries.f_257020_.m_7447_(fluid);
                    case DATA_INPUT:
                        return hatch.getIOType() == IOType.INPUT ? 1 : 0;
                    case DATA_GAS:
                        return hatch.hasGas() ? 1 : 0;
                    default:
                        return 0;
                }
            }

            @Override
            public void m_8050_(int index, int value) {
                // Read-only; values are always read from the hatch.
            }

            @Override
            public int m_6499_() {
                return DATA_SIZE;
            }
        };
    }

    public BlockPos getHatchPos() {
        return hatchPos;
    }

    public int getAmount() {
        return data.m_6413_(DATA_AMOUNT);
    }

    public int getCapacity() {
        return data.m_6413_(DATA_CAPACITY);
    }

    public boolean isInput() {
        return data.m_6413_(DATA_INPUT) != 0;
    }

    /** The held fluid, or the empty fluid if the tank holds gas or is empty. */
    public Fluid getFluid() {
        int rawId = data.m_6413_(DATA_FLUID_ID);
        if (rawId == FLUID_NONE) return Fluids.f_76191_;
        // Reverses the id lookup done in liveData; if the lookup yields null, the empty fluid is
        // returned instead.
        Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(rawId);
        return fluid == null ? Fluids.f_76191_ : fluid;
    }

    public boolean isGas() {
        return data.m_6413_(DATA_GAS) != 0;
    }

    /**
     * Amount over capacity, capped at 1; a capacity of 0 or less gives 0 instead of dividing by
     * zero. Example: 500 of 1000 gives 0.5, and 1500 of 1000 gives 1.
     */
    public float getFillFraction() {
        int capacity = getCapacity();
        if (capacity <= 0) return 0F;
        return Math.min(1F, (float) getAmount() / capacity);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack current = slot.m_7993_();
        // The copy keeps the stack as it was before the move, and that copy is what gets returned.
        ItemStack original = current.m_41777_();

        int hotbarStart = 27;
        int invEnd = 36;
        if (index < hotbarStart) {
            if (!this.m_38903_(current, hotbarStart, invEnd, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            if (!this.m_38903_(current, 0, hotbarStart, false)) {
                return ItemStack.f_41583_;
            }
        }

        // An emptied stack is replaced by the empty stack; otherwise the slot is only notified
        // that it changed.
        if (current.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        var level = player.m_9236_();
        if (!(level.m_7702_(this.hatchPos) instanceof TileFluidTank)) return false;
        return player.m_20275_(
                this.hatchPos.m_123341_() + 0.5,
                this.hatchPos.m_123342_() + 0.5,
                this.hatchPos.m_123343_() + 0.5) <= 64.0;
    }

}
