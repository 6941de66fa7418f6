/*
 * Script-facing functional interface whose implementation takes a controller and an item stack and
 * returns the stack to use in its place.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.item.IItemStack;

import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.AdvancedItemModifierCT")
@FunctionalInterface
public interface AdvancedItemModifierCT {

    @ZenCodeType.Method
    IItemStack apply(TileController controller, IItemStack iStack);
}
