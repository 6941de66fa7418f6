/*
 * Block entity for a nine-tank gas bus attached to an AE2 grid, exposed to Mekanism through a
 * gas-handler capability and to the machine through its GasTankAccess cells. The grid ticks it
 * through IGridTickable, and each tick transfer pushes gas into network storage and, on an input
 * bus, pulls each configured gas until its tank reaches capacity. Capacity grows with installed
 * capacity cards. The configured gases travel to and from memory cards via downloadSettings and
 * uploadSettings, and the same tags are reused when the block entity is saved and loaded.
 */
package garsavel.modularmachinery.integration.appmek;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.storage.MEStorage;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventories;
import appeng.core.definitions.AEItems;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.base.BreakInventoryProvider;
import garsavel.modularmachinery.common.tiles.base.GasTankAccess;
import garsavel.modularmachinery.common.tiles.base.GasTankProvider;
import garsavel.modularmachinery.common.tiles.base.MEMachineComponent;
import garsavel.modularmachinery.common.tiles.me.SettingsTransfer;
import garsavel.modularmachinery.integration.mekanism.MekanismGasBridge;

import java.util.List;
import java.util.function.Supplier;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.Action;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

public class MEGasBus extends MEMachineComponent implements IGridTickable, IUpgradeableObject, GasTankProvider, BreakInventoryProvider, SettingsTransfer {
    public static final int SLOTS = 9;
    public static final int DEFAULT_CAPACITY = 8000;

    private final boolean input;
    /**
     * Cells hold the actual gas; configured holds one-unit stacks that only mark which gas an
     * input tank should be filled with.
     */
    private final Cell[] cells = new Cell[SLOTS];
    private final GasStack[] configured = new GasStack[SLOTS];
    private final IUpgradeInventory upgrades;
    /**
     * Shared by all nine cells and the capability handler, so a change in installed cards resizes
     * every tank at once.
     */
    private int capacity = DEFAULT_CAPACITY;
    private final IGasHandler handler;
    private LazyOptional<IGasHandler> gasCapability;

    public MEGasBus(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state, boolean input) {
        super(type, pos, state);
        this.input = input;
        for (int i = 0; i < SLOTS; i++) {
            cells[i] = new Cell();
            configured[i] = GasStack.EMPTY;
        }
        // Five upgrade slots; any change recomputes capacity and marks the block entity changed so
        // the new size is saved.
        upgrades = UpgradeInventories.forMachine(m_58900_().m_60734_().m_5456_(), 5, () -> {
            updateCapacity();
            m_6596_();
        });
        // Each tank index maps to one cell, and the cell's own handler is called with tank 0. An
        // index outside 0..8 reads as empty with capacity 0 and returns the offered stack
        // unchanged on insert.
        handler = new IGasHandler() {
            @Override public int getTanks() { return SLOTS; }
            @Override public GasStack getChemicalInTank(int tank) { return valid(tank) ? cells[tank].stored.copy() : GasStack.EMPTY; }
            @Override public void setChemicalInTank(int tank, GasStack gas) { if (valid(tank)) cells[tank].setGasTag(gas.write(new CompoundTag())); }
            public long getTankCapacity(int tank) { return valid(tank) ? capacity : 0L; }
            @Override public boolean isValid(int tank, GasStack stack) { return valid(tank) && MekanismGasBridge.handler(cells[tank]).isValid(0, stack); }
            @Override public GasStack insertChemical(int tank, GasStack stack, Action action) { return valid(tank) ? MekanismGasBridge.handler(cells[tank]).insertChemical(0, stack, action) : stack.copy(); }
            @Override public GasStack extractChemical(int tank, long amount, Action action) { return valid(tank) ? MekanismGasBridge.handler(cells[tank]).extractChemical(0, amount, action) : GasStack.EMPTY; }
        };
        // Reviving capabilities builds a fresh LazyOptional over the same handler because an
        // invalidated one cannot be handed out again.
        gasCapability = LazyOptional.of(() -> handler);
        // Registering this service is what makes the grid call getTickingRequest and
        // tickingRequest below.
        getMainNode().addService(IGridTickable.class, this);
    }

    public boolean isInput() { return input; }
    @Override public IOType getIOType() { return input ? IOType.INPUT : IOType.OUTPUT; }
    @Override public ItemStack getVisualItemStack() { return new ItemStack(m_58900_().m_60734_()); }
    /**
     * The list holds the same Cell objects, so callers see and change the live tanks.
     */
    @Override public List<? extends GasTankAccess> gasTanks() { return List.of(cells); }
    public IUpgradeInventory getUpgrades() { return upgrades; }
    /**
     * Upgrade cards are the items dropped when the block breaks.
     */
    @Override public IItemHandler getBreakInventory() { return upgrades.toItemHandler(); }
    public int capacity() { return capacity; }
    public GasStack stored(int tank) { return valid(tank) ? cells[tank].stored.copy() : GasStack.EMPTY; }
    public GasStack configured(int tank) { return valid(tank) ? configured[tank].copy() : GasStack.EMPTY; }

    /**
     * Output buses and out-of-range tanks ignore configuration; a null or empty gas clears the
     * slot, and any other gas is stored as a one-unit marker of that type.
     */
    public void configure(int tank, GasStack gas) {
        if (!input || !valid(tank)) return;
        configured[tank] = gas == null || gas.isEmpty() ? GasStack.EMPTY : new GasStack(gas, 1L);
        m_6596_();
    }

    private static boolean valid(int tank) { return tank >= 0 && tank < SLOTS; }

    private void updateCapacity() {
        // The null check covers a call made before the upgrades field is assigned, treating it as
        // zero cards.
        final int cards = upgrades == null ? 0 : upgrades.getInstalledUpgrades(AEItems.CAPACITY_CARD);
        // Each card multiplies capacity by four: 2 cards give 8000 << 4 = 128000, and the cap of 5
        // cards gives 8000 << 10 = 8192000, well under Integer.MAX_VALUE.
        capacity = (int) Math.min(Integer.MAX_VALUE, (long) DEFAULT_CAPACITY << (Math.min(cards, 5) * 2));
    }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        return capability == Capabilities.GAS_HANDLER ? gasCapability.cast() : super.getCapability(capability, side);
    }

    @Override public void invalidateCaps() { super.invalidateCaps(); gasCapability.invalidate(); }
    @Override public void reviveCaps() { super.reviveCaps(); gasCapability = LazyOptional.of(() -> handler); }

    /**
     * The grid may tick this bus between every 5 and every 100 ticks, starting awake.
     */
    public TickingRequest getTickingRequest(IGridNode node) { return new TickingRequest(5, 100, false, true); }
    /**
     * Speeding up after any movement and slowing down after none keeps idle buses cheap.
     */
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) { return transfer() ? TickRateModulation.FASTER : TickRateModulation.SLOWER; }

    /** Returns the grid storage, or null when the node is inactive or has no grid. */
    protected MEStorage networkStorage() {
        if (!getMainNode().isActive()) return null;
        final IGrid grid = getMainNode().getGrid();
        return grid == null ? null : grid.getService(IStorageService.class).getInventory();
    }

    /**
     * Returns whether any gas moved this tick; without an active grid it returns false and touches
     * nothing.
     */
    public boolean transfer() {
        final MEStorage network = networkStorage();
        if (network == null) return false;
        boolean moved = false;
        final IActionSource source = IActionSource.ofMachine(this);
        for (int i = 0; i < SLOTS; i++) {
            GasStack held = cells[i].stored;
            final GasStack wanted = configured[i];
            // Only a configured input tank has a target level, the full capacity; for every other
            // tank the floor is 0, so all of its gas is pushed.
            final long requiredFloor = input && !wanted.isEmpty() ? capacity : 0L;
            // Pushes when the tank holds gas and it is an output bus, is unconfigured, holds the
            // wrong gas, or holds more than capacity (as after capacity cards are removed).
            if (!held.isEmpty() && (!input || wanted.isEmpty() || !held.isTypeEqual(wanted) || held.getAmount() > requiredFloor)) {
                // Example: input tank configured for gas A at capacity 8000 holding 9000 A pushes
                // 1000; holding 3000 of gas B it pushes all 3000.
                final long excess = input && !wanted.isEmpty() && held.isTypeEqual(wanted) ? held.getAmount() - requiredFloor : held.getAmount();
                final long accepted = bounded(network.insert(MekanismKey.of(held), excess, Actionable.MODULATE, source), excess);
                // The new stack keeps the held gas type and only lowers the amount by what the
                // network accepted.
                if (accepted > 0) { cells[i].set(new GasStack(held, held.getAmount() - accepted)); moved = true; }
                held = cells[i].stored;
                // If gas of another type, or any gas on an output or unconfigured tank, is still
                // left, the tank cannot be topped up this tick; a tank that emptied or still holds
                // the wanted gas falls through to the fill step.
                if (!held.isEmpty() && (!held.isTypeEqual(wanted) || !input || wanted.isEmpty())) continue;
            }
            if (input && !wanted.isEmpty() && (held.isEmpty() || held.isTypeEqual(wanted))) {
                // Example: capacity 8000 holding 2500 of the wanted gas requests 5500; a tank that
                // was just trimmed down to capacity requests 0 and is skipped.
                final long needed = Math.max(0L, requiredFloor - held.getAmount());
                if (needed > 0) {
                    final long drawn = bounded(network.extract(MekanismKey.of(wanted), needed, Actionable.MODULATE, source), needed);
                    // The wanted marker supplies only the gas type; the amount is what was held
                    // plus what the network released.
                    if (drawn > 0) { cells[i].set(new GasStack(wanted, held.getAmount() + drawn)); moved = true; }
                }
            }
        }
        return moved;
    }

    /**
     * Clamps a reported amount into 0..requested, so -5 becomes 0 and 1200 reported against 1000
     * requested becomes 1000, keeping tank arithmetic within what was asked for.
     */
    private static long bounded(final long moved, final long requested) {
        return Math.min(requested, Math.max(0L, moved));
    }

    @Override public CompoundTag downloadSettings() {
        final CompoundTag tag = new CompoundTag();
        final ListTag list = new ListTag();
        // All nine slots are written, empty ones included, so positions line up when the list is
        // read back.
        for (final GasStack gas : configured) list.add(gas.write(new CompoundTag()));
        tag.m_128365_("gasConfig", list);
        return tag;
    }

    @Override public void uploadSettings(CompoundTag tag) {
        // 9 = list tag, 10 = compound tag
        if (!input || tag == null || !tag.m_128425_("gasConfig", 9)) return;
        final ListTag list = tag.m_128437_("gasConfig", 10);
        // Missing trailing entries clear their slots, and every entry passes through configure so
        // it is reduced to a one-unit marker.
        for (int i = 0; i < SLOTS; i++) configure(i, i < list.size() ? GasStack.readFromNBT(list.m_128728_(i)) : GasStack.EMPTY);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        upgrades.writeToNBT(tag, "upgrades");
        // Merging puts the gasConfig list at the top level of this tag, where the load path's
        // uploadSettings call finds it.
        tag.m_128391_(downloadSettings());
        final ListTag list = new ListTag();
        for (final Cell cell : cells) list.add(cell.getGasTag());
        tag.m_128365_("gasTanks", list);
    }

    /**
     * Upgrades are read before updateCapacity so capacity matches the restored cards, and the tank
     * amounts are then restored as saved, even when they exceed that capacity.
     */
    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        upgrades.readFromNBT(tag, "upgrades");
        updateCapacity();
        uploadSettings(tag);
        final ListTag list = tag.m_128437_("gasTanks", 10);
        // Assigning the field directly skips set, so restoring the tanks does not mark the block
        // entity changed.
        for (int i = 0; i < SLOTS; i++) cells[i].stored = i < list.size() ? GasStack.readFromNBT(list.m_128728_(i)) : GasStack.EMPTY;
    }

    /**
     * Cell is one tank viewed through GasTankAccess; input cells accept gas only and output cells
     * give gas out only.
     */
    private final class Cell implements GasTankAccess {
        private GasStack stored = GasStack.EMPTY;
        /**
         * Empty stacks are normalised to GasStack.EMPTY, non-empty ones are copied so later
         * changes by the caller cannot reach the cell, and every change marks the block entity
         * changed.
         */
        private void set(final GasStack stack) { stored = stack.isEmpty() ? GasStack.EMPTY : stack.copy(); m_6596_(); }
        @Override public boolean hasGas() { return !stored.isEmpty(); }
        @Override public long getGasAmount() { return stored.getAmount(); }
        @Override public long getGasCapacity() { return capacity; }
        @Override public CompoundTag getGasTag() { return stored.write(new CompoundTag()); }
        @Override public void setGasTag(CompoundTag tag) { set(GasStack.readFromNBT(tag)); }
        @Override public void clearGas() { set(GasStack.EMPTY); }
        @Override public boolean canAcceptGas() { return input; }
        @Override public boolean canExtractGas() { return !input; }
    }
}
