/*
 * Holds an AE2 pattern provider whose pushed pattern inputs land in caches the machine reads,
 * always paired with a shared two-slot item inventory and a fluid barrel. The work mode decides
 * which cache a pattern fills (handlerForPattern), whether a push is taken now (acceptsPattern,
 * busy) and which handlers the machine sees as isolation groups. Every content change funnels into
 * contentsChanged, which is silenced while loading and deferred inside begin/endHandlerSyncBatch,
 * so a bulk operation produces one save and client update. The whole state, including every cache
 * with amounts stored as AE keyed amounts, goes both to the save and to the client update tag.
 */
package garsavel.modularmachinery.common.tiles.me;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.MEStorage;
import appeng.helpers.patternprovider.PatternProviderLogicHost;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.MachineInputHandlerProvider;
import garsavel.modularmachinery.common.tiles.PatternIsolationProvider;
import garsavel.modularmachinery.common.tiles.base.BreakInventoryProvider;
import garsavel.modularmachinery.common.tiles.base.MEMachineComponent;
import garsavel.modularmachinery.common.util.InfItemFluidHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * An AE2 pattern provider whose push target is the machine itself: the inputs of each pushed
 * pattern land in a cache the machine consumes from, together with a two-slot item inventory and
 * a fluid barrel the player fills. In ISOLATION_INPUT mode each of the 36 pattern slots has a
 * cache of its own, exposed as its own isolation group; in BLOCKING mode no new pattern is taken
 * while the cache holds anything.
 */
public class TileMEPatternProvider extends MEMachineComponent
        implements PatternProviderLogicHost, PatternIsolationProvider, MachineInputHandlerProvider, BreakInventoryProvider {
    public static final int PATTERN_SLOTS = 36;
    public static final int SUB_ITEM_SLOTS = 2;
    public static final int SUB_FLUID_CAPACITY = 16_000;

    /**
     * The shared cache; the pattern logic is built on it, and it is the only cache the outward
     * capabilities and the BLOCKING check see.
     */
    private final InfItemFluidHandler cache = newCache();
    /**
     * Index i belongs to pattern slot i; handlerForPattern, getGuiCacheHandlers, the save and the
     * load all depend on that order.
     */
    private final List<InfItemFluidHandler> isolatedCaches = new ArrayList<>();
    private final ItemStackHandler subItemHandler = new ItemStackHandler(SUB_ITEM_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            contentsChanged();
        }
    };
    private final FluidTank subFluidHandler = new FluidTank(SUB_FLUID_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            contentsChanged();
        }
    };
    private final MachinePatternProviderLogic logic;
    private final CombinedItems machineItems;
    private final CombinedFluids machineFluids;
    /**
     * Not final because reviveCaps must replace these after invalidateCaps, as an invalidated
     * LazyOptional stays invalid.
     */
    private LazyOptional<IItemHandler> itemCapability;
    private LazyOptional<IFluidHandler> fluidCapability;
    /**
     * Each entry pairs one isolated cache with the same subItemHandler, so the player-filled slots
     * are visible in every isolation group at once.
     */
    private final List<IItemHandler> isolatedItems = new ArrayList<>();
    private final List<IFluidHandler> isolatedFluids = new ArrayList<>();
    private WorkModeSetting workMode = WorkModeSetting.DEFAULT;
    /**
     * Nesting depth of open sync batches; contentsChanged only records syncPending while it is
     * above zero.
     */
    private int syncBatch;
    private boolean syncPending;
    /**
     * True only during the load, so deserializing caches and tanks does not mark the block changed
     * or send updates.
     */
    private boolean loading;

    public TileMEPatternProvider(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // One cache and one pair of combined handlers per pattern slot, all created before the
        // logic so the indexes match the pattern inventory.
        for (int i = 0; i < PATTERN_SLOTS; i++) {
            InfItemFluidHandler isolated = newCache();
            isolatedCaches.add(isolated);
            isolatedItems.add(new CombinedItems(isolated, subItemHandler));
            isolatedFluids.add(new CombinedFluids(isolated, subFluidHandler));
        }
        machineItems = new CombinedItems(cache, subItemHandler);
        machineFluids = new CombinedFluids(cache, subFluidHandler);
        itemCapability = LazyOptional.of(() -> machineItems);
        fluidCapability = LazyOptional.of(() -> machineFluids);
        // The logic is given only the shared cache; routing to an isolated cache goes through
        // handlerForPattern on this host.
        logic = new MachinePatternProviderLogic(getMainNode(), this, PATTERN_SLOTS, cache);
    }

    private InfItemFluidHandler newCache() {
        return new InfItemFluidHandler() {
            @Override
            protected void onContentsChanged() {
                // Every cache, shared or isolated, reports its changes here so they share the same
                // batching and load suppression.
                contentsChanged();
            }
        };
    }

    /** Saves, and sends the new contents to clients once the current sync batch ends. */
    private void contentsChanged() {
        if (loading) return;
        if (syncBatch > 0) {
            syncPending = true;
            return;
        }
        m_6596_();
        // Flag 2 sends the block update to clients; on the client side, or with no level yet, only
        // the change mark is set.
        if (f_58857_ != null && !f_58857_.m_5776_()) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    @Override
    public IOType getIOType() {
        return IOType.INPUT;
    }

    @Override
    public MachinePatternProviderLogic getLogic() {
        return logic;
    }

    @Override
    public BlockEntity getBlockEntity() {
        return this;
    }

    @Override
    public void saveChanges() {
        // Called by the pattern logic, so its changes also respect the load suppression and any
        // open sync batch.
        contentsChanged();
    }

    public ItemStackHandler getSubItemHandler() {
        return subItemHandler;
    }

    public FluidTank getSubFluidHandler() {
        return subFluidHandler;
    }

    /** The shared cache first, then the 36 isolated ones. */
    public Iterable<InfItemFluidHandler> getGuiCacheHandlers() {
        // A fresh list on each call: index 0 is the shared cache, index i + 1 is pattern slot i.
        List<InfItemFluidHandler> all = new ArrayList<>(isolatedCaches.size() + 1);
        all.add(cache);
        all.addAll(isolatedCaches);
        return all;
    }

    public WorkModeSetting getWorkMode() {
        return workMode;
    }

    /** Cached inputs stay where they are; a mode that no longer shows them can still return them to the network. */
    public void setWorkMode(WorkModeSetting workMode) {
        if (workMode == null || workMode == this.workMode) return;
        this.workMode = workMode;
        contentsChanged();
    }

    /** Sends every cached item and fluid the network accepts back into it. */
    public void returnToNetwork() {
        MEStorage storage = MEItemBus.networkStorage(getMainNode());
        if (storage == null) return;
        IActionSource source = IActionSource.ofMachine(this);
        // The batch makes the many extractions and drains below end in one save and sync; the
        // finally block closes it even if an insert throws.
        beginHandlerSyncBatch();
        try {
            for (InfItemFluidHandler handler : getGuiCacheHandlers()) {
                // Walking from the last slot down means that if the handler drops an emptied entry
                // and shifts later ones, no unvisited entry is skipped.
                for (int slot = handler.getSlots() - 1; slot >= 0; slot--) {
                    ItemStack stack = handler.getStackInSlot(slot);
                    if (stack.m_41619_()) continue;
                    long accepted = storage.insert(AEItemKey.of(stack), stack.m_41613_(), Actionable.MODULATE, source);
                    // The extracted count is capped by the stack size, so an insert reporting more
                    // than was offered cannot over-extract; a partial accept leaves the rest
                    // cached.
                    if (accepted > 0) handler.extractItem(slot, (int) Math.min(accepted, stack.m_41613_()), false);
                }
                for (int tank = handler.getTanks() - 1; tank >= 0; tank--) {
                    FluidStack fluid = handler.getFluidInTank(tank);
                    if (fluid.isEmpty()) continue;
                    long accepted = storage.insert(AEFluidKey.of(fluid), fluid.getAmount(), Actionable.MODULATE, source);
                    if (accepted > 0) handler.drain(new FluidStack(fluid, (int) Math.min(accepted, fluid.getAmount())), IFluidHandler.FluidAction.EXECUTE);
                }
            }
        } finally {
            endHandlerSyncBatch();
        }
    }

    /** The cache a pattern's inputs go to: the shared one, or in isolation mode its slot's own; null for a pattern not held here. */
    @Nullable
    public InfItemFluidHandler handlerForPattern(IPatternDetails details) {
        // Outside isolation mode every pattern shares one cache, even one not found in the pattern
        // inventory.
        if (workMode != WorkModeSetting.ISOLATION_INPUT) return cache;
        int slot = patternSlot(details);
        // In isolation mode a pattern held in no slot yields null, which acceptsPattern turns into
        // a refusal.
        return slot < 0 ? null : isolatedCaches.get(slot);
    }

    private int patternSlot(IPatternDetails details) {
        InternalInventory patterns = logic.getPatternInv();
        for (int i = 0; i < patterns.size(); i++) {
            // Every slot is decoded anew on each call; an empty or undecodable slot does not
            // match, and if two slots hold equal patterns the lower slot wins.
            if (details.equals(PatternDetailsHelper.decodePattern(patterns.getStackInSlot(i), f_58857_))) return i;
        }
        return -1;
    }

    /** Whether the pattern can be pushed now; ignoreBusy skips the blocking check. */
    public boolean acceptsPattern(boolean ignoreBusy, IPatternDetails details) {
        return (ignoreBusy || !busy()) && handlerForPattern(details) != null;
    }

    /** In BLOCKING mode, until the machine has used up every cached input. */
    public boolean busy() {
        // Only the shared cache counts: the player-filled slots and barrel never block, and in
        // BLOCKING mode pushes go to the shared cache anyway.
        return workMode == WorkModeSetting.BLOCKING
                && (!cache.getItemStackList().isEmpty() || !cache.getFluidStackList().isEmpty());
    }

    public void beginHandlerSyncBatch() {
        syncBatch++;
    }

    public void endHandlerSyncBatch() {
        // Nested batches only count down; the sync waits for the outermost end. Example: begin,
        // begin, two changes, end (depth 1, nothing sent), end (depth 0, one update).
        if (--syncBatch > 0) return;
        // Clamps the depth back to zero if end is called more often than begin, so a later begin
        // starts a fresh batch.
        syncBatch = 0;
        if (syncPending) {
            syncPending = false;
            contentsChanged();
        }
    }

    public void onPatternPushed(IPatternDetails details) {
        contentsChanged();
    }

    @Override
    public IItemHandlerModifiable machineItemHandler() {
        return machineItems;
    }

    @Override
    public IFluidHandler machineFluidHandler() {
        return machineFluids;
    }

    @Override
    public List<? extends IItemHandler> getIsolatedItemHandlers() {
        // Outside isolation mode the machine sees no groups at all; items left in isolated caches
        // stay unreachable to it until the mode returns or returnToNetwork sends them away.
        return workMode == WorkModeSetting.ISOLATION_INPUT ? isolatedItems : List.of();
    }

    @Override
    public List<? extends IFluidHandler> getIsolatedFluidHandlers() {
        return workMode == WorkModeSetting.ISOLATION_INPUT ? isolatedFluids : List.of();
    }

    /** Patterns, the item inventory and every cached item drop when the block breaks. */
    @Override
    public IItemHandler getBreakInventory() {
        // Order sets the combined slot numbering: the pattern slots first, then the two player
        // slots, the shared cache and the isolated caches in slot order. Only item handlers are
        // joined, so fluids are not part of it.
        List<IItemHandlerModifiable> parts = new ArrayList<>();
        parts.add(logic.getPatternInv().toItemHandler());
        parts.add(subItemHandler);
        parts.add(cache);
        parts.addAll(isolatedCaches);
        return new CombinedItems(parts.toArray(IItemHandlerModifiable[]::new));
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // The same handlers for every side; they join the shared cache and the player inventories,
        // never the isolated caches.
        if (capability == ForgeCapabilities.ITEM_HANDLER) return itemCapability.cast();
        if (capability == ForgeCapabilities.FLUID_HANDLER) return fluidCapability.cast();
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemCapability.invalidate();
        fluidCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // New optionals over the same combined handlers, since the previous ones were invalidated.
        itemCapability = LazyOptional.of(() -> machineItems);
        fluidCapability = LazyOptional.of(() -> machineFluids);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        logic.writeToNBT(tag);
        // The mode is stored by ordinal; the load maps an unknown or missing byte to DEFAULT
        // through fromOrdinal.
        tag.m_128344_("workMode", (byte) workMode.ordinal());
        tag.m_128365_("subItems", subItemHandler.serializeNBT());
        tag.m_128365_("subFluid", subFluidHandler.writeToNBT(new CompoundTag()));
        tag.m_128365_("cache", saveCache(cache));
        ListTag isolated = new ListTag();
        // Stored in slot order so the load can match entries to caches by index.
        for (InfItemFluidHandler handler : isolatedCaches) isolated.add(saveCache(handler));
        tag.m_128365_("isolated", isolated);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Set after the super call and cleared in finally, so a failing read cannot leave change
        // reporting switched off.
        loading = true;
        try {
            logic.readFromNBT(tag);
            workMode = WorkModeSetting.fromOrdinal(tag.m_128445_("workMode"));
            // A copy with its size forced to two, so a stored tag with another slot count cannot
            // resize the handler, and the caller's tag stays untouched.
            CompoundTag subItems = tag.m_128469_("subItems").m_6426_();
            subItems.m_128405_("Size", SUB_ITEM_SLOTS);
            subItemHandler.deserializeNBT(subItems);
            subFluidHandler.readFromNBT(tag.m_128469_("subFluid"));
            loadCache(cache, tag.m_128469_("cache"));
            ListTag isolated = tag.m_128437_("isolated", 10);
            // Reads by index up to the cache count; for a shorter stored list the missing entries
            // read as empty compounds, so those caches come back empty.
            for (int i = 0; i < isolatedCaches.size(); i++) loadCache(isolatedCaches.get(i), isolated.m_128728_(i));
        } finally {
            loading = false;
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // The client receives the complete save data, the patterns and every cache included.
        m_183515_(tag);
        return tag;
    }

    @Override
    @Nullable
    public Packet m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Items and fluids as keyed amounts, so counts beyond a byte survive. */
    private static CompoundTag saveCache(InfItemFluidHandler handler) {
        ListTag items = new ListTag();
        for (ItemStack stack : handler.getItemStackList()) {
            // Amounts go into GenericStack, which keeps a long count; stacks that give no key are
            // skipped.
            AEKey key = AEItemKey.of(stack);
            if (key != null) items.add(new GenericStack(key, stack.m_41613_()).writeTag());
        }
        ListTag fluids = new ListTag();
        for (FluidStack stack : handler.getFluidStackList()) {
            AEKey key = AEFluidKey.of(stack);
            if (key != null) fluids.add(new GenericStack(key, stack.getAmount()).writeTag());
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("items", items);
        tag.m_128365_("fluids", fluids);
        return tag;
    }

    private static void loadCache(InfItemFluidHandler handler, CompoundTag tag) {
        // Both lists are cleared first, so the cache ends up holding exactly what the tag holds
        // and nothing from before.
        handler.getItemStackList().clear();
        handler.getFluidStackList().clear();
        ListTag items = tag.m_128437_("items", 10);
        for (int i = 0; i < items.size(); i++) {
            GenericStack stack = GenericStack.readTag(items.m_128728_(i));
            if (stack != null && stack.what() instanceof AEItemKey item) {
                // Amounts are clamped to Integer.MAX_VALUE, since the stacks built here take an
                // int count.
                handler.appendItem(item.toStack((int) Math.min(Integer.MAX_VALUE, stack.amount())));
            }
        }
        ListTag fluids = tag.m_128437_("fluids", 10);
        for (int i = 0; i < fluids.size(); i++) {
            GenericStack stack = GenericStack.readTag(fluids.m_128728_(i));
            if (stack != null && stack.what() instanceof AEFluidKey fluid) {
                handler.fill(fluid.toStack((int) Math.min(Integer.MAX_VALUE, stack.amount())), IFluidHandler.FluidAction.EXECUTE);
            }
        }
    }

    /** Several item handlers as one, slots in order; slot counts are read anew on every call. */
    private static final class CombinedItems implements IItemHandlerModifiable {
        private final IItemHandlerModifiable[] parts;

        CombinedItems(IItemHandlerModifiable... parts) {
            this.parts = parts;
        }

        /** {part, slot in part}, or null past the end. */
        @Nullable
        private int[] locate(int slot) {
            // Walks the parts and subtracts each one's size. Example: a cache of 3 slots then the
            // 2 player slots; slot 4 skips the cache (4 - 3 = 1) and lands at {1, 1}; slot 5 is
            // past the end.
            if (slot < 0) return null;
            for (int p = 0; p < parts.length; p++) {
                int size = parts[p].getSlots();
                if (slot < size) return new int[] {p, slot};
                slot -= size;
            }
            return null;
        }

        @Override
        public int getSlots() {
            int slots = 0;
            for (IItemHandlerModifiable part : parts) slots += part.getSlots();
            return slots;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            int[] at = locate(slot);
            // Out-of-range slots read as empty; insertItem below hands the whole stack back,
            // extractItem gives nothing, the limit is 0 and no item is valid.
            return at == null ? ItemStack.f_41583_ : parts[at[0]].getStackInSlot(at[1]);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            int[] at = locate(slot);
            if (at != null) parts[at[0]].setStackInSlot(at[1], stack);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            int[] at = locate(slot);
            return at == null ? stack : parts[at[0]].insertItem(at[1], stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            int[] at = locate(slot);
            return at == null ? ItemStack.f_41583_ : parts[at[0]].extractItem(at[1], amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            int[] at = locate(slot);
            return at == null ? 0 : parts[at[0]].getSlotLimit(at[1]);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            int[] at = locate(slot);
            return at != null && parts[at[0]].isItemValid(at[1], stack);
        }
    }

    /** A cache and the barrel as one fluid handler; fills go to the barrel, drains take from the cache first. */
    private static final class CombinedFluids implements IFluidHandler {
        private final InfItemFluidHandler cache;
        private final FluidTank barrel;

        CombinedFluids(InfItemFluidHandler cache, FluidTank barrel) {
            this.cache = cache;
            this.barrel = barrel;
        }

        @Override
        public int getTanks() {
            // The barrel is always the last tank, after however many tanks the cache has at the
            // moment.
            return cache.getTanks() + 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return tank < cache.getTanks() ? cache.getFluidInTank(tank) : barrel.getFluid();
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank < cache.getTanks() ? cache.getTankCapacity(tank) : barrel.getCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return true;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // External fills go to the barrel only, so nothing added through this handler ever
            // enters a cache.
            return barrel.fill(resource, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource == null || resource.isEmpty()) return FluidStack.EMPTY;
            FluidStack drained = cache.drain(resource, action);
            // Whatever the cache could not supply is asked of the barrel. Example: asking for 1000
            // with 300 of that fluid cached leaves 700 to drain from the barrel.
            int rest = resource.getAmount() - drained.getAmount();
            if (rest <= 0) return drained;
            FluidStack more = barrel.drain(new FluidStack(resource, rest), action);
            // The combined result is built from the requested stack, so it carries the request's
            // fluid and data with the summed amount.
            return more.isEmpty() ? drained : new FluidStack(resource, drained.getAmount() + more.getAmount());
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            FluidStack first = cache.getFluidInTank(0);
            // Chooses the fluid to drain as the cache's first tank if it holds something, else the
            // barrel's fluid, then uses the drain above; with both empty it yields an empty stack.
            return drain(new FluidStack(first.isEmpty() ? barrel.getFluid() : first, maxDrain), action);
        }
    }
}
