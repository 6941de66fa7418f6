package garsavel.modularmachinery.common.upgrade;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Identity and limits of an upgrade kind: its name, display name, stack cap and the machines it
 * works with. With compatible machines set only those accept it; incompatible machines never do.
 * Equal by name.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.UpgradeType")
public class UpgradeType {
    private final String name;
    private final String localizedName;
    private final int maxStackSize;
    private final Set<String> compatibleMachines = new LinkedHashSet<>();
    private final Set<String> incompatibleMachines = new LinkedHashSet<>();

    /** The script builder's tooltip addition is shown nowhere, so it is not kept. */
    public UpgradeType(String name, String localizedName, float tooltipAddition, int maxStackSize) {
        this.name = name;
        this.localizedName = localizedName;
        this.maxStackSize = maxStackSize;
    }

    public static UpgradeType of(String name, String localizedName, int maxStackSize) {
        return new UpgradeType(name, localizedName, 0F, maxStackSize);
    }

    @ZenCodeType.Getter("name")
    public String getName() {
        return name;
    }

    public Component getLocalizedName() {
        return Component.m_264568_("upgrade.modularmachinery." + name + ".name", localizedName);
    }

    @ZenCodeType.Getter("maxStackSize")
    public int getMaxStackSize() {
        return maxStackSize;
    }

    public void addCompatibleMachine(String machineName) {
        compatibleMachines.add(machineName);
    }

    public void addIncompatibleMachine(String machineName) {
        incompatibleMachines.add(machineName);
    }

    public boolean isCompatible(String machineName) {
        if (incompatibleMachines.contains(machineName)) return false;
        return compatibleMachines.isEmpty() || compatibleMachines.contains(machineName);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UpgradeType type && name.equals(type.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
