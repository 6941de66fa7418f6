/*
 * Script-facing functional interface that a CraftTweaker script implements to decide whether an
 * item stack counts as a match for a given controller.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.item.IItemStack;

import garsavel.modularmachinery.common.tiles.TileController;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.AdvancedItemCheckerCT")
@FunctionalInterface
public interface AdvancedItemCheckerCT {

    @ZenCodeType.Method
    boolean isMatch(TileController controller, IItemStack toBeChecked);
}
