package garsavel.modularmachinery.common.upgrade;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.event.machine.MachineEvent;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;

import org.openzen.zencode.java.ZenCodeType;

/**
 * A machine upgrade taken from an item in an upgrade bus: a stack size, custom data and the
 * script handlers it runs for machine events. Equal by type, so equal upgrades merge.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.MachineUpgrade")
public abstract class MachineUpgrade {
    protected final UpgradeType type;
    protected int stackSize = 1;
    protected CompoundTag customData = new CompoundTag();
    protected final Map<Class<?>, List<BiConsumer<MachineEvent, MachineUpgrade>>> eventHandlers = new LinkedHashMap<>();

    protected MachineUpgrade(UpgradeType type) {
        this.type = type;
    }

    @ZenCodeType.Getter("type")
    public UpgradeType getType() {
        return type;
    }

    @ZenCodeType.Getter("stackSize")
    public int getStackSize() {
        return stackSize;
    }

    public void incrementStackSize(int amount) {
        stackSize += amount;
    }

    public void decrementStackSize(int amount) {
        stackSize -= amount;
    }

    /** A copy with the same stack size, custom data and handlers. */
    public abstract MachineUpgrade copy();

    /** Item tooltip lines. */
    public abstract List<String> getDescriptions();

    /** Lines shown in the upgrade bus screen. */
    public abstract List<String> getBusGUIDescriptions();

    @ZenCodeType.Getter("customData")
    public CompoundTag getCustomData() {
        return customData;
    }

    @ZenCodeType.Setter("customData")
    public void setCustomData(CompoundTag customData) {
        this.customData = customData == null ? new CompoundTag() : customData;
    }

    public CompoundTag writeNBT() {
        return customData.m_6426_();
    }

    public void readNBT(CompoundTag tag) {
        this.customData = tag == null ? new CompoundTag() : tag.m_6426_();
    }

    @SuppressWarnings("unchecked")
    public <E extends MachineEvent> void addEventHandler(Class<E> eventType, BiConsumer<E, MachineUpgrade> handler) {
        eventHandlers.computeIfAbsent(eventType, ignored -> new ArrayList<>())
                .add((BiConsumer<MachineEvent, MachineUpgrade>) (BiConsumer<?, MachineUpgrade>) handler);
    }

    /** The handlers registered for exactly this event class. */
    public List<BiConsumer<MachineEvent, MachineUpgrade>> eventHandlers(Class<?> eventType) {
        return eventHandlers.getOrDefault(eventType, List.of());
    }

    /** The factor this upgrade applies to recipe durations, stack size included. */
    public float durationMultiplier() {
        return 1F;
    }

    /** The recipe modifiers this upgrade applies, stack size included. */
    public List<RecipeModifier> requirementsModifiers() {
        return List.of();
    }

    protected <T extends MachineUpgrade> T copyStateInto(T copy) {
        copy.stackSize = stackSize;
        copy.customData = customData.m_6426_();
        eventHandlers.forEach((eventType, handlers) -> copy.eventHandlers.put(eventType, new ArrayList<>(handlers)));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MachineUpgrade upgrade && type.equals(upgrade.type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.getName() + "x" + stackSize;
    }
}
