/*
 * Block entity for an upgrade bus. It holds an item inventory whose slot count follows the tier
 * read from its block state, and it scans those slots through RegistryMachineUpgrade. Static
 * upgrades are merged by type name and dynamic ones are grouped by slot. Per-type custom NBT lives
 * in a map that outlasts rebuilds and saves. Rebuilds run eagerly on inventory edits, or lazily on
 * the next read when an edit deferred them or the server definitions were reloaded. The inventory
 * is exposed through the Forge item-handler capability, which is resized to the live tier before
 * it is handed out.
 */
package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.common.block.BlockUpgradeBus;
import garsavel.modularmachinery.common.block.prop.UpgradeBusData;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.base.BreakInventoryProvider;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;
import garsavel.modularmachinery.common.upgrade.DynamicMachineUpgrade;
import garsavel.modularmachinery.common.upgrade.MachineUpgrade;
import garsavel.modularmachinery.common.upgrade.RegistryMachineUpgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TileUpgradeBus extends TileMachineComponent implements BreakInventoryProvider {

    private int slots;
    /**
     * Replaced rather than resized when the live tier's slot count differs; holders learn of the
     * swap through the capability invalidation in getUpgradeInventory.
     */
    private ItemStackHandler upgradeInventory;
    /**
     * The lambda reads the field, but the optional itself is also swapped on resize and on
     * reviveCaps, so never cache this object across those calls.
     */
    private LazyOptional<IItemHandler> upgradeCap = LazyOptional.of(() -> this.upgradeInventory);
    /**
     * Keyed by type name in slot-scan order, so the first slot holding a type owns the merged
     * static entry.
     */
    private final Map<String, MachineUpgrade> foundUpgrades = new LinkedHashMap<>();
    /**
     * Keyed by slot index; one slot may yield several dynamic upgrades, and these are never merged
     * across slots.
     */
    private final Map<Integer, List<DynamicMachineUpgrade>> foundDynamicUpgrades = new LinkedHashMap<>();
    /**
     * Shared by static and dynamic upgrades under the same type name, so whichever writes last
     * wins; this map, not the live upgrades, is what reaches the saved tag.
     */
    private final Map<String, CompoundTag> customUpgradeData = new LinkedHashMap<>();
    /**
     * Bumped by every rebuild, even one without a handler, and by every setUpgradeStack call, so
     * callers can compare it to spot any change.
     */
    private int upgradeRevision;
    /**
     * Starts true so the first read of installed upgrades rebuilds.
     */
    private boolean upgradesDirty = true;
    /** The server definitions' revision at the last rebuild; a reload re-registers script upgrades, so it rebuilds. */
    private long definitionRevision;
    /**
     * While set, slot edits skip the rebuild, so a batch of edits costs one refresh at the end.
     */
    private boolean suppressUpgradeRefresh;

    public TileUpgradeBus(BlockPos pos, BlockState state) {
        super(RegistryBlockEntities.UPGRADE_BUS, pos, state);
        // Only the initial size; a later block-state change is picked up by getUpgradeInventory.
        this.slots = tierOf(state).getUpgradeSlots();
        this.upgradeInventory = newUpgradeInventory(this.slots);
    }

    private static UpgradeBusData tierOf(BlockState state) {
        // Any other block falls back to the NORMAL tier instead of failing on the missing
        // property.
        return state.m_60734_() instanceof BlockUpgradeBus
            ? state.m_61143_(BlockUpgradeBus.TYPE)
            : UpgradeBusData.NORMAL;
    }

    /**
     * This tile's own state, which follows a change of the block's state and is kept while the
     * block is being removed, so breaking a larger bus keeps all its slots for the drops.
     */
    private BlockState liveState() {
        return m_58900_();
    }

    private ItemStackHandler newUpgradeInventory(int size) {
        return new ItemStackHandler(size) {
            @Override
            protected void onContentsChanged(int slot) {
                // m_6596_ runs even while refreshes are suppressed; only the rebuild is skipped.
                TileUpgradeBus.this.m_6596_();
                if (TileUpgradeBus.this.suppressUpgradeRefresh) {
                    return;
                }
                TileUpgradeBus.this.refreshUpgrades();
            }
        };
    }

    /** Live upgrade-bus tier, read from the block state. */
    public UpgradeBusData getTier() {
        return tierOf(liveState());
    }

    /** Live upgrade-slot count, from the block state. */
    public int getSlots() {
        return getTier().getUpgradeSlots();
    }

    public IItemHandler getUpgradeInventory() {
        int expected = getSlots();
        // Example: a tier change from 4 to 2 slots copies slots 0 and 1 only, while growing from 2
        // to 4 copies both and leaves slots 2 and 3 empty.
        if (this.upgradeInventory == null || this.upgradeInventory.getSlots() != expected) {
            ItemStackHandler previous = this.upgradeInventory;
            this.slots = expected;
            this.upgradeInventory = newUpgradeInventory(expected);
            if (previous != null) {
                // Suppressed so the copy loop does not rebuild once per slot; a single refresh
                // follows the swap.
                this.suppressUpgradeRefresh = true;
                try {
                    for (int i = 0; i < Math.min(previous.getSlots(), expected); i++) {
                        this.upgradeInventory.setStackInSlot(i, previous.getStackInSlot(i));
                    }
                } finally {
                    this.suppressUpgradeRefresh = false;
                }
            }
            // Holders of the old handler are told it is gone and ask again for the new one.
            this.upgradeCap.invalidate();
            this.upgradeCap = LazyOptional.of(() -> this.upgradeInventory);
            m_6596_();
            refreshUpgrades();
        }
        return this.upgradeInventory;
    }

    public void setUpgradeStack(int slot, ItemStack stack) {
        IItemHandler handler = getUpgradeInventory();
        // The bound check uses the handler after any resize, and an out-of-range slot is ignored
        // silently.
        if (slot < 0 || slot >= handler.getSlots()) {
            return;
        }
        // A null stack is treated as clearing the slot.
        ItemStack updated = stack == null ? ItemStack.f_41583_ : stack;
        this.suppressUpgradeRefresh = true;
        try {
            this.upgradeInventory.setStackInSlot(slot, updated);
        } finally {
            this.suppressUpgradeRefresh = false;
        }
        // A cleared slot's dynamic upgrades are invalidated at once rather than waiting for the
        // deferred rebuild to drop them.
        if (updated.m_41619_()) {
            List<DynamicMachineUpgrade> removed = this.foundDynamicUpgrades.remove(slot);
            if (removed != null) {
                removed.forEach(DynamicMachineUpgrade::invalidate);
            }
        }
        // The refresh was suppressed above, so defer it to the next read.
        this.upgradesDirty = true;
        this.upgradeRevision++;
        m_6596_();
    }

    public void refreshUpgrades() {
        // Custom data is saved before clearing so the rebuild can reapply it.
        this.foundUpgrades.forEach((key, upgrade) -> this.customUpgradeData.put(key, upgrade.writeNBT()));
        this.foundDynamicUpgrades.values().forEach(list -> list.forEach(upgrade ->
            this.customUpgradeData.put(upgrade.getType().getName(), upgrade.writeNBT())));
        // Old dynamic instances are invalidated before being dropped; the scan below binds freshly
        // obtained ones.
        this.foundDynamicUpgrades.values().forEach(list -> list.forEach(DynamicMachineUpgrade::invalidate));
        this.foundUpgrades.clear();
        this.foundDynamicUpgrades.clear();

        IItemHandler handler = this.upgradeInventory;
        // Without a handler the caches stay empty and the dirty flag and definition revision are
        // left unchanged.
        if (handler == null) {
            this.upgradeRevision++;
            return;
        }
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            List<MachineUpgrade> upgrades = RegistryMachineUpgrade.upgradesFor(stack);
            for (MachineUpgrade upgrade : upgrades) {
                if (upgrade instanceof DynamicMachineUpgrade dynamic) {
                    // Each dynamic upgrade is bound to this bus, its slot and its stack, then gets
                    // the stored data for its type name; it keeps its own entry per slot.
                    dynamic.bindBus(this, slot, stack);
                    CompoundTag saved = this.customUpgradeData.get(dynamic.getType().getName());
                    if (saved != null) {
                        dynamic.setCustomData(saved);
                    }
                    this.foundDynamicUpgrades.computeIfAbsent(slot, ignored -> new ArrayList<>()).add(dynamic);
                    continue;
                }

                MachineUpgrade existing = this.foundUpgrades.get(upgrade.getType().getName());
                // A later static upgrade of an already-seen type adds its slot's item count to
                // the first one.
                if (existing != null) {
                    // Worked example: if a fresh upgrade reports a stack size of 1, a first slot
                    // of 3 items gives 1+2=3, and a later slot of 5 items adds 1+5-1=5, for a
                    // total of 8.
                    existing.incrementStackSize(upgrade.getStackSize() + stack.m_41613_() - 1);
                    continue;
                }

                CompoundTag saved = this.customUpgradeData.get(upgrade.getType().getName());
                if (saved != null) {
                    upgrade.setCustomData(saved);
                } else {
                    // A first sighting with no stored data records its current NBT so the type is
                    // written on the next save.
                    this.customUpgradeData.put(upgrade.getType().getName(), upgrade.writeNBT());
                }
                // Items beyond the first in this slot raise the instance's stack size.
                upgrade.incrementStackSize(stack.m_41613_() - 1);
                this.foundUpgrades.put(upgrade.getType().getName(), upgrade);
            }
        }
        this.upgradeRevision++;
        this.upgradesDirty = false;
        // Recording the definition revision lets getInstalledUpgrades detect a later reload.
        this.definitionRevision = MachineReloadListener.getServerDefinitionRevision();
    }

    public List<MachineUpgrade> getInstalledUpgrades() {
        // Rebuilds lazily when a change deferred the refresh, or after a definition reload.
        if (this.upgradeInventory != null && (this.upgradesDirty || this.definitionRevision != MachineReloadListener.getServerDefinitionRevision())) {
            refreshUpgrades();
        }
        // Static upgrades come first in first-seen order, then dynamic ones in slot order; the
        // returned list cannot be modified.
        List<MachineUpgrade> result = new ArrayList<>(this.foundUpgrades.values());
        this.foundDynamicUpgrades.values().forEach(result::addAll);
        return List.copyOf(result);
    }

    public MachineUpgrade getInstalledUpgrade(String typeName) {
        // Called only for its rebuild side effect; the list is discarded.
        getInstalledUpgrades();
        // A static upgrade wins over a dynamic one of the same name; otherwise the first dynamic
        // match in slot order is returned.
        MachineUpgrade staticUpgrade = this.foundUpgrades.get(typeName);
        if (staticUpgrade != null) {
            return staticUpgrade;
        }
        for (List<DynamicMachineUpgrade> upgrades : this.foundDynamicUpgrades.values()) {
            for (DynamicMachineUpgrade upgrade : upgrades) {
                if (upgrade.getType().getName().equals(typeName)) {
                    return upgrade;
                }
            }
        }
        return null;
    }

    public List<MachineUpgrade> getUpgradesFor(String machineName) {
        List<MachineUpgrade> out = new ArrayList<>();
        for (MachineUpgrade upgrade : getInstalledUpgrades()) {
            // Compatibility is decided by the upgrade's type, not by the bus.
            if (upgrade.getType().isCompatible(machineName)) {
                out.add(upgrade);
            }
        }
        return Collections.unmodifiableList(out);
    }

    public int getUpgradeRevision() {
        return this.upgradeRevision;
    }

    public String describeUpgrades() {
        List<MachineUpgrade> installed = getInstalledUpgrades();
        if (installed.isEmpty()) {
            // The empty message reports the live tier's slot count.
            return "no upgrades installed in " + getSlots() + " slot(s)";
        }
        StringBuilder text = new StringBuilder();
        for (MachineUpgrade upgrade : installed) {
            if (text.length() > 0) {
                text.append(", ");
            }
            // Entries read as name, 'x' and stack size; a type named A with stack size 3 gives
            // "Ax3".
            text.append(upgrade.getType().getName()).append('x').append(upgrade.getStackSize());
        }
        return text.toString();
    }

    public Map<String, List<String>> getUpgradeGuiDescriptions(String machineName) {
        Map<String, List<String>> descriptions = new LinkedHashMap<>();
        for (MachineUpgrade upgrade : getUpgradesFor(machineName)) {
            // Keyed by type name, so for a shared name a dynamic upgrade, which is listed later,
            // replaces the static entry.
            descriptions.put(upgrade.getType().getName(), List.copyOf(upgrade.getBusGUIDescriptions()));
        }
        return Collections.unmodifiableMap(descriptions);
    }

    /** Resolves the controller this bus is bound to, null if unbound or not present. */
    @Nullable
    public TileController getBoundController() {
        // Null without a level or without a stored controller position.
        if (this.f_58857_ == null || getControllerPos() == null) {
            return null;
        }
        // A position that holds anything other than a controller yields null.
        return this.f_58857_.m_7702_(getControllerPos()) instanceof TileController controller ? controller : null;
    }

    /** Machine name of the bound controller, null when unknown. */
    @Nullable
    public String getBoundMachineName() {
        TileController controller = getBoundController();
        return controller == null ? null : controller.getMachineName();
    }

    public CompoundTag getUpgradeCustomData(String typeName) {
        MachineUpgrade upgrade = getInstalledUpgrade(typeName);
        if (upgrade == null) {
            // An unknown type gets a fresh empty tag, which is not stored anywhere.
            return new CompoundTag();
        }
        return upgrade.getCustomData();
    }

    public void setUpgradeCustomData(String typeName, CompoundTag data) {
        if (typeName == null || typeName.isBlank()) {
            throw new IllegalArgumentException("upgrade type is blank");
        }
        // The map keeps a copy, so later edits to the caller's tag do not reach saved data, while
        // live upgrades receive the argument as passed.
        this.customUpgradeData.put(typeName, data == null ? new CompoundTag() : data.m_6426_());
        MachineUpgrade upgrade = this.foundUpgrades.get(typeName);
        if (upgrade != null) {
            upgrade.setCustomData(data);
        }
        this.foundDynamicUpgrades.values().forEach(upgrades -> upgrades.stream()
            .filter(dynamic -> dynamic.getType().getName().equals(typeName))
            .forEach(dynamic -> dynamic.setCustomData(data)));
        m_6596_();
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            // Resolving here applies any pending slot resize, which replaces the optional, before
            // the handler is exposed.
            getUpgradeInventory();
            // The cast is valid because this branch only runs for the item-handler capability.
            return this.upgradeCap.cast();
        }
        return super.getCapability(cap, side);
    }

    /** The upgrades drop when the block breaks, after the capability was invalidated. */
    @Override
    public IItemHandler getBreakInventory() {
        // Going through getUpgradeInventory makes the drops cover the live tier's slot count.
        return getUpgradeInventory();
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // The upgrade optional is separate from the superclass capabilities, so it must be
        // invalidated here too.
        this.upgradeCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A new optional is needed because the old one was invalidated and cannot be reused.
        this.upgradeCap = LazyOptional.of(() -> this.upgradeInventory);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loading discards cached upgrades and custom data, and the tag's contents replace them.
        this.foundUpgrades.clear();
        this.foundDynamicUpgrades.clear();
        this.upgradesDirty = true;
        this.customUpgradeData.clear();
        // 10 is the compound tag type id
        if (tag.m_128425_("upgradeCustomData", 10)) {
            CompoundTag data = tag.m_128469_("upgradeCustomData");
            for (String key : data.m_128431_()) {
                this.customUpgradeData.put(key, data.m_128469_(key).m_6426_());
            }
        }
        // Without an "upgrades" entry the handler keeps its contents and the rebuild waits for the
        // dirty flag.
        if (tag.m_128441_("upgrades")) {
            // Any mismatch between the loaded size and the live tier is reconciled by the next
            // getUpgradeInventory call, which compares slot counts.
            this.upgradeInventory.deserializeNBT(tag.m_128469_("upgrades"));
            // Rebuilt immediately so the custom data loaded above is applied to the new instances.
            refreshUpgrades();
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("upgrades", this.upgradeInventory.serializeNBT());
        // Live upgrade NBT is folded into the map first, so the save reflects changes made since
        // the last rebuild.
        this.foundUpgrades.forEach((key, upgrade) -> this.customUpgradeData.put(key, upgrade.writeNBT()));
        this.foundDynamicUpgrades.values().forEach(upgrades -> upgrades.forEach(upgrade ->
            this.customUpgradeData.put(upgrade.getType().getName(), upgrade.writeNBT())));
        CompoundTag customData = new CompoundTag();
        // Copies are written so the saved tag shares no objects with the live map.
        this.customUpgradeData.forEach((key, value) -> customData.m_128365_(key, value.m_6426_()));
        // The key is omitted when no type has data.
        if (!customData.m_128456_()) {
            tag.m_128365_("upgradeCustomData", customData);
        }
    }
}
