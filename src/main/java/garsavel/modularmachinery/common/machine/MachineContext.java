package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.tiles.MachineInputHandlerProvider;
import garsavel.modularmachinery.common.tiles.PatternIsolationProvider;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;
import garsavel.modularmachinery.common.tiles.TileUpgradeBus;
import garsavel.modularmachinery.common.tiles.base.MachineComponentTile;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;
import garsavel.modularmachinery.common.upgrade.MachineUpgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Facade over a bound machine: machine, level, bound components, installed upgrades and
 * capability collection.
 */
public final class MachineContext {
    private final ServerLevel level;
    private final BlockPos controllerPos;
    private final Direction facing;
    private final MachinePattern pattern;
    private final MachineVariables variables;
    private final DynamicMachine machine;
    /** The unscoped root context; shared state lives on it. */
    private MachineContext root;
    /** Tag-scoped view: components at pattern cells carrying this tag (null = whole machine). */
    private String selectorTag;
    /** Cached world positions of the tag's cells (scoped views only). */
    private Set<BlockPos> selectedPositions;
    /** Cached scoped views, keyed by {@code isolationKey|tag}. */
    private final Map<String, MachineContext> selectorViews = new HashMap<>();
    /** Internal fluid-tank views shared by all scoped contexts of one machine. */
    private final Map<BlockPos, IFluidHandler> fluidInputViews = new HashMap<>();

    /** Active isolation group (root-only). */
    private String isolationGroupKey;
    /** Cached component list. */
    private List<BlockPos> componentPositions;

    /**
     * A null pattern falls back to the machine's declared pattern, so machine may be null only
     * when a pattern is given. A new context is its own root.
     */
    public MachineContext(ServerLevel level, BlockPos controllerPos, Direction facing,
                          DynamicMachine machine, MachineVariables variables, MachinePattern pattern) {
        this.level = level;
        this.controllerPos = controllerPos;
        this.facing = facing;
        this.pattern = pattern != null ? pattern : machine.getPattern();
        this.variables = variables;
        this.machine = machine;
        this.root = this;
    }

    /**
     * A context scoped to the pattern cells carrying {@code tag}, or the root context for a null or
     * empty tag. Views are cached per active isolation group and tag.
     */
    public MachineContext forSelector(String tag) {
        if (tag == null || tag.isEmpty()) {
            return root;
        }
        // The isolation group is part of the key, so each group gets its own set of views. With no
        // group selected, the key starts with "<all>". For example, group "K:1" and tag "core"
        // give "K:1|core".
        String cacheKey = (root.isolationGroupKey == null ? "<all>" : root.isolationGroupKey) + "|" + tag;
        return root.selectorViews.computeIfAbsent(cacheKey, key -> {
            MachineContext view = new MachineContext(this.level, this.controllerPos, this.facing,
                    this.machine, this.variables, this.pattern);
            // Pointing at this.root rather than this means that forSelector called on a scoped
            // view still caches on the one root. The new view also reads isolation state from that
            // root.
            view.root = this.root;
            view.selectorTag = tag;
            return view;
        });
    }

    /** One isolated slot of an isolation provider, identified by its group position and slot index. */
    public record IsolationGroup(String key, BlockPos providerPos, int slot) {
    }

    /**
     * All isolation groups of the bound components, in discovery order. Providers without a
     * declared group position form their own group.
     */
    public List<IsolationGroup> isolationGroups() {
        Map<String, IsolationGroup> groups = new LinkedHashMap<>();
        for (BlockPos pos : getComponentPositions()) {
            BlockEntity be = level.m_7702_(pos);
            if (!(be instanceof PatternIsolationProvider iso)) {
                continue;
            }
            // A provider contributes as many slots as its longer handler list: 2 item handlers and
            // 3 fluid handlers give slots 0, 1 and 2.
            int size = Math.max(iso.getIsolatedItemHandlers().size(), iso.getIsolatedFluidHandlers().size());
            // Providers sharing a group position share keys. putIfAbsent keeps the first record,
            // so each position and slot pair appears once, in the order first seen.
            BlockPos groupPos = iso.getIsolationGroupPosition() != null ? iso.getIsolationGroupPosition() : pos;
            for (int slot = 0; slot < size; slot++) {
                String key = isolationGroupKey(groupPos, slot);
                groups.putIfAbsent(key, new IsolationGroup(key, groupPos, slot));
            }
        }
        return new ArrayList<>(groups.values());
    }

    /** A group's key from the group position and the slot index. */
    private static String isolationGroupKey(BlockPos providerPos, int slot) {
        // The capabilities prefix check relies on this exact "<value>:<slot>" format.
        return providerPos.m_121878_() + ":" + slot;
    }

    /**
     * Restricts isolated handlers collected by {@link #capabilities} to the given group;
     * {@code null} collects all of them.
     */
    public void selectIsolationGroup(String key) {
        // The selection is stored on the root, so every scoped view sees it. Later forSelector
        // calls return views cached under the new key.
        root.isolationGroupKey = key;
    }

    /** The active isolation-group key ({@code null} = unisolated collection). */
    public String selectedIsolationGroupKey() {
        return root.isolationGroupKey;
    }

    public DynamicMachine getMachine() {
        return machine;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Direction getFacing() {
        return facing;
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    /**
     * World positions of all bound components. Scoped views keep only the root's positions that lie
     * on pattern cells carrying their tag.
     */
    public List<BlockPos> getComponentPositions() {
        // Scoped views filter the root's list, so they keep root order and only contain positions
        // the root bound. Tag cells without a component drop out.
        if (selectorTag != null) {
            // The tag's cell positions are computed once per view and never refreshed.
            if (selectedPositions == null) {
                selectedPositions = new HashSet<>();
                for (MachinePattern.Part part : pattern.getParts()) {
                    if (selectorTag.equals(part.selectorTag())) {
                        selectedPositions.add(StructureMatcher.toWorldOffset(
                                controllerPos, facing, part.x(), part.y(), part.z()));
                    }
                }
            }
            // This returns a new unmodifiable list on each call.
            return root.getComponentPositions().stream().filter(selectedPositions::contains).toList();
        }
        // The root's list is resolved on first use and kept until overrideComponentPositions
        // replaces it.
        if (componentPositions == null) {
            componentPositions = resolveComponents();
        }
        return componentPositions;
    }

    private List<BlockPos> resolveComponents() {
        List<BlockPos> found = new ArrayList<>();
        for (MachinePattern.Part part : pattern.getParts()) {
            BlockPos worldPos = StructureMatcher.toWorldOffset(controllerPos, facing, part.x(), part.y(), part.z());
            // Positions rejected by m_46749_ are skipped before their block entity is read.
            if (!level.m_46749_(worldPos)) {
                continue;
            }
            BlockEntity be = level.m_7702_(worldPos);
            if (be instanceof MachineComponentTile) {
                found.add(worldPos);
            }
        }
        return found;
    }

    /** The bound {@link TileUpgradeBus}es (scan order). */
    public List<TileUpgradeBus> upgradeBuses() {
        List<TileUpgradeBus> found = new ArrayList<>();
        for (BlockPos pos : getComponentPositions()) {
            if (level.m_7702_(pos) instanceof TileUpgradeBus bus) {
                found.add(bus);
            }
        }
        return found;
    }

    /** All upgrades on the bound upgrade buses that apply to this machine. */
    public List<MachineUpgrade> installedUpgrades() {
        List<MachineUpgrade> found = new ArrayList<>();
        // A null machine passes a null name to every bus.
        String machineName = machine == null ? null : machine.getRegistryName();
        for (TileUpgradeBus bus : upgradeBuses()) {
            found.addAll(bus.getUpgradesFor(machineName));
        }
        return found;
    }

    /** The bound {@link TileEnergyHatch}es (scan order). */
    public List<TileEnergyHatch> internalEnergyHatches() {
        List<TileEnergyHatch> found = new ArrayList<>();
        for (BlockPos pos : getComponentPositions()) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof TileEnergyHatch hatch) {
                found.add(hatch);
            }
        }
        return found;
    }

    /** Bound smart interfaces in discovery order. */
    public List<TileSmartInterface> smartInterfaces() {
        List<TileSmartInterface> found = new ArrayList<>();
        for (BlockPos pos : getComponentPositions()) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof TileSmartInterface iface) {
                found.add(iface);
            }
        }
        return found;
    }

    /** The bound fluid tanks (scan order). */
    public List<TileFluidTank> internalFluidTanks() {
        List<TileFluidTank> found = new ArrayList<>();
        for (BlockPos pos : getComponentPositions()) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof TileFluidTank tank) {
                found.add(tank);
            }
        }
        return found;
    }

    /** Fluid handlers of input components; fluid tanks are exposed through their internal view. */
    public List<IFluidHandler> internalFluidInputs() {
        return capabilities(ForgeCapabilities.FLUID_HANDLER, ComponentKind.INPUT, true);
    }

    /** Fluid handlers of output components; fluid tanks are exposed through their internal view. */
    public List<IFluidHandler> internalFluidOutputs() {
        return capabilities(ForgeCapabilities.FLUID_HANDLER, ComponentKind.OUTPUT, true);
    }

    public IFluidHandler internalFluidView(BlockPos pos, TileFluidTank tank) {
        // Cache is owned by the root context so all scoped contexts share ONE view per tank.
        return root.fluidInputViews.computeIfAbsent(pos, ignored -> new IFluidHandler() {
            @Override
            public int getTanks() {
                return tank.getTank().getTanks();
            }

            @Override
            public FluidStack getFluidInTank(int index) {
                return tank.getTank().getFluidInTank(index);
            }

            @Override
            public int getTankCapacity(int index) {
                return tank.getTank().getTankCapacity(index);
            }

            @Override
            public boolean isFluidValid(int index, FluidStack stack) {
                // Only tank index 0 accepts fluid, and never an empty stack.
                return index == 0 && !stack.isEmpty();
            }

            @Override
            public int fill(FluidStack stack, FluidAction action) {
                // The machine may fill only tanks configured as OUTPUT. Any other tank reports 0
                // filled.
                return tank.getIOType() == IOType.OUTPUT ? tank.produceInternal(stack, action) : 0;
            }

            @Override
            public FluidStack drain(FluidStack stack, FluidAction action) {
                // Draining goes through consumeInternal for every IO type.
                return tank.consumeInternal(stack, action);
            }

            @Override
            public FluidStack drain(int amount, FluidAction action) {
                // The request is the fluid the tank holds now, sized to amount.
                FluidStack request = new FluidStack(tank.getTank().getFluid(), amount);
                return tank.consumeInternal(request, action);
            }
        });
    }

    /** Replace the position list directly. */
    public void overrideComponentPositions(List<BlockPos> positions) {
        // The list is copied, so later changes to the caller's list do not reach this context.
        componentPositions = new ArrayList<>(positions);
    }

    /**
     * Collect capability handlers of the given kind across bound components, in component order,
     * with each handler object listed once.
     */
    public <T> List<T> capabilities(Capability<T> capability, ComponentKind filter) {
        return capabilities(capability, filter, false);
    }

    private <T> List<T> capabilities(Capability<T> capability, ComponentKind filter, boolean internalFluidInput) {
        List<T> handlers = new ArrayList<>();
        for (BlockPos pos : getComponentPositions()) {
            BlockEntity be = level.m_7702_(pos);
            // An upgrade bus holds upgrades, never a recipe's inputs or outputs.
            if (!(be instanceof MachineComponentTile component) || be instanceof TileUpgradeBus || !filter.accepts(component)) {
                continue;
            }
            // Fluid tanks are exposed through their internal view.
            if (internalFluidInput && be instanceof TileFluidTank tank) {
                // Only the fluid-handler callers set this flag, so the cast matches T there.
                @SuppressWarnings("unchecked")
                T typed = (T) internalFluidView(pos, tank);
                handlers.add(typed);
                continue;
            }
            // Isolation providers expose one handler per slot; with a group selected only that
            // group's slot is collected.
            if (be instanceof PatternIsolationProvider iso) {
                BlockPos groupPos = iso.getIsolationGroupPosition() != null
                        ? iso.getIsolationGroupPosition() : pos;
                if (capability == ForgeCapabilities.ITEM_HANDLER) {
                    List<? extends IItemHandler> shards = iso.getIsolatedItemHandlers();
                    for (int i = 0; i < shards.size(); i++) {
                        // With no group selected, every slot is collected. Otherwise only the slot
                        // whose key equals the selection is collected.
                        if (root.isolationGroupKey == null
                                || isolationGroupKey(groupPos, i).equals(root.isolationGroupKey)) {
                            @SuppressWarnings("unchecked")
                            T t = (T) shards.get(i);
                            handlers.add(t);
                        }
                    }
                    // The provider is finished once it has item slots, or when the selected group
                    // lies at its group position. The ':' closes the prefix, so a key starting
                    // '123:' never matches the prefix '12:'. Only a provider with no item slots
                    // and outside the selection falls through to the handlers below.
                    if (!shards.isEmpty()
                            || root.isolationGroupKey != null && root.isolationGroupKey.startsWith(groupPos.m_121878_() + ":")) {
                        continue;
                    }
                }
                if (capability == ForgeCapabilities.FLUID_HANDLER) {
                    List<? extends IFluidHandler> shards = iso.getIsolatedFluidHandlers();
                    for (int i = 0; i < shards.size(); i++) {
                        if (root.isolationGroupKey == null
                                || isolationGroupKey(groupPos, i).equals(root.isolationGroupKey)) {
                            @SuppressWarnings("unchecked")
                            T t = (T) shards.get(i);
                            handlers.add(t);
                        }
                    }
                    // Same rule for fluid slots. A selected group of this provider yields nothing
                    // rather than the native capability.
                    if (!shards.isEmpty()
                            || root.isolationGroupKey != null && root.isolationGroupKey.startsWith(groupPos.m_121878_() + ":")) {
                        continue;
                    }
                }
            }
            // A machine-side handler replaces the component's native capability for that type.
            if (be instanceof MachineInputHandlerProvider inputProvider) {
                if (capability == ForgeCapabilities.ITEM_HANDLER) {
                    @SuppressWarnings("unchecked")
                    T t = (T) inputProvider.machineItemHandler();
                    if (t != null) handlers.add(t);
                    // The native capability is skipped even when the machine-side handler is null.
                    continue;
                }
                if (capability == ForgeCapabilities.FLUID_HANDLER) {
                    @SuppressWarnings("unchecked")
                    T t = (T) inputProvider.machineFluidHandler();
                    if (t != null) handlers.add(t);
                    continue;
                }
            }
            // An absent capability yields null and the component adds nothing.
            LazyOptional<T> optional = be.getCapability(capability);
            T handler = optional.orElse(null);
            if (handler != null) {
                handlers.add(handler);
            }
        }
        // Several components may expose the same handler object; keep only its first occurrence.
        Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // Duplicates are judged by identity, not equals, so distinct handlers that compare equal
        // are both kept. Order of first occurrence is preserved.
        handlers.removeIf(handler -> !seen.add(handler));
        return handlers;
    }

    public enum ComponentKind {
        /** Input components; components without an IO type are accepted by every kind. */
        INPUT,
        OUTPUT,
        /** Every component, independent of IO type. */
        ANY;

        boolean accepts(MachineComponentTile component) {
            if (this == ANY) {
                return true;
            }
            IOType type = component.getIOType();
            // A component with no IO type matches INPUT and OUTPUT alike.
            if (type == null) {
                return true;
            }
            return (this == INPUT && type == IOType.INPUT) || (this == OUTPUT && type == IOType.OUTPUT);
        }
    }
}
