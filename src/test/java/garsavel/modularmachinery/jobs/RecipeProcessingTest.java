/*
 * Runs formed controllers through each recipe feature and checks the machines' block data the way
 * a player would see it. Every test follows the same order: write the machine with
 * MarkedMachineRig.machine, write its recipes, run /reload, build and form the machine at its own
 * x, feed the input hatch or bus, tick a set number of ticks, then inspect the controller, hatches
 * and buses. Each test uses a separate x, from 3000 upward, so its machine stays apart from the
 * others. Game.home runs after every test.
 */
package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.Game.INPUT_ABOVE;
import static garsavel.modularmachinery.Game.OUTPUT_BELOW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.arguments.StringArgumentType;

import garsavel.modularmachinery.Game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What a formed controller does with its recipes, fed and read as a player does. */
class RecipeProcessingTest {
    static final String CONTROLLER = "modularmachinery:blockcontroller";

    @AfterEach
    void home() {
        Game.home();
    }

    /** An idle controller skips zero-time recipes, starts the first satisfied one by priority and takes its inputs. */
    @Test
    void idleControllerStartsTheFirstRunnableRecipeByPriority() {
        // INPUT_ABOVE and OUTPUT_BELOW match the positions inspected later: the input bus at y 65
        // and the output bus at y 63, around the controller at y 64.
        MarkedMachineRig.machine("tef_e1", "", INPUT_ABOVE, OUTPUT_BELOW);
        // A recipeTime of 0 is skipped even though its priority of 0 would otherwise rank it
        // first, so no emerald is ever made.
        Game.recipe("tef_e1", "tef_e1_zero", 0, ",\"priority\":0", Game.item("input", "minecraft:coal", 1), Game.item("output", "minecraft:emerald", 1));
        Game.recipe("tef_e1", "tef_e1_late", 8, ",\"priority\":5", Game.item("input", "minecraft:coal", 1), Game.item("output", "minecraft:dirt", 1));
        Game.recipe("tef_e1", "tef_e1_first", 12, ",\"priority\":1", Game.item("input", "minecraft:coal", 2), Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload");
        MarkedMachineRig.build("tef_e1", 3000, CONTROLLER, INPUT_ABOVE, OUTPUT_BELOW);
        // With 3 coal, tef_e1_first (priority 1, needs 2 coal) starts ahead of tef_e1_late
        // (priority 5). It leaves one coal, which tef_e1_late takes after the 12-tick run ends.
        Game.feed(3000, 65, 10, "minecraft:coal 3");
        String started = Game.run("tick 1", "inspect 3000 64 10", "inspect 3000 65 10");
        assertTrue(started.contains("recipeName:\"tef_e1_first\",recipeTicks:0,recipeDuration:12"), started);
        assertTrue(started.contains("id:\"minecraft:coal\",Count:1b"), started);
        // 13 ticks covers the 12-tick duration of tef_e1_first and the start of tef_e1_late, so
        // one diamond is out and late is running.
        String later = Game.run("tick 13", "inspect 3000 64 10", "inspect 3000 63 10");
        assertTrue(later.contains("recipeName:\"tef_e1_late\""), later);
        assertTrue(later.contains("id:\"minecraft:diamond\",Count:1b") && !later.contains("emerald"), later);
    }

    /** Tag, legacy ore-name and id@meta inputs, an NBT-matched input (a stack without the tag stays), NBT outputs, a chance-0 output. */
    @Test
    void itemInputsMatchByTagLegacyNameAndNbtAndOutputsLandInTheBus() {
        MarkedMachineRig.machine("tef_e2", "", INPUT_ABOVE, OUTPUT_BELOW);
        // The inputs are a log tag taking 2, a legacy ore name, id@meta, and an apple that must
        // carry the tag Ripe:1. The outputs are tagged planks and a chance-0 diamond.
        Game.recipe("tef_e2", "tef_e2", 5, "", Game.item("input", "tag:minecraft:logs", 2), Game.item("input", "ore:ingotIron", 1),
                Game.item("input", "minecraft:coal@1", 1), "{\"type\":\"modularmachinery:item\",\"io-type\":\"input\",\"item\":\"minecraft:apple\",\"nbt\":{\"Ripe\":1}}",
                "{\"type\":\"modularmachinery:item\",\"io-type\":\"output\",\"item\":\"minecraft:oak_planks\",\"amount\":4,\"nbt\":{\"Made\":\"tef\"}}",
                "{\"type\":\"modularmachinery:item\",\"io-type\":\"output\",\"item\":\"minecraft:diamond\",\"chance\":0}");
        Game.run("/reload");
        MarkedMachineRig.build("tef_e2", 3010, CONTROLLER, INPUT_ABOVE, OUTPUT_BELOW);
        // The birch and oak logs fill the tag input, the iron ingot fills ore:ingotIron and the
        // charcoal fills coal@1. Two apples are fed: a plain one and one whose tag includes Ripe:1
        // along with an extra key.
        for (String stack : List.of("minecraft:birch_log", "minecraft:oak_log", "minecraft:iron_ingot", "minecraft:charcoal",
                "minecraft:apple", "minecraft:apple 1 {Ripe:1,Size:3}")) {
            Game.feed(3010, 65, 10, stack);
        }
        String out = Game.run("tick 8", "inspect 3010 65 10", "inspect 3010 63 10");
        // Only the plain apple, in slot 4, stays behind. The tagged apple matched even with its
        // extra Size key, because its tag contains the required Ripe:1.
        assertTrue(out.contains("inventory:{Items:[{Slot:4,id:\"minecraft:apple\",Count:1b}]"), out);
        // The output bus holds nothing but the planks, so the chance-0 diamond never dropped.
        assertTrue(out.contains("{Slot:0,id:\"minecraft:oak_planks\",Count:4b,tag:{Made:\"tef\"}}]"), out);
    }

    /** A fluid input is taken at the start, a per-tick fluid every tick, the fluid output placed at the end. */
    @Test
    void fluidsAreTakenAtStartAndPerTickAndProducedAtTheEnd() {
        String in = "0 1 0 modularmachinery:blockfluidinputhatch", out = "0 -1 0 modularmachinery:blockfluidoutputhatch";
        MarkedMachineRig.machine("tef_e3", "", in, out);
        Game.recipe("tef_e3", "tef_e3", 10, "",
                "{\"type\":\"modularmachinery:fluid\",\"io-type\":\"input\",\"fluid\":\"minecraft:water\",\"amount\":500}",
                "{\"type\":\"modularmachinery:fluid_pertick\",\"io-type\":\"input\",\"fluid\":\"minecraft:water\",\"amount\":10}",
                "{\"type\":\"modularmachinery:fluid\",\"io-type\":\"output\",\"fluid\":\"minecraft:lava\",\"amount\":200}");
        Game.run("/reload");
        MarkedMachineRig.build("tef_e3", 3020, CONTROLLER, in, out);
        // The bucket puts 1000 mB of water into the fluid input hatch above the controller.
        Game.run("give minecraft:water_bucket", "use 3020 65 10");
        String started = Game.run("tick 1", "inspect 3020 65 10");
        // After one tick, 500 mB was taken at the start: 1000 − 500 = 500.
        assertTrue(started.contains("tank:{FluidName:\"minecraft:water\",Amount:500}"), started);
        String done = Game.run("tick 11", "inspect 3020 65 10", "inspect 3020 63 10");
        // The per-tick input then takes 10 mB over each of the 10 ticks: 500 − 100 = 400. The 200
        // mB of lava appears only after the run is over.
        assertTrue(done.contains("tank:{FluidName:\"minecraft:water\",Amount:400}"), done);
        assertTrue(done.contains("tank:{FluidName:\"minecraft:lava\",Amount:200}"), done);
    }

    /** A recipe's energy output fills the output hatch, which passes it on to the input hatch beside it; another recipe draws it per tick. */
    @Test
    void energyIsProducedAndDrawnPerTick() {
        // The energy output hatch at x+1 sits beside the energy input hatch at x+2. The charged
        // energy is read at 3032, the input hatch.
        String[] parts = {INPUT_ABOVE, OUTPUT_BELOW, "1 0 0 modularmachinery:blockenergyoutputhatch", "2 0 0 modularmachinery:blockenergyinputhatch"};
        MarkedMachineRig.machine("tef_e4", "", parts);
        Game.recipe("tef_e4", "tef_e4_gen", 10, "", Game.item("input", "minecraft:coal", 1),
                "{\"type\":\"modularmachinery:energy\",\"io-type\":\"output\",\"energyPerTick\":100}");
        // tef_e4_use has priority 1 and needs iron and energy. With iron but no energy, it cannot
        // start.
        Game.recipe("tef_e4", "tef_e4_use", 10, ",\"priority\":1", Game.item("input", "minecraft:iron_ingot", 1),
                "{\"type\":\"modularmachinery:energy\",\"io-type\":\"input\",\"energyPerTick\":60}", Game.item("output", "minecraft:gold_ingot", 1));
        Game.run("/reload");
        MarkedMachineRig.build("tef_e4", 3030, CONTROLLER, parts);
        Game.feed(3030, 65, 10, "minecraft:iron_ingot");
        assertFalse(Game.run("tick 3", "inspect 3030 64 10").contains("recipeName"), "no energy yet");
        Game.feed(3030, 65, 10, "minecraft:coal");
        String charged = Game.run("tick 12", "inspect 3032 64 10");
        // The generator recipe makes 100 FE per tick over 10 ticks, and the full 1000 reaches the
        // input hatch.
        assertTrue(charged.contains("energy:1000"), charged);
        String used = Game.run("tick 12", "inspect 3032 64 10", "inspect 3030 63 10");
        // The use recipe draws 60 FE per tick over 10 ticks: 1000 − 600 = 400 left, and one gold
        // ingot is made.
        assertTrue(used.contains("energy:400") && used.contains("id:\"minecraft:gold_ingot\",Count:1b"), used);
    }

    /** A run whose hatch can't give a whole tick's energy stalls without taking any of it, and finishes once enough arrives. */
    @Test
    void energyShortRunKeepsTheHatchEnergyUntilAWholeTickIsThere() {
        String[] user = {INPUT_ABOVE, OUTPUT_BELOW, "1 0 0 modularmachinery:blockenergyinputhatch"};
        String[] generator = {INPUT_ABOVE, "-2 0 0 modularmachinery:blockenergyoutputhatch"};
        MarkedMachineRig.machine("tef_e4w", "", user);
        MarkedMachineRig.machine("tef_e4g", "", generator);
        Game.recipe("tef_e4g", "tef_e4g", 15, "", Game.item("input", "minecraft:coal", 1),
                "{\"type\":\"modularmachinery:energy\",\"io-type\":\"output\",\"energyPerTick\":200}");
        Game.recipe("tef_e4w", "tef_e4w", 10, "", Game.item("input", "minecraft:iron_ingot", 1),
                "{\"type\":\"modularmachinery:energy\",\"io-type\":\"input\",\"energyPerTick\":450}", Game.item("output", "minecraft:gold_ingot", 1));
        Game.run("/reload");
        // The user machine at 3100 has its energy input hatch at 3101. The generator at 3104 has
        // its output hatch two blocks west, also at 3101, so the generator fills the hatch the
        // user reads.
        MarkedMachineRig.build("tef_e4w", 3100, CONTROLLER, user);
        MarkedMachineRig.build("tef_e4g", 3104, CONTROLLER, generator);
        Game.feed(3104, 65, 10, "minecraft:coal");
        String charged = Game.run("tick 20", "inspect 3101 64 10");
        // 200 FE per tick over the 15-tick recipe gives 3000 FE.
        assertTrue(charged.contains("energy:3000,"), charged);
        Game.feed(3100, 65, 10, "minecraft:iron_ingot");
        String waiting = Game.run("tick 10", "inspect 3100 64 10", "inspect 3101 64 10");
        // 450 FE per tick for 6 ticks uses 2700 of the 3000. The 300 left is less than one tick's
        // 450, so the run stalls at tick 6 with the energy status and the 300 untouched.
        assertTrue(waiting.contains("recipeTicks:6,") && waiting.contains("craftcheck.failure.energy.input") && waiting.contains("energy:300,"), waiting);
        // A second coal runs the generator again, giving enough energy for the last 4 ticks: 4 ×
        // 450 = 1800.
        Game.feed(3104, 65, 10, "minecraft:coal");
        String done = Game.run("tick 20", "inspect 3100 63 10");
        assertTrue(done.contains("id:\"minecraft:gold_ingot\",Count:1b"), done);
    }

    /** A tool loses durability instead of being consumed and breaks when worn out; any fuel covers the burn time and leaves its container. */
    @Test
    void toolDurabilityAndFuelAreSpent() {
        MarkedMachineRig.machine("tef_e5", "", INPUT_ABOVE, OUTPUT_BELOW);
        Game.recipe("tef_e5", "tef_e5", 2, "",
                "{\"type\":\"modularmachinery:item_durability\",\"io-type\":\"input\",\"item\":\"minecraft:iron_pickaxe\",\"consumeDurability\":100}",
                "{\"type\":\"modularmachinery:item\",\"io-type\":\"input\",\"item\":\"any:fuel\",\"time\":2000}", Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload");
        MarkedMachineRig.build("tef_e5", 3040, CONTROLLER, INPUT_ABOVE, OUTPUT_BELOW);
        // The pickaxe starts at Damage 100, and each run adds consumeDurability 100.
        Game.feed(3040, 65, 10, "minecraft:iron_pickaxe 1 {Damage:100}");
        Game.feed(3040, 65, 10, "minecraft:lava_bucket");
        String once = Game.run("tick 5", "inspect 3040 65 10");
        // After one run the pickaxe is at Damage 200 rather than consumed, and the lava bucket has
        // become an empty bucket, which stays in slot 1.
        assertTrue(once.contains("{Slot:0,id:\"minecraft:iron_pickaxe\",Count:1b,tag:{Damage:200}}"), once);
        assertTrue(once.contains("{Slot:1,id:\"minecraft:bucket\",Count:1b}"), once);
        Game.feed(3040, 65, 10, "minecraft:lava_bucket");
        String twice = Game.run("tick 5", "inspect 3040 65 10", "inspect 3040 63 10");
        // A second run would take the pickaxe past the iron pickaxe's 250 durability (200 + 100 =
        // 300), so it breaks and nothing is left of it. The second lava bucket is burned as well.
        assertFalse(twice.contains("pickaxe") || twice.contains("lava_bucket"), twice);
        assertTrue(twice.contains("id:\"minecraft:diamond\",Count:2b"), twice);
    }

    /** One complete alternative of an ingredient array is taken; a random output rolls a weighted candidate and an amount in its range. */
    @Test
    void ingredientArraysTakeOneAlternativeAndRollOneOutput() {
        MarkedMachineRig.machine("tef_e6", "", INPUT_ABOVE, OUTPUT_BELOW);
        // The first alternative needs 2 iron but only 1 is fed, so the gold ingot alternative is
        // the one taken.
        Game.recipe("tef_e6", "tef_e6", 2, "",
                "{\"type\":\"modularmachinery:ingredient_array_input\",\"io-type\":\"input\",\"items\":[{\"item\":\"minecraft:iron_ingot\",\"amount\":2},{\"item\":\"minecraft:gold_ingot\"}]}",
                "{\"type\":\"modularmachinery:ingredient_array_input\",\"io-type\":\"output\",\"items\":["
                        + "{\"item\":\"minecraft:diamond\",\"minAmount\":2,\"maxAmount\":4},{\"item\":\"minecraft:emerald\",\"chance\":0}]}");
        Game.run("/reload");
        MarkedMachineRig.build("tef_e6", 3050, CONTROLLER, INPUT_ABOVE, OUTPUT_BELOW);
        Game.feed(3050, 65, 10, "minecraft:iron_ingot");
        Game.feed(3050, 65, 10, "minecraft:gold_ingot");
        String out = Game.run("tick 4", "inspect 3050 65 10", "inspect 3050 63 10");
        // The single iron ingot is not taken, because an incomplete alternative takes nothing.
        assertTrue(out.contains("Items:[{Slot:0,id:\"minecraft:iron_ingot\",Count:1b}]"), out);
        // The diamond amount is rolled between minAmount 2 and maxAmount 4. The emerald has chance
        // 0, so diamond is the only outcome possible.
        assertTrue(out.matches("(?s).*\\{Slot:0,id:\"minecraft:diamond\",Count:[234]b}].*"), out);
    }

    /** A missing catalyst never blocks; a present one applies its modifiers, fixed for the whole run. */
    @Test
    void catalystAppliesItsModifiersOnlyWhenPresent() {
        MarkedMachineRig.machine("tef_e7", "", INPUT_ABOVE, OUTPUT_BELOW);
        Game.recipe("tef_e7", "tef_e7", 10, "", Game.item("input", "minecraft:coal", 1),
                "{\"type\":\"modularmachinery:catalyst\",\"io-type\":\"input\",\"items\":[{\"item\":\"minecraft:emerald\"}],"
                        + "\"modifiers\":[{\"target\":\"modularmachinery:duration\",\"io\":\"input\",\"operation\":1,\"multiplier\":3}]}",
                Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload");
        MarkedMachineRig.build("tef_e7", 3060, CONTROLLER, INPUT_ABOVE, OUTPUT_BELOW);
        Game.feed(3060, 65, 10, "minecraft:coal");
        // Without an emerald the catalyst does not apply, so the duration stays at its base 10.
        // The following tick 11 finishes this first run.
        assertTrue(Game.run("tick 1", "inspect 3060 64 10").contains("recipeDuration:10"));
        Game.run("tick 11");
        Game.feed(3060, 65, 10, "minecraft:coal");
        Game.feed(3060, 65, 10, "minecraft:emerald");
        String catalysed = Game.run("tick 13", "inspect 3060 64 10");
        // With the emerald present the duration becomes 10 × 3 = 30. Catalyst 0 is recorded as
        // active, and 13 ticks leave the run at tick 12.
        assertTrue(catalysed.contains("recipeTicks:12,recipeDuration:30") && catalysed.contains("activeCatalysts:[I;0]"), catalysed);
        // 19 more ticks take the run from 12 past 30, giving a second diamond on top of the first
        // run's one.
        assertTrue(Game.run("tick 19", "inspect 3060 63 10").contains("id:\"minecraft:diamond\",Count:2b"));
    }

    /** An input triggered at tick 3 stalls the run with its status and the machine's failure action (reset) until it comes; then the run finishes. */
    @Test
    void triggeredInputStallsWithTheFailureActionUntilItArrives() {
        MarkedMachineRig.machine("tef_e8", ",\"failure-action\":\"reset\"", INPUT_ABOVE, OUTPUT_BELOW);
        Game.recipe("tef_e8", "tef_e8", 6, "", Game.item("input", "minecraft:coal", 1),
                "{\"type\":\"modularmachinery:item\",\"io-type\":\"input\",\"item\":\"minecraft:apple\",\"triggerTime\":3}",
                Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload");
        MarkedMachineRig.build("tef_e8", 3070, CONTROLLER, INPUT_ABOVE, OUTPUT_BELOW);
        Game.feed(3070, 65, 10, "minecraft:coal");
        // One tick goes to starting the run, so four ticks end with recipeTicks 3, the tick where
        // the apple is checked.
        assertTrue(Game.run("tick 4", "inspect 3070 64 10").contains("recipeTicks:3,"));
        String stalled = Game.run("tick 1", "inspect 3070 64 10", "use 3070 64 10", "screen", "close");
        // With no apple at tick 3, the reset failure action sets progress back to 0 and stores the
        // item input status. The screen opened by use on the controller shows the missing input.
        assertTrue(stalled.contains("recipeTicks:0,") && stalled.contains("statusMessage:\"craftcheck.failure.item.input\""), stalled);
        assertTrue(stalled.contains("Missing input: items"), stalled);
        Game.feed(3070, 65, 10, "minecraft:apple");
        String done = Game.run("tick 6", "inspect 3070 65 10", "inspect 3070 63 10");
        // After the apple arrives, six ticks run the full 6-tick recipe. Coal and apple are both
        // gone from the bus and one diamond is out.
        assertTrue(done.contains("inventory:{Items:[],") && done.contains("id:\"minecraft:diamond\",Count:1b"), done);
    }

    /** The recipe's start, tick ({tick} filled in) and finish commands run as server commands at operator level. */
    @Test
    void recipeCommandsRunAtStartEachTickAndFinish() {
        // Every argument the tef_mark command receives is collected here, so the order in which
        // the recipe's commands ran can be compared as a list.
        List<String> marks = new ArrayList<>();
        Game.run();
        // Registers tef_mark with one word argument; running it appends the word to marks and
        // returns 1.
        ServerLifecycleHooks.getCurrentServer().m_129892_().m_82094_().register(Commands.m_82127_("tef_mark").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("what", StringArgumentType.word()).executes(c -> {
                    marks.add(StringArgumentType.getString(c, "what"));
                    return 1;
                })));
        MarkedMachineRig.machine("tef_e12", "", INPUT_ABOVE, OUTPUT_BELOW);
        // Only the tick command starts with a slash, and the expected list shows that form runs
        // too. {tick} is replaced with the tick number.
        Game.recipe("tef_e12", "tef_e12", 3, ",\"startCommands\":[\"tef_mark start\"],\"tickCommands\":[\"/tef_mark t{tick}\"],"
                + "\"finishCommands\":[\"tef_mark finish\"]", Game.item("input", "minecraft:coal", 1));
        Game.run("/reload");
        MarkedMachineRig.build("tef_e12", 3080, CONTROLLER, INPUT_ABOVE, OUTPUT_BELOW);
        Game.feed(3080, 65, 10, "minecraft:coal");
        Game.run("tick 6");
        // A 3-tick recipe runs its tick command for ticks 0, 1 and 2, between the single start and
        // finish commands.
        assertEquals(List.of("start", "t0", "t1", "t2", "finish"), marks);
    }

    /** Requirement rules: values out of range are clamped, invalid requirement or command shapes reject their recipe file with a logged reason. */
    @Test
    void badRequirementValuesAreClampedOrRejectTheirRecipe() {
        MarkedMachineRig.machine("tef_rq", "", INPUT_ABOVE, OUTPUT_BELOW);
        // Each entry is a file name and one requirement. All are invalid except tef_rq_ok, whose
        // amount of 100 is out of range.
        String[][] files = {
                {"tef_rq_ok", Game.item("input", "minecraft:coal", 100)},
                {"tef_rq_cat", "{\"type\":\"modularmachinery:catalyst\",\"io-type\":\"output\",\"items\":[{\"item\":\"minecraft:emerald\"}]}"},
                {"tef_rq_rate", "{\"type\":\"modularmachinery:fluid_pertick\",\"io-type\":\"input\",\"fluid\":\"minecraft:water\",\"amount\":5,\"chance\":0.5}"},
                {"tef_rq_range", "{\"type\":\"modularmachinery:ingredient_array_input\",\"io-type\":\"input\",\"items\":[{\"item\":\"minecraft:coal\",\"minAmount\":3,\"maxAmount\":2}]}"},
                {"tef_rq_tool", "{\"type\":\"modularmachinery:item_durability\",\"io-type\":\"input\",\"item\":\"minecraft:iron_pickaxe\"}"},
                {"tef_rq_fuel", "{\"type\":\"modularmachinery:item\",\"io-type\":\"output\",\"item\":\"any:fuel\",\"time\":100}"},
                {"tef_rq_nbt", "{\"type\":\"modularmachinery:item\",\"io-type\":\"input\",\"item\":\"minecraft:coal\",\"nbt\":null}"}};
        // Each file becomes a 5-tick recipe for tef_rq that holds only its one requirement.
        for (String[] file : files) Game.recipe("tef_rq", file[0], 5, "", file[1]);
        // startCommands is a plain string here instead of an array, so the whole file is rejected.
        Game.recipe("tef_rq", "tef_rq_cmd", 5, ",\"startCommands\":\"tef_mark x\"", Game.item("input", "minecraft:coal", 1));
        String out = Game.runLogged("/reload", "/modularmachinery recipes tef_rq");
        // Only tef_rq_ok loads, and its 100 coal is clamped to 64.
        assertTrue(out.contains("tef_rq — 1 recipe(s):"), out);
        assertTrue(out.contains("64 x minecraft:coal (INPUT)"), out);
        for (String reason : List.of("tef_rq_cat.json: catalyst is input-only", "tef_rq_rate.json: fluid_pertick is a continuous rate",
                "tef_rq_range.json: minAmount must not exceed maxAmount", "tef_rq_tool.json: item_durability requires a positive consumeDurability",
                "tef_rq_fuel.json: any:fuel is input-only", "tef_rq_nbt.json",
                "tef_rq_cmd.json: 'startCommands' has to be an array of command strings!")) {
            assertTrue(out.contains(reason), reason + "\n" + out);
        }
    }

    /** Output space: a run whose own per-tick output filled the tank holds at full progress with its status, and completes once room is made. */
    @Test
    void finishedRunHoldsUntilItsOutputFits() {
        String out = "0 -1 0 modularmachinery:blockfluidoutputhatch";
        MarkedMachineRig.machine("tef_full", "", INPUT_ABOVE, out);
        // The per-tick lava output gives 200 × 5 = 1000 mB during the run. That fills the output
        // hatch, which leaves no room for the 600 mB final output.
        Game.recipe("tef_full", "tef_full", 5, "", Game.item("input", "minecraft:coal", 1),
                "{\"type\":\"modularmachinery:fluid_pertick\",\"io-type\":\"output\",\"fluid\":\"minecraft:lava\",\"amount\":200}",
                "{\"type\":\"modularmachinery:fluid\",\"io-type\":\"output\",\"fluid\":\"minecraft:lava\",\"amount\":600}");
        Game.run("/reload");
        MarkedMachineRig.build("tef_full", 3090, CONTROLLER, INPUT_ABOVE, out);
        Game.feed(3090, 65, 10, "minecraft:coal");
        String held = Game.run("tick 10", "inspect 3090 64 10", "inspect 3090 63 10");
        // The run holds at recipeTicks 5 of 5, with the fluid output space status.
        assertTrue(held.contains("recipeTicks:5,recipeDuration:5") && held.contains("statusMessage:\"craftcheck.failure.fluid.output.space\""), held);
        assertTrue(held.contains("Amount:1000"), held);
        // Emptying the hatch with a bucket frees the space. Within two ticks the 600 mB is placed
        // and the controller no longer has a recipe running.
        String freed = Game.run("give minecraft:bucket", "use 3090 63 10", "tick 2", "inspect 3090 64 10", "inspect 3090 63 10");
        assertTrue(freed.contains("Amount:600") && !freed.contains("recipeName"), freed);
    }
}
