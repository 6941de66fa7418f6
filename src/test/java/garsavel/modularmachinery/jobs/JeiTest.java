/*
 * Builds machines, recipes and scripts, reloads, then reads JEI back in two ways: the `jei`
 * command's list of recipe lines per category, and single rendered pages through Game.jeiPage. The
 * helpers find a recipe's page index from its line in that list, or find a structure page by the
 * title it draws. Each test must run /reload after changing machines, recipes or scripts and
 * before reading JEI. Two tests then remove a file and reload again, to show that the categories
 * follow the change.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.util.List;

import org.junit.jupiter.api.Test;

/** JEI's machine-recipe and structure-preview categories, as the `jei` line and the recipe pages show them. */
class JeiTest {
    /**
     * These UIDs serve both as the header prefix in the `jei` output and as the category argument
     * of Game.jeiPage.
     */
    private static final String RECIPES = "modularmachinery:machine_recipe";
    private static final String STRUCTURES = "modularmachinery:structure_preview";

    /** The `jei` lines of the recipes of category UID, in their order. */
    private static List<String> recipes(String uid) {
        // The header line itself is skipped, and only the two-space-indented lines directly under
        // it are kept. The next unindented line, usually the next category, ends the list. An
        // absent UID gives an empty list.
        return Game.run("jei").lines().dropWhile(l -> !l.startsWith(uid + " ")).skip(1).takeWhile(l -> l.startsWith("  ")).toList();
    }

    /** The index of the first recipe of category UID whose `jei` line holds TEXT, or -1. */
    private static int indexOf(String uid, String text) {
        // The list keeps JEI's order, so the index found here is the page index that Game.jeiPage
        // expects.
        List<String> lines = recipes(uid);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) return i;
        }
        return -1;
    }

    /** The structure-preview page that draws machine NAME's title, or null. */
    private static String structurePage(String title) {
        // Pages are fetched one at a time, up to the number of lines listed under the structure
        // category.
        int count = recipes(STRUCTURES).size();
        for (int i = 0; i < count; i++) {
            String page = Game.jeiPage(STRUCTURES, i);
            // The newline after the title makes the match exact. Looking for TIJ_JEI3 will not
            // match a page titled TIJ_JEI30.
            if (page.contains("2,5: " + title + "\n")) return page;
        }
        return null;
    }

    @Test
    void machineRecipesShowInOneCategoryWithTheirRatesChancesAndLines() {
        // The energy output hatch and the smart interface give the generating recipe's energy
        // output and the script's smart-interface input parts to bind to.
        BusMachineSteps.machine("tij_jei", "1 0 0 modularmachinery:blockenergyoutputhatch", "-1 0 0 modularmachinery:blocksmartinterface");
        Game.recipe("tij_jei_gen", """
                {"machine": "tij_jei", "registryName": "tij_jei_gen", "recipeTime": 40, "requirements": [
                 {"type": "modularmachinery:item", "io-type": "input", "item": "minecraft:cod", "amount": 1},
                 {"type": "modularmachinery:energy", "io-type": "output", "energyPerTick": 25},
                 {"type": "modularmachinery:item", "io-type": "output", "item": "minecraft:charcoal", "amount": 2, "chance": 0.5}]}""");
        Game.script("tij_jei", """
                import mods.modularmachinery.RecipeBuilder;
                RecipeBuilder.newBuilder("tij_jei_script", "tij_jei", 10).addItemInput(<item:minecraft:ice> * 4)
                    .addSmartInterfaceDataInput("tij_heat", 2.0, 5.0).addItemOutput(<item:minecraft:apple> * 2)
                    .addRecipeTooltip("tij tooltip line").build();
                """);
        Game.run("/reload");

        // Both recipes are found by their line text, so the test does not depend on their order in
        // the category.
        int gen = indexOf(RECIPES, "INPUT[1 cod] OUTPUT[2 charcoal]");
        int script = indexOf(RECIPES, "INPUT[4 ice] OUTPUT[2 apple]");
        String genPage = Game.jeiPage(RECIPES, gen);
        String scriptPage = Game.jeiPage(RECIPES, script);

        // energyPerTick 25 is expected as "Out: 25 FE/t", chance 0.5 as "50% chance", and the
        // title as the machine name in upper case.
        assertTrue(genPage.contains(": TIJ_JEI\n") && genPage.contains(": Out: 25 FE/t\n"), genPage);
        assertTrue(genPage.contains("slot OUTPUT: x2 | 50% chance") && genPage.contains("catalysts: [1 blockcontroller]"), genPage);
        assertTrue(scriptPage.contains(": Smart interface tij_heat: 2.0 to 5.0\n") && scriptPage.contains(": tij tooltip line\n"), scriptPage);
    }

    @Test
    void theCategoryShowsTagInputsFollowsReloadsAndLeavesOutHiddenRecipes() {
        BusMachineSteps.machine("tij_jei2");
        Game.recipe("tij_jei2_file", """
                {"machine": "tij_jei2", "registryName": "tij_jei2_file", "recipeTime": 5, "requirements": [
                 {"type": "modularmachinery:item", "io-type": "input", "item": "minecraft:pufferfish", "amount": 3},
                 {"type": "modularmachinery:item", "io-type": "input", "item": "tag:forge:ingots/iron", "amount": 2},
                 {"type": "modularmachinery:item", "io-type": "output", "item": "minecraft:pink_dye", "amount": 1}]}""");
        Game.script("tij_jei2", """
                import mods.modularmachinery.RecipeBuilder;
                RecipeBuilder.newBuilder("tij_jei2_hidden", "tij_jei2", 5).addItemInput(<item:minecraft:birch_log> * 2)
                    .addItemOutput(<item:minecraft:apple>).setLoadJEI(false).build();
                """);
        String shown = Game.run("/reload", "jei");
        Game.remove("recipes", "tij_jei2_file");
        // The second reload runs after the JSON file is removed. The pufferfish recipe must be
        // gone from this second listing.
        String afterRemoval = Game.run("/reload", "jei");

        assertTrue(shown.contains("INPUT[3 pufferfish] INPUT[2 iron_ingot] OUTPUT[1 pink_dye]"), shown);
        // setLoadJEI(false) keeps the scripted birch-log recipe out of the category, although it
        // is built.
        assertFalse(shown.contains("INPUT[2 birch_log]"), shown);
        assertFalse(afterRemoval.contains("INPUT[3 pufferfish]"), afterRemoval);
    }

    @Test
    void eachLoadedMachineHasAStructurePreviewPage() {
        BusMachineSteps.machine("tij_jei3", "1 0 0 modularmachinery:blockcasing");
        Game.run("/reload");
        // The page is captured before the machine file is removed. After the reload, the same
        // lookup must return null.
        String page = structurePage("TIJ_JEI3");
        Game.remove("machinery", "tij_jei3");
        Game.run("/reload");

        assertTrue(page != null && page.contains("slot OUTPUT: \nslot OUTPUT: \nslot OUTPUT: \n"), page);
        assertEquals(null, structurePage("TIJ_JEI3"));
    }
}
