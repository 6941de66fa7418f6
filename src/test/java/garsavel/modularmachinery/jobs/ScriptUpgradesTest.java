/*
 * Tests that upgrades a script declares and binds to items change a machine's recipes once the
 * items sit in an upgrade bus beside the controller. Three tests share one pattern: write a
 * machine with a 20- or 40-tick recipe, load a script and reload, build the machine at its own x,
 * install items, feed coal, tick, and read the block-entity text from inspect. The last test
 * checks only the errors logged when scripts reload. Game.home runs after each test.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Upgrades a script defines and binds to items, installed in an upgrade bus (world area x 5200..5299). */
class ScriptUpgradesTest {
    /**
     * A part offset "DX DY DZ ID" from the controller, one block east of it; buildWithUpgrade
     * therefore installs into x + 1.
     */
    private static final String UPGRADE_BUS = "1 0 0 modularmachinery:blockupgradebus";

    @AfterEach
    void home() {
        // Runs after every test, pass or fail.
        Game.home();
    }

    /** Builds the machine at X 65 0, shift-clicks ITEM into the upgrade bus (returning its screen), feeds a coal. */
    private static String buildWithUpgrade(int x, String machine, String item) {
        BusMachineSteps.build(x, 65, 0, "blockcontroller", machine, UPGRADE_BUS);
        // The returned bus screen is what the tests check for the upgrade's name and description
        // lines.
        String screen = Game.upgrade(x + 1, 65, 0, item);
        // Coal is fed only after the upgrade is installed, so the upgrade is already in place when
        // the craft runs.
        Game.feed(x, 66, 0, "minecraft:coal");
        return screen;
    }

    @Test
    void anUpgradeInTheBusSpeedsTheRecipeShowsItsLinesAndFollowsTheEditedScript() {
        // A 20-tick recipe; with duration(0.5) it takes 10 ticks, so one diamond is out by tick
        // 12.
        BusMachineSteps.machineWithRecipe("tij_up", 20, UPGRADE_BUS);
        String script = """
                import mods.modularmachinery.MachineUpgradeBuilder;
                import mods.modularmachinery.MachineUpgradeHelper;
                MachineUpgradeBuilder.newBuilder("tij_fast", "TIJ Fast", 1.0, 4).duration(0.5)
                    .addBusGUIDescriptions("tij speed")
                    .setBusGUIDescriptionHandler((upgrade) => ["tij x" + upgrade.stackSize])
                    .addRecipeFinishHandler((event, upgrade) => println("tij_fast finished"))
                    .buildAndRegister();
                MachineUpgradeHelper.addFixedUpgrade("minecraft:emerald", "tij_fast");
                """;
        Game.script("tij_up", script);
        Game.run("/reload");

        String screen = buildWithUpgrade(5200, "tij_up", "minecraft:emerald");
        // runLogged also captures the println from the finish handler. The first inspect reads the
        // block below the controller, where the diamond lands, and the second reads the bus's
        // upgrade slot.
        String out = Game.runLogged("tick 12", "inspect 5200 64 0", "inspect 5201 65 0");
        Game.script("tij_up", script.replace("duration(0.5)", "duration(2.0)").replace("tij speed", "tij slow"));
        Game.run("/reload");
        Game.feed(5200, 66, 0, "minecraft:coal");
        // Reopening the bus screen after the reload shows the edited description in place of the
        // old one.
        String edited = Game.run("use 5201 65 0", "screen", "close", "tick 20", "inspect 5200 64 0");
        String late = Game.run("tick 22", "inspect 5200 64 0");

        assertTrue(screen.contains(": 1x TIJ Fast") && screen.contains(": tij speed") && screen.contains(": tij x1"), screen);
        assertTrue(out.contains("inventory:{Items:[{Slot:0,id:\"minecraft:diamond\",Count:1b}]"), out);
        assertTrue(out.contains("upgrades:{Items:[{Slot:0,id:\"minecraft:emerald\",Count:1b}]"), out);
        assertEquals(List.of("tij_fast finished"), ScriptEventsTest.lines(out, "tij_fast finished"));
        assertTrue(edited.contains(": tij slow") && !edited.contains("tij speed"), edited);
        assertTrue(edited.contains("id:\"minecraft:diamond\",Count:1b") && late.contains("id:\"minecraft:diamond\",Count:2b"), edited + late);
    }

    @Test
    void anUpgradeForAnotherMachineIsFlaggedAndIgnored() {
        BusMachineSteps.machineWithRecipe("tij_up2", 20, UPGRADE_BUS);
        // Both machines are written, so addCompatibleMachines can name tij_up3 while the upgrade
        // is installed in tij_up2.
        BusMachineSteps.machineWithRecipe("tij_up3", 20, UPGRADE_BUS);
        Game.script("tij_up2", """
                import mods.modularmachinery.MachineUpgradeBuilder;
                import mods.modularmachinery.MachineUpgradeHelper;
                MachineUpgradeBuilder.newBuilder("tij_only3", "TIJ Only3", 1.0, 4).duration(0.5).addCompatibleMachines("tij_up3").buildAndRegister();
                MachineUpgradeHelper.addFixedUpgrade(<item:minecraft:copper_ingot>, "tij_only3");
                """);
        Game.run("/reload");

        String screen = buildWithUpgrade(5210, "tij_up2", "minecraft:copper_ingot");
        // The incompatible upgrade is ignored, so the recipe keeps its 20 ticks: no diamond at
        // tick 12, one by tick 22.
        String early = Game.run("tick 12", "inspect 5210 64 0");
        String late = Game.run("tick 10", "inspect 5210 64 0");

        assertTrue(screen.contains(": Incompatible") && screen.contains(": Only3"), screen);
        assertFalse(early.contains("minecraft:diamond"), early);
        assertTrue(late.contains("minecraft:diamond"), late);
    }

    @Test
    void upgradesInTwoBusesAddUpOnceEachCraft() {
        String[] buses = {UPGRADE_BUS, "-1 0 0 modularmachinery:blockupgradebus"};
        BusMachineSteps.machineWithRecipe("tij_up5", 40, buses);
        Game.script("tij_up5", """
                import mods.modularmachinery.MachineUpgradeBuilder;
                import mods.modularmachinery.MachineUpgradeHelper;
                MachineUpgradeBuilder.newBuilder("tij_half", "TIJ Half", 1.0, 4).duration(0.5).buildAndRegister();
                MachineUpgradeHelper.addFixedUpgrade("minecraft:gold_ingot", "tij_half");
                """);
        Game.run("/reload");

        BusMachineSteps.build(5220, 65, 0, "blockcontroller", "tij_up5", buses);
        for (int x : new int[] {5221, 5219}) Game.upgrade(x, 65, 0, "minecraft:gold_ingot");
        // Two coal for two crafts, so a second diamond can appear.
        Game.feed(5220, 66, 0, "minecraft:coal 2");
        String first = Game.run("tick 16", "inspect 5220 64 0");
        String second = Game.run("tick 8", "inspect 5220 64 0");

        // Two half-time upgrades make each 40-tick craft take 10 ticks: one diamond after 16 ticks, two after 24.
        assertTrue(first.contains("{Slot:0,id:\"minecraft:diamond\",Count:1b}"), first);
        assertTrue(second.contains("{Slot:0,id:\"minecraft:diamond\",Count:2b}"), second);
    }

    /** Each declaration the upgrade builder or helper refuses stops its script with the file and line. */
    @Test
    void scriptsAreToldOfBadUpgradeDeclarations() {
        BusMachineSteps.machine("tij_up4");
        List<String> bad = List.of(
                "MachineUpgradeBuilder.newBuilder(\"tij_once\", \"Once\", 1.0, 1).buildAndRegister();\n"
                        + "MachineUpgradeBuilder.newBuilder(\"tij_once\", \"Again\", 1.0, 1);",
                "MachineUpgradeBuilder.newBuilder(\"tij_zero\", \"Zero\", 1.0, 0);",
                "MachineUpgradeBuilder.newBuilder(\"tij_bad\", \"Bad\", 1.0, 1).duration(0.0);",
                "MachineUpgradeBuilder.newBuilder(\"tij_bad\", \"Bad\", 1.0, 1).addCompatibleMachines(\"tij_no_such_machine\");",
                "MachineUpgradeBuilder.newBuilder(\"tij_bad\", \"Bad\", 1.0, 1).addModifier(true, \"k\", \"modularmachinery:duration\", \"sideways\", 2.0, 1, false);",
                "MachineUpgradeHelper.addFixedUpgrade(\"minecraft:stick\", \"tij_no_such_upgrade\");",
                "MachineUpgradeHelper.registerSupportedItem(\"tij:no_such_item\");",
                "MachineUpgradeHelper.addUpgradeToItemStack(<item:minecraft:stick>, \"tij_once\");");
        for (int i = 0; i < bad.size(); i++) {
            Game.script("tij_up_bad" + i, "import mods.modularmachinery.MachineUpgradeBuilder;\nimport mods.modularmachinery.MachineUpgradeHelper;\n"
                    + bad.get(i) + "\nprintln(\"tij_up_bad" + i + " went on\");\n");
        }
        // A single reload runs all eight scripts and captures the log that the loop below
        // searches.
        String log = Game.runLogged("/reload");

        for (String error : List.of("tij_up_bad0.zs:4: upgrade 'tij_once' is already registered", "tij_up_bad1.zs:3: maxStack must be at least one",
                "tij_up_bad2.zs:3: duration multiplier must be positive", "tij_up_bad3.zs:3: unknown Modular Machinery machine: tij_no_such_machine",
                "tij_up_bad4.zs:3: modifier io must be input or output", "tij_up_bad5.zs:3: unknown Modular Machinery upgrade: tij_no_such_upgrade",
                "tij_up_bad6.zs:3: unknown item: tij:no_such_item", "tij_up_bad7.zs:3: item does not support Modular Machinery upgrades: minecraft:stick")) {
            assertTrue(log.contains(error), error + " in " + log);
        }
        // A " went on" line would mean some script kept running after its bad declaration.
        assertFalse(log.contains(" went on"), log);
    }
}
