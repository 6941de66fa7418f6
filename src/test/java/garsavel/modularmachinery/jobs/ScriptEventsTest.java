/*
 * Tests that handlers a script registers through MMEvents and RecipeBuilder receive machine
 * events: formed and update, pre- and post-tick, GUI extra info, factory recipe start, tick and
 * finish. Each test writes a script, reloads, builds a bus machine with BusMachineSteps in x
 * 5000..5099, and gathers the log during the steps of interest. The lines helper turns that log
 * into exact lists of printed messages. The tests check counts and order, how handlers behave when
 * one fails or cancels, and how an edited script is picked up.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The machine events a script's MMEvents handlers receive (world area x 5000..5099). */
class ScriptEventsTest {

    /**
     * Runs after every test so the next test starts from the state Game.home leaves.
     */
    @AfterEach
    void home() {
        Game.home();
    }

    /** The lines of LOG that hold TEXT, each from TEXT on. */
    static List<String> lines(String log, String text) {
        // Keeps log order and drops lines without TEXT. The log line "[Server] tij_ev formed" with
        // TEXT "tij_ev formed" becomes "tij_ev formed", so tests can compare exact lists whatever
        // prefix the log adds.
        return log.lines().filter(l -> l.contains(text)).map(l -> l.substring(l.indexOf(text))).toList();
    }

    @Test
    void machineEventsReachTheScriptHandlers() {
        BusMachineSteps.machine("tij_ev");
        Game.recipe("tij_ev_coal", """
                {"machine": "tij_ev", "registryName": "tij_ev_coal", "recipeTime": 5, "requirements": [
                 {"type": "modularmachinery:item", "io-type": "input", "item": "minecraft:coal", "amount": 1},
                 {"type": "modularmachinery:item", "io-type": "output", "item": "minecraft:diamond", "amount": 1}]}""");
        String script = """
                import mods.modularmachinery.MMEvents;
                import mods.modularmachinery.MachineTickEvent;
                MMEvents.onStructureFormed("tij_ev", (event) => println("tij_ev formed"));
                MMEvents.onStructureUpdate("tij_ev", (event) => println("tij_ev update " + event.controller.isFormed()));
                MMEvents.onMachinePreTick("tij_ev", (event as MachineTickEvent) => println("tij_ev pre"));
                MMEvents.onMachinePostTick("tij_ev", (event) => println("tij_ev post"));
                MMEvents.onControllerGUIRender("tij_ev", (event) => {
                    event.addExtraInfo("tij heat");
                });
                """;
        Game.script("tij_ev", script);
        Game.run("/reload");

        // Only output produced while building, feeding and ticking is captured, so the formed
        // message is counted for this build alone.
        String log = Game.logged(() -> {
            BusMachineSteps.build(5000, 65, 0, "blockcontroller", "tij_ev");
            Game.feed(5000, 66, 0, "minecraft:coal");
            Game.run("tick 10");
        });
        // The controller stands at y 65 here, with the output bus at y 64 and the input bus at y
        // 66.
        String out = Game.run("inspect 5000 64 0", "use 5000 65 0", "screen", "close");
        // After the script is rewritten and reloaded, the GUI must show the new text and not the
        // old one.
        Game.script("tij_ev", script.replace("tij heat", "tij cold"));
        String edited = Game.run("/reload", "use 5000 65 0", "screen", "close");

        assertTrue(out.contains("id:\"minecraft:diamond\",Count:1b"), out);
        assertEquals(List.of("tij_ev formed"), lines(log, "tij_ev formed"));
        assertEquals(List.of("tij_ev update true"), lines(log, "tij_ev update"));
        int pre = lines(log, "tij_ev pre").size();
        // Ten ticks should give at least ten pre-tick lines, each matched by a post-tick line.
        assertTrue(pre >= 10 && pre == lines(log, "tij_ev post").size(), log);
        assertTrue(out.contains(": tij heat\n"), out);
        assertTrue(edited.contains(": tij cold\n") && !edited.contains("tij heat"), edited);
    }

    @Test
    void aFailingHandlerIsSkippedACancelStopsTheRestAndUnformingOnlyUpdates() {
        BusMachineSteps.machine("tij_ev2");
        // The first formed handler calls a method that does not exist. The test expects that
        // failure to be logged and the second formed handler still to print. In the GUI handlers,
        // the first cancels the event, so the second's info must not appear.
        Game.script("tij_ev2", """
                import mods.modularmachinery.MMEvents;
                MMEvents.onStructureFormed("tij_ev2", (event) => event.controller.noSuchMethod());
                MMEvents.onStructureFormed("tij_ev2", (event) => println("tij_ev2 formed"));
                MMEvents.onStructureUpdate("tij_ev2", (event) => println("tij_ev2 update " + event.controller.isFormed()));
                MMEvents.onControllerGUIRender("tij_ev2", (event) => {
                    event.addExtraInfo("tij first");
                    event.setCanceled(true);
                });
                MMEvents.onControllerGUIRender("tij_ev2", (event) => { event.addExtraInfo("tij second"); });
                """);
        Game.run("/reload");

        String log = Game.logged(() -> BusMachineSteps.build(5010, 65, 0, "blockcontroller", "tij_ev2"));
        String screen = Game.run("inspect 5010 65 0", "use 5010 65 0", "screen", "close");
        // Breaking the bus at y 66 and sneak-using the controller unforms the machine, which fires
        // the update handler again but not the formed handler.
        log += Game.runLogged("break 5010 66 0", "use 5010 65 0 sneak");

        assertTrue(log.contains("tij_ev2.zs:2: no method TileController.noSuchMethod takes ()"), log);
        assertEquals(List.of("tij_ev2 formed"), lines(log, "tij_ev2 formed"));
        assertTrue(screen.contains("formed=true") && screen.contains("tij first") && !screen.contains("tij second"), screen);
        assertTrue(log.contains("did not form"), log);
        assertEquals(List.of("tij_ev2 update true", "tij_ev2 update false"), lines(log, "tij_ev2 update"));
    }

    @Test
    void factoryThreadsPostTheirRecipeEventsToTheRecipesHandlers() {
        BusMachineSteps.machine("tij_ev3");
        Game.script("tij_ev3", """
                import mods.modularmachinery.RecipeBuilder;
                RecipeBuilder.newBuilder("tij_ev3_r", "tij_ev3", 3)
                    .addItemInput(<item:minecraft:coal>)
                    .addItemOutput(<item:minecraft:diamond>)
                    .addFactoryStartHandler((e) => println("tij_ev3 start"))
                    .addFactoryPreTickHandler((e) => println("tij_ev3 tick " + e.factoryRecipeThread.getRecipeTicks()))
                    .addFactoryFinishHandler((e) => println("tij_ev3 finish"))
                    .build();
                """);
        Game.run("/reload");

        BusMachineSteps.build(5020, 65, 0, "blockfactorycontroller", "tij_ev3");
        Game.feed(5020, 66, 0, "minecraft:coal");
        String log = Game.runLogged("tick 6", "inspect 5020 64 0");

        assertTrue(log.contains("id:\"minecraft:diamond\",Count:1b"), log);
        // The trailing space in "tij_ev3 " keeps the machine's other messages out. One pre-tick
        // line per recipe tick (0, 1, 2) comes between exactly one start and one finish.
        assertEquals(List.of("tij_ev3 start", "tij_ev3 tick 0", "tij_ev3 tick 1", "tij_ev3 tick 2", "tij_ev3 finish"), lines(log, "tij_ev3 "));
    }
}
