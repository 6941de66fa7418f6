/*
 * Integration tests that check how a recipe's run is scaled by duration and input modifiers, time
 * upgrades, parallel copies and factory threads. Each test declares a machine and its recipes
 * through MarkedMachineRig and Game, reloads, and builds the structure at its own x coordinate so
 * tests don't overlap. It then feeds the input bus at y 65, advances ticks, and searches the text
 * that inspect, probe and screen commands return. The output bus at y 63 is where finished
 * products are checked.
 */
package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.Game.INPUT_ABOVE;
import static garsavel.modularmachinery.Game.OUTPUT_BELOW;
import static garsavel.modularmachinery.jobs.RecipeProcessingTest.CONTROLLER;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Modifiers and upgrades, parallel copies, factory threads. */
class RecipeScalingTest {

    /**
     * Runs after every test, so the next test starts from the state Game.home leaves rather than
     * from this test's commands.
     */
    @AfterEach
    void home() {
        Game.home();
    }

    /**
     * A structure modifier block (+10 ticks, 2x item input), a script's permanent controller modifier (3x duration) with its
     * custom data, and time upgrades (0.5x, at most one counts) together: (10 + 10) x 3 x 0.5 = 30 ticks, two coal taken.
     */
    @Test
    void structureModifiersCustomModifiersAndUpgradesScaleTheRun() {
        String[] parts = {INPUT_ABOVE, OUTPUT_BELOW, "1 0 0 modularmachinery:blockcasing", "2 0 0 modularmachinery:blockupgradebus"};
        // The gold block at 1 0 0 carries two modifiers: operation 0 adds 10 to the duration, and
        // the nested list multiplies the item input by 2.
        MarkedMachineRig.machine("tef_e9", ",\"modifiers\":[{\"x\":1,\"y\":0,\"z\":0,\"elements\":\"minecraft:gold_block\","
                + "\"modifier\":{\"target\":\"modularmachinery:duration\",\"io\":\"input\",\"operation\":0,\"multiplier\":10},"
                + "\"modifiers\":[{\"target\":\"modularmachinery:item\",\"io\":\"input\",\"operation\":1,\"multiplier\":2}]}]", parts);
        Game.recipe("tef_e9", "tef_e9", 10, "", Game.item("input", "minecraft:coal", 1), Game.item("output", "minecraft:diamond", 1));
        Game.script("tef_e9", """
                import mods.modularmachinery.MMEvents;
                import mods.modularmachinery.RecipeModifier;
                MMEvents.onMachinePreTick("tef_e9", (event) => {
                    event.controller.setCustomDataTag({tef: 7});
                    event.controller.addPermanentModifier("tef_slow",
                        RecipeModifier.deserialize({target: "modularmachinery:duration", io: "input", multiplier: 3, operation: 1}));
                });
                """);
        // The machine, recipe and script written above only take effect after this reload, so it
        // must come before the build.
        Game.run("/reload");
        parts[2] = "1 0 0 minecraft:gold_block";
        MarkedMachineRig.build("tef_e9", 3300, CONTROLLER, parts);
        // Two time upgrades go into the upgrade bus at x+2; per the test's doc only one counts, so
        // the factor stays 0.5 rather than 0.25.
        Game.upgrade(3302, 64, 10, "modularmachinery:upgrade_time 2");
        Game.feed(3300, 65, 10, "minecraft:coal 3");
        String run = Game.run("tick 2", "inspect 3300 64 10", "inspect 3300 65 10");
        // Worked duration: base 10 + 10 = 20, x3 from the script = 60, x0.5 from the upgrade = 30.
        // After two ticks the recipe is expected at tick 1.
        assertTrue(run.contains("recipeName:\"tef_e9\",recipeTicks:1,recipeDuration:30"), run);
        assertTrue(run.contains("customData:{tef:7}") && run.contains("key:\"tef_slow\""), run);
        assertTrue(run.contains("id:\"minecraft:coal\",Count:1b"), run);
    }

    /** Machine parallelism plus a parallel controller's (2 + 4), cut to what the inputs supply (5); an exempt input is taken once; shown in the GUI and The One Probe. */
    @Test
    void parallelizedRecipeRunsAsManyCopiesAsTheInputsSupply() {
        String[] parts = {INPUT_ABOVE, OUTPUT_BELOW, "1 0 0 modularmachinery:blockparallelcontroller"};
        // The machine allows 2 copies and the parallel controller at 1 0 0 adds 4, for a ceiling
        // of 6.
        MarkedMachineRig.machine("tef_e10", ",\"parallelism\":2", parts);
        Game.recipe("tef_e10", "tef_e10", 5, ",\"parallelized\":true", Game.item("input", "minecraft:coal", 2),
                "{\"type\":\"modularmachinery:item\",\"io-type\":\"input\",\"item\":\"minecraft:stick\",\"parallelizeUnaffected\":true}",
                Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload");
        MarkedMachineRig.build("tef_e10", 3310, CONTROLLER, parts);
        // 11 coal at 2 per copy supply 5 copies (10 used, 1 left), which is below the ceiling of
        // 6, so parallelism settles at 5.
        Game.feed(3310, 65, 10, "minecraft:coal 11");
        // The stick input is marked parallelizeUnaffected, so one stick is taken for all 5 copies
        // and one of the two remains.
        Game.feed(3310, 65, 10, "minecraft:stick 2");
        String run = Game.run("tick 2", "inspect 3310 64 10", "inspect 3310 65 10", "probe 3310 64 10", "give minecraft:air", "use 3310 64 10", "screen", "close");
        assertTrue(run.contains("parallelism:5,"), run);
        assertTrue(run.contains("{Slot:0,id:\"minecraft:coal\",Count:1b},{Slot:1,id:\"minecraft:stick\",Count:1b}"), run);
        assertTrue(run.contains("\nParallelism: 5\n") && run.contains("draws 401,218: Parallelism: 5"), run);
        // Five more ticks finish the 5-tick run, and the 5 parallel copies give 5 diamonds in the
        // output bus.
        assertTrue(Game.run("tick 5", "inspect 3310 63 10").contains("id:\"minecraft:diamond\",Count:5b"));
    }

    /**
     * A factory controller runs different recipes on their own threads side by side, its GUI listing each
     * thread; one recipe never runs on two threads at once.
     */
    @Test
    void factoryRunsRecipesOnSeparateThreadsListedInItsGui() {
        MarkedMachineRig.machine("tef_e11", "", INPUT_ABOVE, OUTPUT_BELOW);
        Game.recipe("tef_e11", "tef_e11_a", 20, "", Game.item("input", "minecraft:coal", 1), Game.item("output", "minecraft:diamond", 1));
        Game.recipe("tef_e11", "tef_e11_b", 20, "", Game.item("input", "minecraft:apple", 1), Game.item("output", "minecraft:emerald", 1));
        Game.run("/reload");
        MarkedMachineRig.build("tef_e11", 3320, "modularmachinery:blockfactorycontroller", INPUT_ABOVE, OUTPUT_BELOW);
        // Two coal and one apple let both recipes start, with a second coal left that a second
        // thread could try to take.
        Game.feed(3320, 65, 10, "minecraft:coal 2");
        Game.feed(3320, 65, 10, "minecraft:apple");
        String both = Game.run("tick 10", "inspect 3320 64 10");
        assertTrue(both.contains("recipeName:\"tef_e11_a\"") && both.contains("recipeName:\"tef_e11_b\""), both);
        // With (?s) the dots also match newlines, so this fails if tef_e11_a appears twice
        // anywhere in the inspect output.
        assertFalse(both.matches("(?s).*tef_e11_a.*tef_e11_a.*"), both);
        String gui = Game.run("give minecraft:air", "use 3320 64 10", "screen", "close");
        assertTrue(gui.contains("Factory Controller") && gui.contains("tef_e11_a") && gui.contains("tef_e11_b"), gui);
        // The two 20-tick coal runs happen one after another on one thread. The 70 ticks in total
        // cover both runs plus the apple run, so there are 2 diamonds and 1 emerald.
        assertTrue(Game.run("tick 60", "inspect 3320 63 10").contains("{Slot:0,id:\"minecraft:diamond\",Count:2b},{Slot:1,id:\"minecraft:emerald\",Count:1b}"));
    }

    /** Parallelism rules: max-parallelism caps the machine, a non-parallelizable machine or a non-parallelized recipe runs one copy. */
    @Test
    void parallelismIsCappedOrOffWhereTheDefinitionsSaySo() {
        // Parallelism 8 is declared, but max-parallelism 3 caps it.
        MarkedMachineRig.machine("tef_pcap", ",\"parallelism\":8,\"max-parallelism\":3", INPUT_ABOVE, OUTPUT_BELOW);
        MarkedMachineRig.machine("tef_poff", ",\"parallelism\":8,\"parallelizable\":false", INPUT_ABOVE, OUTPUT_BELOW);
        // These recipes have no outputs; the test only reads the parallelism of the running
        // recipe.
        Game.recipe("tef_pcap", "tef_pcap", 50, ",\"parallelized\":true", Game.item("input", "minecraft:coal", 1));
        Game.recipe("tef_pcap", "tef_pcap_one", 50, ",\"parallelized\":false", Game.item("input", "minecraft:apple", 1));
        Game.recipe("tef_poff", "tef_poff", 50, ",\"parallelized\":true", Game.item("input", "minecraft:coal", 1));
        Game.run("/reload");
        MarkedMachineRig.build("tef_pcap", 3330, CONTROLLER, INPUT_ABOVE, OUTPUT_BELOW);
        // Nine coal could supply 9 copies, so the 3 reported comes from the cap and not from the
        // inputs.
        Game.feed(3330, 65, 10, "minecraft:coal 9");
        assertTrue(Game.run("tick 1", "inspect 3330 64 10").contains("parallelism:3,maxParallelism:3"));
        // A second structure, fed only apples, makes the non-parallelized tef_pcap_one the recipe
        // that runs. One tick in, it stands at recipeTicks 0 with one copy.
        MarkedMachineRig.build("tef_pcap", 3340, CONTROLLER, INPUT_ABOVE, OUTPUT_BELOW);
        Game.feed(3340, 65, 10, "minecraft:apple 9");
        assertTrue(Game.run("tick 1", "inspect 3340 64 10").contains("recipeName:\"tef_pcap_one\",recipeTicks:0,recipeDuration:50,parallelism:1,"));
        // The machine is not parallelizable, so this parallelized recipe runs one copy despite
        // parallelism 8 and 9 coal.
        MarkedMachineRig.build("tef_poff", 3350, CONTROLLER, INPUT_ABOVE, OUTPUT_BELOW);
        Game.feed(3350, 65, 10, "minecraft:coal 9");
        assertTrue(Game.run("tick 1", "inspect 3350 64 10").contains("parallelism:1,"));
    }

    /** Factory rules: a recipe bound to a thread name no thread has, or allowed no thread, never starts. */
    @Test
    void factoryRecipeWithoutAPermittedThreadNeverStarts() {
        MarkedMachineRig.machine("tef_flim", "", INPUT_ABOVE, OUTPUT_BELOW);
        // No core thread named tef_core is declared for this machine, so this recipe has no thread
        // to run on.
        Game.recipe("tef_flim", "tef_flim_named", 5, ",\"threadName\":\"tef_core\"", Game.item("input", "minecraft:coal", 1));
        Game.recipe("tef_flim", "tef_flim_none", 5, ",\"maxThreads\":0", Game.item("input", "minecraft:apple", 1));
        Game.run("/reload");
        MarkedMachineRig.build("tef_flim", 3360, "modularmachinery:blockfactorycontroller", INPUT_ABOVE, OUTPUT_BELOW);
        Game.feed(3360, 65, 10, "minecraft:coal");
        Game.feed(3360, 65, 10, "minecraft:apple");
        String out = Game.run("tick 60", "inspect 3360 64 10", "inspect 3360 65 10");
        assertFalse(out.contains("recipeName"), out);
        assertTrue(out.contains("{Slot:0,id:\"minecraft:coal\",Count:1b},{Slot:1,id:\"minecraft:apple\",Count:1b}"), out);
    }
}
