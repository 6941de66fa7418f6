package garsavel.modularmachinery.common.crafting.requirement;

import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;
import garsavel.modularmachinery.common.util.SmartInterfaceType;

import net.minecraft.network.chat.Component;

/**
 * Smart-interface-number input gate: the process may only start while the number published
 * under the configured interface type lies within {@code [minValue, maxValue]}.
 *
 * <p>Reads the number from the first smart interface (of this requirement's selector) that
 * carries data for the configured interface type name. An interface type with no data surfaces
 * as {@link #canStart} returning {@code false}.
 */
public final class RequirementInterfaceNumInput extends SelectorRequirement implements Requirement {

    /**
     * Registry id under which this requirement type is reported by typeId().
     */
    public static final String TYPE_ID = "modularmachinery:interface_number_input";

    private final String interfaceType;
    private final float minValue;
    private final float maxValue;

    /**
     * No check that minValue <= maxValue. If min is greater than max, no value can pass canStart.
     */
    public RequirementInterfaceNumInput(String interfaceType, float minValue, float maxValue) {
        this.interfaceType = interfaceType;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /** Convenience: single-value (min == max). */
    public RequirementInterfaceNumInput(String interfaceType, float value) {
        // With min == max the gate becomes an exact float equality on the live value.
        this(interfaceType, value, value);
    }

    public String getInterfaceType() { return interfaceType; }
    public float getMinValue() { return minValue; }
    public float getMaxValue() { return maxValue; }

    /** The {@link SmartInterfaceType} this requirement gates on, resolved off a machine. */
    @org.jetbrains.annotations.Nullable
    public SmartInterfaceType resolveType(@org.jetbrains.annotations.Nullable DynamicMachine machine) {
        // A null machine yields null. describeFailure then falls back to the generic message.
        return machine == null ? null : machine.getSmartInterfaceType(interfaceType);
    }

    @Override
    public IOType getIOType() {
        return IOType.INPUT;
    }

    @Override
    public boolean canStart(MachineContext context) {
        TileSmartInterface.Data data = findData(context);
        if (data == null) {
            return false;
        }
        // The live number is cast to float, so it is compared at the same precision as the bounds.
        float liveValue = (float) data.getNumber();
        // Both bounds are inclusive. For example, with 2..5 the values 2 and 5 both pass.
        return liveValue >= minValue && liveValue <= maxValue;
    }

    @Override
    @org.jetbrains.annotations.Nullable
    public String describeFailure(MachineContext context) {
        TileSmartInterface.Data data = findData(context);
        if (data == null) {
            // Missing data means no interface of this selector publishes the type. That is
            // reported apart from an out-of-range value.
            return Component.m_237115_("component.missing.modularmachinery.interface.number").getString()
                + " (interface type '" + interfaceType + "' is not published by this machine)";
        }
        float liveValue = (float) data.getNumber();
        if (liveValue >= minValue && liveValue <= maxValue) {
            return null;
        }
        // Out-of-range: use the type's own "not equal" message, falling back to the generic
        // failure line when the type has none.
        SmartInterfaceType type = resolveType(context.getMachine());
        String typeLine = type == null ? "" : type.getNotEqualMessage();
        String head = typeLine.isEmpty()
            ? Component.m_237115_("craftcheck.failure.interface.number.notequal").getString()
            : typeLine;
        return head + " (interface '" + interfaceType + "' = " + liveValue
                + ", expected " + minValue + ".." + maxValue + ")";
    }

    private TileSmartInterface.Data findData(MachineContext context) {
        // Interfaces are scanned in the order the selector yields them, and the first one with
        // data wins. Later interfaces carrying the same type are never read.
        for (TileSmartInterface iface : context.forSelector(getSelectorTag()).smartInterfaces()) {
            TileSmartInterface.Data data = iface.provideComponent().getMachineData(interfaceType);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    @Override
    public String describe() {
        return "interface '" + interfaceType + "' in [" + minValue + ", " + maxValue + "] (" + getIOType() + ")";
    }

    @Override
    public String typeId() {
        return TYPE_ID;
    }
}
