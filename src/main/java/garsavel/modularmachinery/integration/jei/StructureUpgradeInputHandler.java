/*
 * Handles JEI key presses for the upgrade slot under the mouse. The slot is found through
 * StructurePreviewCategory.upgradeAt and its representative stack is taken from the definition. A
 * simulated input only reports that the key would be handled. A real input queues an action on the
 * client that shows recipes or uses, or adds a bookmark, for a single-item copy of that stack.
 */
package garsavel.modularmachinery.integration.jei;

import com.mojang.blaze3d.platform.InputConstants;

import garsavel.modularmachinery.client.preview.BlueprintPreviewDetails;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiKeyMappings;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/** Keyboard recipe, usage and bookmark lookups for upgrade slots. */
final class StructureUpgradeInputHandler implements IJeiInputHandler {
    private final StructurePreviewEntry entry;

    StructureUpgradeInputHandler(StructurePreviewEntry entry) {
        this.entry = entry;
    }

    @Override public ScreenRectangle getArea() { return new ScreenRectangle(0, 0, 180, 220); }

    @Override
    public boolean handleInput(double mouseX, double mouseY, IJeiUserInput input) {
        // Mouse buttons are left to other handlers; only keyboard input is handled here.
        if (input.getKey().m_84868_() == InputConstants.Type.MOUSE) return false;
        int slot = StructurePreviewCategory.upgradeAt(entry, mouseX, mouseY);
        IJeiRuntime runtime = JeiPluginModularMachinery.currentRuntime();
        // A negative slot means no upgrade slot is under the mouse.
        if (slot < 0 || runtime == null) return false;

        IJeiKeyMappings keys = runtime.getKeyMappings();
        boolean showRecipes = input.is(keys.getShowRecipe());
        boolean showUses = input.is(keys.getShowUses());
        boolean bookmark = input.is(keys.getBookmark());
        // When several mappings match, recipes win over uses and uses win over bookmarking.
        if (!showRecipes && !showUses && !bookmark) return false;

        ItemStack stack = BlueprintPreviewDetails.representative(entry.definition().upgrades().get(slot));
        if (stack.m_41619_()) return false;
        // A simulated input only needs the answer, so it stops before anything is queued.
        if (input.isSimulate()) return true;

        // The focus uses a single-item copy; the deferred action runs only if screen and runtime are unchanged.
        ItemStack snapshot = stack.m_255036_(1);
        Minecraft client = Minecraft.m_91087_();
        Screen screen = client.f_91080_;
        client.m_6937_(() -> {
            if (client.f_91080_ != screen || JeiPluginModularMachinery.currentRuntime() != runtime) return;
            IFocusFactory focuses = runtime.getJeiHelpers().getFocusFactory();
            if (showRecipes) {
                runtime.getRecipesGui().show(
                        focuses.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, snapshot));
            } else if (showUses) {
                // Uses cover both the input and the catalyst role.
                runtime.getRecipesGui().show(List.of(
                        focuses.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, snapshot),
                        focuses.createFocus(RecipeIngredientRole.CATALYST, VanillaTypes.ITEM_STACK, snapshot)
                ));
            } else {
                // A bookmark is added only when a typed ingredient can be created for the stack.
                runtime.getIngredientManager()
                        .createTypedIngredient(VanillaTypes.ITEM_STACK, snapshot)
                        .ifPresent(runtime.getBookmarkManager()::add);
            }
        });
        return true;
    }
}
