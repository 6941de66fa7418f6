/*
 * Tests the /modularmachinery command tree through the Game harness by typing commands and
 * checking the text they print. A one-time setup writes machine tgh_cmd and its recipe, then
 * reloads, so every test sees them. Each test builds its own controller at a separate x column and
 * points the player at it, because the commands act on the controller being looked at. The
 * register tests also write machine files under the config folder and rely on /reload to load
 * them.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each `/modularmachinery` subcommand, typed by the operator at a controller it looks at. */
class CommandsTest {

    /**
     * Runs once before every test: the pattern and recipe must be on disk before /reload, or list,
     * recipes, check and gui would not see tgh_cmd. Its two parts, the input bus above and the
     * output bus below, are what list reports as "2 part(s)".
     */
    @BeforeAll
    static void definitions() {
        Game.pattern("tgh_cmd", ",\"localizedname\":\"TGH Press\"", Game.INPUT_ABOVE, Game.OUTPUT_BELOW);
        // The recipes and check tests expect this recipe to read 20 ticks, with 8 coal in and 1
        // diamond out.
        Editor.writeRecipe("tgh_cmd", "tgh_cmd_diamond", 20);
        Game.run("/reload");
    }

    @AfterEach
    void home() {
        // Runs after each test so the next one starts from the same place, whatever this one moved
        // or built.
        Game.home();
    }

    /** A controller at (x, 62, 2) with its input bus above (and the output bus below when asked); the player looks at it. */
    private static String controller(int x, boolean output) {
        // Standing at z 5.5 puts the player 3.5 blocks from the controller at z 2, inside the
        // 8-block reach; the status test moves to z 14.5 (12.5 away) to get the refusal.
        Game.moveTo(x + 0.5, 62, 5.5);
        // With output false, air goes below the controller, which leaves the structure one part
        // short for the form test.
        return Game.run("setblock " + x + " 62 2 modularmachinery:blockcontroller",
                "setblock " + x + " 63 2 modularmachinery:blockinputbus",
                "setblock " + x + " 61 2 " + (output ? "modularmachinery:blockoutputbus" : "minecraft:air"), "look " + x + " 62 2");
    }

    @Test
    void listShowsEachLoadedMachineWithItsPartCount() {
        String out = Game.run("/modularmachinery list");
        assertTrue(out.contains("machine definition(s):") && out.contains("  tgh_cmd — 2 part(s)"), out);
    }

    @Test
    void recipesDescribesOneMachinesRecipesAndRefusesAnUnknownMachine() {
        String out = Game.run("/modularmachinery recipes tgh_cmd");
        assertTrue(out.contains("tgh_cmd — 1 recipe(s):") && out.contains("tgh_cmd_diamond on tgh_cmd (20t)")
                && out.contains("8 x minecraft:coal (INPUT)") && out.contains("1 x minecraft:diamond (OUTPUT)"), out);
        assertTrue(Game.run("/modularmachinery recipes").contains("tgh_cmd_diamond on tgh_cmd"));
        // An unknown machine gives command result 0 ("-> 0") and a message, not an empty list.
        out = Game.run("/modularmachinery recipes tgh_none");
        assertTrue(out.contains("-> 0") && out.contains("no recipes for machine 'tgh_none'"), out);
    }

    @Test
    void bindSetsTheMachineOfAGenericControllerOnly() {
        controller(4010, true);
        // The refusal for an unknown name comes first, so the later successful bind is what status
        // reports.
        String out = Game.run("/modularmachinery bind tgh_none", "/modularmachinery bind tgh_cmd", "/modularmachinery status");
        assertTrue(out.contains("no machine definition named 'tgh_none'"), out);
        assertTrue(out.contains("bound controller at 4010, 62, 2 to 'tgh_cmd'") && out.contains("machine=tgh_cmd"), out);
        // A dedicated controller refuses the bind, and status still names alloy_furnace.
        out = Game.run("setblock 4012 62 2 modularmachinery:alloy_furnace_controller", "look 4012 62 2",
                "/modularmachinery bind tgh_cmd", "/modularmachinery status");
        assertTrue(out.contains("This controller is dedicated to 'alloy_furnace'") && out.contains("machine=alloy_furnace formed"), out);
    }

    @Test
    void registerExportsTheSelectionRelativeToTheControllerAndReloadLoadsIt() throws Exception {
        // Removes any tgh_reg.json left by an earlier run; otherwise the third register would hit
        // "already exists".
        Files.deleteIfExists(Game.CONFIG.resolve("machinery").resolve("tgh_reg.json"));
        controller(4050, true);
        // Offsets are taken from the controller at 4050 62 2: the stone at 4051 61 2 becomes x 1,
        // y -1, z 0, and the input bus at 4050 63 2 becomes x 0, y 1, z 0, as asserted below.
        String out = Game.run("setblock 4051 61 2 minecraft:stone", "give modularmachinery:itemconstructtool",
                "use 4051 61 2", "use 4050 63 2 sneak", "look 4050 62 2",
                "/modularmachinery register Bad", "/modularmachinery register tgh_cmd", "/modularmachinery register tgh_reg");
        // "Bad" has a capital letter, so it gets the name-format refusal.
        assertTrue(out.contains("机器名只能使用小写字母、数字、点、下划线和连字符"), out);
        assertTrue(out.contains("machine 'tgh_cmd' is already loaded; choose another name"), out);
        assertTrue(out.contains("saved machine 'tgh_reg'; run /reload to load it"), out);
        String json = Editor.json("machinery", "tgh_reg");
        assertTrue(json.contains("{\"x\":1,\"y\":-1,\"z\":0,\"elements\":\"minecraft:stone\"}")
                && json.contains("\"x\":0,\"y\":1,\"z\":0,\"nbt\":\"{") && json.contains("\"elements\":\"modularmachinery:blockinputbus\""), json);
        // A second register with the same name is refused once the file exists, even before any
        // reload.
        assertTrue(Game.run("/modularmachinery register tgh_reg").contains("machine file already exists: tgh_reg.json"));
        // The reload loads the saved file so it can be listed, bound and formed. List then reports
        // three parts.
        out = Game.run("/reload", "/modularmachinery list", "/modularmachinery bind tgh_reg", "/modularmachinery form");
        assertTrue(out.contains("  tgh_reg — 3 part(s)") && out.contains("machine 'tgh_reg' formed"), out);
    }

    @Test
    void aSelectionRegisteredAtAControllerFacingEastSouthOrWestFormsThere() {
        // Each facing gets its own controller 4 blocks along x and its own name, so the
        // registrations do not collide.
        int x = 4060;
        for (String facing : List.of("east", "south", "west")) {
            Game.moveTo(x + 0.5, 62, 5.5);
            String name = "tgh_reg_" + facing;
            String out = Game.run("setblock " + x + " 62 2 modularmachinery:blockcontroller " + facing, "setblock " + x + " 63 2 modularmachinery:blockinputbus",
                    "setblock " + (x + 1) + " 61 2 minecraft:stone", "give modularmachinery:itemconstructtool", "use " + (x + 1) + " 61 2",
                    "use " + x + " 63 2 sneak", "look " + x + " 62 2", "/modularmachinery register " + name, "/reload",
                    "look " + x + " 62 2", "/modularmachinery bind " + name, "/modularmachinery form");
            assertTrue(out.contains("Controller faces " + facing) && out.contains("machine '" + name + "' formed"), out);
            x += 4;
        }
    }

    @Test
    void formReportsTheMismatchThenFormsTheCompleteStructure() {
        // The bus below is air here, so form names 4020, 61, 2 as the missing output bus.
        controller(4020, false);
        String out = Game.run("/modularmachinery bind tgh_cmd", "/modularmachinery form", "inspect 4020 62 2");
        assertTrue(out.contains("machine did not form:") && out.contains("4020, 61, 2 expected modularmachinery:blockoutputbus")
                && out.contains("formed=false"), out);
        // The player looks at the controller again before form so the command targets it.
        out = Game.run("setblock 4020 61 2 modularmachinery:blockoutputbus", "look 4020 62 2", "/modularmachinery form", "inspect 4020 62 2");
        assertTrue(out.contains("machine 'tgh_cmd' formed; 2 component(s) bound") && out.contains("formed=true"), out);
    }

    @Test
    void checkTellsWhichRequirementBlocksEachRecipe() {
        controller(4030, true);
        // Before any coal arrives, the recipe's start is blocked by its input and 0/1 recipes
        // could run.
        String out = Game.run("/modularmachinery bind tgh_cmd", "/modularmachinery form", "/modularmachinery check");
        assertTrue(out.contains("machine 'tgh_cmd': 2 component(s) reachable")
                && out.contains("tgh_cmd_diamond — canStart=false canFinish=false")
                && out.contains("blocked start: 8 x minecraft:coal (INPUT)") && out.contains("0/1 recipe(s)"), out);
        // Eight coal in the input bus above matches the recipe input, so both checks turn true.
        Game.feed(4030, 63, 2, "minecraft:coal 8");
        out = Game.run("look 4030 62 2", "/modularmachinery check");
        assertTrue(out.contains("canStart=true canFinish=true") && out.contains("1/1 recipe(s) could run"), out);
    }

    @Test
    void statusNamesTheBoundMachineAndRefusesWhatIsNoController() {
        controller(4040, true);
        // A freshly placed controller reports <unbound> and not formed.
        assertTrue(Game.run("/modularmachinery status").contains("controller 4040, 62, 2: machine=<unbound> formed=false"));
        String out = Game.run("/modularmachinery bind tgh_cmd", "/modularmachinery form", "/modularmachinery status");
        assertTrue(out.contains("controller 4040, 62, 2: machine=tgh_cmd formed=true"), out);
        // The player now looks at the input bus above, which status and check refuse as not a
        // controller.
        out = Game.run("look 4040 63 2", "/modularmachinery status", "/modularmachinery check");
        assertTrue(out.contains("the block at 4040, 63, 2 is not a machine controller"), out);
        Game.moveTo(4040.5, 62, 14.5);
        out = Game.run("look 4040 62 2", "/modularmachinery status");
        assertTrue(out.contains("look at a machine controller within 8 blocks"), out);
    }

    @Test
    void guiOpensTheMachineEditorOverTheLoadedDefinitions() {
        // A result of 1 means the gui command ran.
        String out = Editor.open() + Editor.screen();
        assertTrue(out.contains("/modularmachinery gui -> 1") && out.contains("ScreenMachineEditor \"Modular Machinery Editor\""), out);
        Editor.machine("tgh_cmd");
        out = Editor.screen();
        assertTrue(out.contains(": TGH Press") && out.contains(": tgh_cmd_dia") && out.contains("[1 coal]"), out);
    }

    @Test
    void everySubcommandNeedsAnOperator() {
        // The finally block restores operator rights so later tests can still run commands.
        Editor.operator(false);
        try {
            String out = Game.run("/modularmachinery list", "/modularmachinery gui", "screen");
            // Both commands return 0 and print neither the list nor the editor screen.
            assertTrue(out.contains("/modularmachinery list -> 0") && out.contains("/modularmachinery gui -> 0"), out);
            assertFalse(out.contains("machine definition(s)") || out.contains("ScreenMachineEditor"), out);
        } finally {
            Editor.operator(true);
        }
    }
}
