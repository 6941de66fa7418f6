/*
 * Tests of recipes that scripts declare through RecipeBuilder and IngredientArrayBuilder. They
 * cover listing in the recipes command and JEI output, crafting with start and finish handlers, a
 * post-check that fails, and scripts edited and reloaded. Other tests cover recipes waiting for a
 * machine defined later, loading at a separate launch, and declarations the builder rejects. Each
 * machine is built with BusMachineSteps in x 5100..5199, with the input bus at y 66 and the output
 * bus at y 64. Results are read from command output or the log captured with runLogged.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Recipes a script declares through RecipeBuilder / RecipePrimer (world area x 5100..5199). */
class ScriptRecipesTest {

    /**
     * Runs after every test so the next test starts from the state Game.home leaves.
     */
    @AfterEach
    void home() {
        Game.home();
    }

    @Test
    void aScriptRecipeIsListedCraftsWithItsHandlersAndFollowsTheEditedScript() {
        BusMachineSteps.machine("tij_sr");
        String script = """
                #loader crafttweaker
                import mods.modularmachinery.RecipeBuilder;
                RecipeBuilder.newBuilder("tij_sr_diamonds", "tij_sr", 5)
                    .addItemInput(<item:minecraft:coal> * 2)
                    .addItemOutput(<item:minecraft:diamond> * 3)
                    .addStartHandler((e) => println("tij_sr started"))
                    .addFinishHandler((e) => println("tij_sr finished"))
                    .build();
                """;
        Game.script("tij_sr", script);
        // The recipes command and JEI output are both gathered to show that the script recipe is
        // listed.
        String listed = Game.run("/reload", "/modularmachinery recipes", "jei");

        BusMachineSteps.build(5100, 65, 0, "blockcontroller", "tij_sr");
        Game.feed(5100, 66, 0, "minecraft:coal 2");
        // Ten ticks cover the 5-tick run; runLogged collects the handler prints along with the
        // inspect result.
        String out = Game.runLogged("tick 10", "inspect 5100 64 0");
        // Only the output changes, so after reload the listing must show 4 emerald and no longer 3
        // diamond.
        Game.script("tij_sr", script.replace("<item:minecraft:diamond> * 3", "<item:minecraft:emerald> * 4"));
        String edited = Game.run("/reload", "/modularmachinery recipes", "jei");

        assertTrue(listed.contains("tij_sr_diamonds on tij_sr (5t)") && listed.contains("INPUT[2 coal] OUTPUT[3 diamond]"), listed);
        assertTrue(out.contains("id:\"minecraft:diamond\",Count:3b"), out);
        assertEquals(List.of("tij_sr started"), ScriptEventsTest.lines(out, "tij_sr started"));
        assertEquals(List.of("tij_sr finished"), ScriptEventsTest.lines(out, "tij_sr finished"));
        assertTrue(edited.contains("INPUT[2 coal] OUTPUT[4 emerald]") && !edited.contains("OUTPUT[3 diamond]"), edited);
    }

    /** Amounts given with `*` count in the list forms of the builders as in the single forms. */
    @Test
    void listFormsKeepTheAmountsOfTags() {
        BusMachineSteps.machine("tij_sl");
        Game.script("tij_sl", """
                import mods.modularmachinery.RecipeBuilder;
                import mods.modularmachinery.IngredientArrayBuilder;
                RecipeBuilder.newBuilder("tij_sl_r", "tij_sl", 5)
                    .addItemInputs(<tag:items:minecraft:planks> * 3)
                    .addIngredientArrayInput(IngredientArrayBuilder.newBuilder().addIngredients(<tag:items:minecraft:logs> * 2))
                    .addItemOutput(<item:minecraft:diamond>).build();
                """);
        String out = Game.run("/reload", "/modularmachinery recipes tij_sl");

        assertTrue(out.contains("3 x tag:minecraft:planks (INPUT)") && out.contains("from [2 x tag:minecraft:logs (INPUT)]"), out);
    }

    @Test
    void aFailedCheckKeepsTheRecipeFromStarting() {
        BusMachineSteps.machine("tij_sc");
        Game.script("tij_sc", """
                import mods.modularmachinery.RecipeBuilder;
                import mods.modularmachinery.RecipeCheckEvent;
                RecipeBuilder.newBuilder("tij_sc_blocked", "tij_sc", 2)
                    .addItemInput(<item:minecraft:coal>)
                    .addItemOutput(<item:minecraft:diamond>)
                    .addPostCheckHandler((e as RecipeCheckEvent) => {
                        println("tij_sc checked");
                        e.setFailed("tij.cooling");
                    })
                    .build();
                """);
        Game.run("/reload");

        BusMachineSteps.build(5110, 65, 0, "blockcontroller", "tij_sc");
        Game.feed(5110, 66, 0, "minecraft:coal");
        // The input bus at y 66 is checked for the unused coal, and the output bus at y 64 for the
        // absence of a diamond.
        String out = Game.runLogged("tick 5", "inspect 5110 66 0", "inspect 5110 64 0");

        assertFalse(ScriptEventsTest.lines(out, "tij_sc checked").isEmpty(), out);
        assertTrue(out.contains("id:\"minecraft:coal\",Count:1b") && !out.contains("minecraft:diamond"), out);
    }

    @Test
    void scriptRecipesWaitForTheirMachineAndYieldToRecipeFiles() {
        String hidden = "INPUT[7 gold_nugget] OUTPUT[5 emerald]";
        Game.script("tij_late", """
                import mods.modularmachinery.RecipeBuilder;
                RecipeBuilder.newBuilder("tij_late_r", "tij_late", 5)
                    .addItemInput(<item:minecraft:gold_nugget> * 7).addItemOutput(<item:minecraft:emerald> * 5).build();
                RecipeBuilder.newBuilder("tij_late_file", "tij_late", 5)
                    .addItemInput(<item:minecraft:coal> * 6).addItemOutput(<item:minecraft:stick> * 6).build();
                """);
        assertFalse(Game.run("/reload", "jei").contains(hidden));

        BusMachineSteps.machine("tij_late");
        Game.recipe("tij_late_file", """
                {"machine": "tij_late", "registryName": "tij_late_file", "recipeTime": 5, "requirements": [
                 {"type": "modularmachinery:item", "io-type": "input", "item": "minecraft:apple", "amount": 3},
                 {"type": "modularmachinery:item", "io-type": "output", "item": "minecraft:stick", "amount": 4}]}""");
        // With the machine now defined, a reload brings in the script's waiting recipe, shown by
        // the hidden string.
        String jei = Game.run("/reload", "jei");

        assertTrue(jei.contains(hidden), jei);
        assertTrue(jei.contains("INPUT[3 apple] OUTPUT[4 stick]") && !jei.contains("INPUT[6 coal]"), jei);
    }

    /**
     * At a start of its own (the launcher in another JVM and folder, with the default machines and their recipes), the
     * mod loads the machines before CraftTweaker's scripts run, so no recipe is reported without its machine.
     */
    @Test
    void aStartPreparesTheMachinesForTheScripts() throws Exception {
        // The launch runs in a fresh temporary folder, lists the machines and stops, so the log
        // covers a whole start from nothing.
        String log = Game.launch(Files.createTempDirectory("mm-script-start"), 5, List.of(), "/modularmachinery list", "stop");
        assertTrue(log.contains("[MMCE] prepared machine definitions for CraftTweaker server scripts") && log.contains("alloy_furnace — 3 part(s)"), log);
        // The phrase checked here must be absent, so no script recipe was reported against a
        // machine that had not loaded.
        assertFalse(log.contains("which did not load"), log);
    }

    /** Each declaration the builder refuses stops its script with the file and line; the other scripts run. */
    @Test
    void theBuilderRefusesBadDeclarations() {
        // Each entry breaks one builder rule: an invalid name, configuring before any requirement,
        // a zero amount, a chance above 1, durability on an output, and zero energy per tick.
        List<String> bad = List.of(
                "RecipeBuilder.newBuilder(\"Bad Name!\", \"tij_sr\", 5);",
                "RecipeBuilder.newBuilder(\"tij_sr_bad\", \"tij_sr\", 5).setChance(0.5);",
                "RecipeBuilder.newBuilder(\"tij_sr_bad\", \"tij_sr\", 5).addItemInput(<item:minecraft:coal>, 0);",
                "RecipeBuilder.newBuilder(\"tij_sr_bad\", \"tij_sr\", 5).addItemOutput(<item:minecraft:diamond>).setChance(1.5);",
                "RecipeBuilder.newBuilder(\"tij_sr_bad\", \"tij_sr\", 5).addItemOutput(<item:minecraft:diamond>).consumeDurability(1);",
                "RecipeBuilder.newBuilder(\"tij_sr_bad\", \"tij_sr\", 5).addEnergyPerTickInput(0);");
        for (int i = 0; i < bad.size(); i++) {
            Game.script("tij_sr_bad" + i, "import mods.modularmachinery.RecipeBuilder;\n" + bad.get(i) + "\nprintln(\"tij_sr_bad" + i + " went on\");\n");
        }
        String log = Game.runLogged("/reload");

        for (String error : List.of("tij_sr_bad0.zs:2: Invalid recipe/machine name: Bad Name!", "tij_sr_bad1.zs:2: Add a requirement before configuring it",
                "tij_sr_bad2.zs:2: Amount must be 1..", "tij_sr_bad3.zs:2: Chance must be 0..1", "tij_sr_bad4.zs:2: Durability applies only to item inputs",
                "tij_sr_bad5.zs:2: Amount must be 1..")) {
            assertTrue(log.contains(error), error + " in " + log);
        }
        // No script printed its message, so each stopped at its bad declaration.
        assertFalse(log.contains(" went on"), log);
    }
}
