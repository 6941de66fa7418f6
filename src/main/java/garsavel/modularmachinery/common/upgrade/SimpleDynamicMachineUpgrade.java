/*
 * Builds an upgrade's tooltip and bus-screen lines by calling a script function with the upgrade
 * itself, so the lines can depend on its item data and stack size at the moment they are asked
 * for.
 */
package garsavel.modularmachinery.common.upgrade;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

import org.openzen.zencode.java.ZenCodeType;

/**
 * A dynamic upgrade whose description lines are computed from the bound stack's item data.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.SimpleDynamicMachineUpgrade")
public class SimpleDynamicMachineUpgrade extends DynamicMachineUpgrade {
    private Function<SimpleDynamicMachineUpgrade, String[]> descriptionHandler;

    public SimpleDynamicMachineUpgrade(UpgradeType type) {
        super(type);
    }

    public void setDescriptionHandler(Function<SimpleDynamicMachineUpgrade, String[]> handler) {
        this.descriptionHandler = handler;
    }

    @Override
    public List<String> getDescriptions() {
        List<String> out = new ArrayList<>();
        // Without a handler, or when it returns null, the list is empty.
        if (descriptionHandler != null) {
            String[] lines = descriptionHandler.apply(this);
            if (lines != null) out.addAll(List.of(lines));
        }
        return out;
    }

    @Override
    public List<String> getBusGUIDescriptions() {
        return getDescriptions();
    }

    @Override
    public SimpleDynamicMachineUpgrade copy(ItemStack owner) {
        SimpleDynamicMachineUpgrade copy = new SimpleDynamicMachineUpgrade(type);
        // The handler is shared, not rebuilt; copyDynamicInto then binds the new owner and copies
        // the item data and base state.
        copy.descriptionHandler = descriptionHandler;
        return copyDynamicInto(copy, owner);
    }
}
