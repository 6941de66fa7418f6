/*
 * Tests of what a script adds to an already defined machine: a multiblock modifier, a named
 * factory core thread, and a smart-interface data type. Each test writes a script, reloads, builds
 * with BusMachineSteps in x 5300..5399, then runs ticks and reads inspect, probe or screen output.
 * Two of the tests edit the script or the GUI value and check that the machine follows the change.
 * The last test writes several scripts with one bad declaration each and checks that each failure
 * is reported with its file and line while a good script still runs.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What a script adds to a loaded machine: multiblock modifiers, core threads, smart-interface types (x 5300..5399). */
class ScriptMachineExtensionsTest {

    /**
     * Runs after every test so the next test starts from the state Game.home leaves.
     */
    @AfterEach
    void home() {
        Game.home();
    }

    /** The multiblock modifier applies only while all its cells stand. */
    @Test
    void aMultiblockModifierAppliesWhileItsCellsStand() {
        // The recipe takes 20 ticks unmodified, which the tick counts below depend on.
        BusMachineSteps.machineWithRecipe("tij_mb", 20);
        Game.script("tij_mb", """
                import mods.modularmachinery.MultiBlockModifierBuilder;
                MultiBlockModifierBuilder.newBuilder("tij_boost").addCell("modularmachinery:blockcasing", -1, 0, 0)
                    .addModifier("modularmachinery:duration", "input", 1, 0.5).addToMachine("tij_mb");
                """);
        Game.run("/reload");

        BusMachineSteps.build(5300, 65, 0, "blockcontroller", "tij_mb", "-1 0 0 modularmachinery:blockcasing");
        Game.feed(5300, 66, 0, "minecraft:coal");
        // Worked: 20 x 0.5 = 10 ticks, which fits in 12, so the boosted run has made one diamond.
        String boosted = Game.run("tick 12", "inspect 5300 64 0");
        // x 5299 is the controller's x minus 1, so this breaks the modifier's only cell.
        Game.run("break 5299 65 0");
        Game.feed(5300, 66, 0, "minecraft:coal");
        String plain = Game.run("tick 12", "inspect 5300 64 0");

        assertTrue(boosted.contains("id:\"minecraft:diamond\",Count:1b"), boosted);
        assertTrue(plain.contains("id:\"minecraft:diamond\",Count:1b"), plain);
        assertTrue(Game.run("tick 10", "inspect 5300 64 0").contains("id:\"minecraft:diamond\",Count:2b"));
    }

    @Test
    void aCoreThreadRunsItsRecipesOnTheFactoryAndFollowsTheEditedScript() {
        BusMachineSteps.machineWithRecipe("tij_core", 10);
        String script = """
                import mods.modularmachinery.FactoryRecipeThread;
                FactoryRecipeThread.createCoreThread("tij_furnace").addRecipe("tij_core_r").addToMachine("tij_core");
                """;
        Game.script("tij_core", script);
        Game.run("/reload");

        BusMachineSteps.build(5310, 65, 0, "blockfactorycontroller", "tij_core");
        Game.feed(5310, 66, 0, "minecraft:coal");
        // Three ticks into the 10-tick recipe, the probe shows the core thread's name with its
        // state.
        String running = Game.run("tick 3", "probe 5310 65 0");
        String done = Game.run("tick 10", "inspect 5310 64 0");
        Game.script("tij_core", script.replace("tij_furnace", "tij_kiln"));
        Game.feed(5310, 66, 0, "minecraft:coal");
        String edited = Game.run("/reload", "tick 3", "probe 5310 65 0");

        assertTrue(running.contains("tij_furnace: Working"), running);
        assertTrue(done.contains("id:\"minecraft:diamond\",Count:1b"), done);
        assertTrue(edited.contains("tij_kiln: Working") && !edited.contains("tij_furnace"), edited);
    }

    @Test
    void aSmartInterfaceTypeTakesThePlayersValueForTheRecipe() {
        // The smart interface stands at -1 0 0 from the controller, which is x 5319 in the world.
        String smartInterface = "-1 0 0 modularmachinery:blocksmartinterface";
        BusMachineSteps.machine("tij_si", smartInterface);
        // The type's default value 3.0 differs from the 7.0 the recipe asks for, so the recipe
        // waits until a player changes the value.
        Game.script("tij_si", """
                import mods.modularmachinery.MachineModifier;
                import mods.modularmachinery.SmartInterfaceType;
                import mods.modularmachinery.RecipeBuilder;
                import mods.modularmachinery.MMEvents;
                MachineModifier.addSmartInterfaceType("tij_si", SmartInterfaceType.create("tij_speed", 3.0));
                RecipeBuilder.newBuilder("tij_si_r", "tij_si", 2).addItemInput(<item:minecraft:coal>)
                    .addSmartInterfaceDataInput("tij_speed", 7.0).addItemOutput(<item:minecraft:diamond>).build();
                MMEvents.onSmartInterfaceUpdate("tij_si", (e) => println("tij_si update " + e.newData.getNumber()));
                """);
        Game.run("/reload");

        BusMachineSteps.build(5320, 65, 0, "blockcontroller", "tij_si", smartInterface);
        Game.feed(5320, 66, 0, "minecraft:coal");
        String before = Game.run("tick 5", "inspect 5320 64 0", "use 5319 65 0", "screen");
        // Three backspaces (GLFW key 259) clear the three characters of "3.0" before 7 is typed.
        // The update handler should then print 7.0 once, and the recipe runs in the next 5 ticks.
        String after = Game.runLogged("click 450 290", "key 259", "key 259", "key 259", "type 7", "click 530 290", "close", "tick 5", "inspect 5320 64 0");

        assertTrue(before.contains(": tij_speed: 3.0") && !before.contains("minecraft:diamond"), before);
        assertEquals(List.of("tij_si update 7.0"), ScriptEventsTest.lines(after, "tij_si update"));
        assertTrue(after.contains("id:\"minecraft:diamond\",Count:1b"), after);
    }

    /** A script naming an unknown machine (or declaring a bad extension) logs its error with file and line; the other scripts still run. */
    @Test
    void scriptsAreToldOfBadMachineExtensionsAndTheOthersStillRun() {
        // Each entry is one bad declaration, and each goes into a script of its own so one failure
        // cannot hide another.
        List<String> bad = List.of(
                "MultiBlockModifierBuilder.newBuilder(\"tij_x\").addCell(\"modularmachinery:blockcasing\", 1, 0, 0)"
                        + ".addModifier(\"modularmachinery:duration\", \"input\", 1, 2.0).addToMachine(\"tij_no_such_machine\");",
                "MultiBlockModifierBuilder.newBuilder(\"tij_x\").addModifier(\"modularmachinery:duration\", \"input\", 1, 2.0).build();",
                "MultiBlockModifierBuilder.newBuilder(\"tij_x\").addModifier(\"modularmachinery:duration\", \"input\", 2, 2.0);",
                "FactoryRecipeThread.createCoreThread(\" \");",
                "FactoryRecipeThread.createCoreThread(\"tij_t\").addRecipe(\"tij_core_r\").addToMachine(\"tij_no_such_machine\");",
                "MachineModifier.setMaxThreads(\"tij_core\", -1);",
                "SmartInterfaceType.create(\"\", 1.0);",
                "MachineModifier.addSmartInterfaceType(\"tij_no_such_machine\", SmartInterfaceType.create(\"tij_t\", 1.0));");
        for (int i = 0; i < bad.size(); i++) {
            Game.script("tij_ext_bad" + i, """
                    import mods.modularmachinery.MultiBlockModifierBuilder;
                    import mods.modularmachinery.FactoryRecipeThread;
                    import mods.modularmachinery.MachineModifier;
                    import mods.modularmachinery.SmartInterfaceType;
                    """ + bad.get(i) + "\nprintln(\"tij_ext_bad" + i + " went on\");\n");
        }
        // A script with no error, used to show that the failing scripts don't stop the others.
        Game.script("tij_ext_good", "println(\"tij_ext_good ran\");\n");
        String log = Game.runLogged("/reload");

        for (String error : List.of("tij_ext_bad0.zs:5: unknown Modular Machinery machine: tij_no_such_machine",
                "tij_ext_bad1.zs:5: a multiblock modifier needs at least one cell", "tij_ext_bad2.zs:5: modifier operation must be 0 (add) or 1 (multiply)",
                "tij_ext_bad3.zs:5: core factory thread name cannot be empty", "tij_ext_bad4.zs:5: unknown Modular Machinery machine: tij_no_such_machine",
                "tij_ext_bad5.zs:5: maxThreads cannot be negative", "tij_ext_bad6.zs:5: smart interface type cannot be blank",
                "tij_ext_bad7.zs:5: unknown Modular Machinery machine: tij_no_such_machine")) {
            assertTrue(log.contains(error), error + " in " + log);
        }
        assertFalse(log.contains(" went on"), log);
        assertTrue(log.contains("tij_ext_good ran"), log);
    }
}
