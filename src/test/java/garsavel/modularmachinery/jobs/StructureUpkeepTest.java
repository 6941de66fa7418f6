package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Upkeep while formed, structure modifiers, hidden components. */
class StructureUpkeepTest {

    @AfterEach
    void home() {
        Game.home();
        Game.config("general.clean-custom-data-on-structure-check-failed", false);
    }

    /**
     * A loaded "formed" controller binds its parts again once; a broken structure is noticed
     * within 50 ticks, unforms the controller, drops its running recipe and (when configured) the custom data a script gave it on forming.
     */
    @Test
    void formedControllerIsReboundAfterLoadAndUnformsWhenBroken() {
        Game.machine("tcd_c5", """
                {"registryname":"tcd_c5","localizedname":"TCD Five","parts":[
                 {"x":-1,"y":0,"z":1,"elements":"modularmachinery:blockinputbus"},
                 {"x":0,"y":0,"z":1,"elements":"minecraft:light_gray_glazed_terracotta"}]}""");
        Game.recipe("tcd_c5_slow", """
                {"machine":"tcd_c5","registryName":"tcd_c5_slow","recipeTime":1000,"requirements":[
                 {"type":"modularmachinery:item","io-type":"input","item":"minecraft:coal","amount":1}]}""");
        Game.script("tcd_c5", """
                import mods.modularmachinery.MMEvents;
                MMEvents.onStructureFormed("tcd_c5", (event) => { event.controller.setCustomDataTag({tcd: true}); });
                """);
        Game.moveTo(2160.5, 64, 5.5);
        // The full structure check (game times divisible by 50) binds a fresh part: none may fall in the next few ticks.
        for (long time = 0; time % 50 != 10; ) time = Game.number(Game.run("tick"), "game time (\\d+)");
        Game.run("/reload", "setblock 2160 64 10 modularmachinery:blockcontroller", "setblock 2159 64 11 modularmachinery:blockinputbus",
                "setblock 2160 64 11 minecraft:light_gray_glazed_terracotta", "tick 1");
        // A fresh bus in the part's place is not bound until the controller is loaded from its save.
        Game.run("setblock 2159 64 11 minecraft:air", "setblock 2159 64 11 modularmachinery:blockinputbus");
        assertFalse(Game.run("tick 1", "inspect 2159 64 11").contains("controllerPos"));
        var controller = Game.blockEntity(2160, 64, 10);
        controller.m_142466_(controller.m_187481_());
        assertTrue(Game.run("tick 1", "inspect 2159 64 11").contains("controllerPos:" + new BlockPos(2160, 64, 10).m_121878_() + "L"));

        Game.feed(2159, 64, 11, "minecraft:coal");
        String running = Game.run("tick 5", "inspect 2160 64 10");
        assertTrue(running.contains("recipeName:\"tcd_c5_slow\"") && running.contains("customData:{tcd:1b}"), running);
        Game.config("general.clean-custom-data-on-structure-check-failed", true);
        String broken = Game.run("setblock 2160 64 11 minecraft:stone", "tick 50", "inspect 2160 64 10");
        assertTrue(broken.contains("formed=false"), broken);
        assertFalse(broken.contains("recipeName") || broken.contains("customData"), broken);
    }

    /** A modifier block is accepted in place of the part and, while present, scales the recipe's output and duration. */
    @Test
    void modifierBlockIsAcceptedAndScalesTheRecipe() {
        Game.machine("tcd_c7", """
                {"registryname":"tcd_c7","localizedname":"TCD Seven","parts":[
                 {"x":-1,"y":0,"z":1,"elements":"modularmachinery:blockinputbus"},
                 {"x":0,"y":0,"z":1,"elements":"modularmachinery:blockoutputbus"},
                 {"x":1,"y":0,"z":1,"elements":"minecraft:stone_bricks"}],
                 "modifiers":[{"elements":"minecraft:iron_block","x":1,"y":0,"z":1,"description":"doubles output",
                   "modifier":{"target":"modularmachinery:item","io":"output","operation":1,"multiplier":2},
                   "modifiers":[{"target":"modularmachinery:duration","io":"input","operation":1,"multiplier":0.25}]}]}""");
        Game.recipe("tcd_c7_press", """
                {"machine":"tcd_c7","registryName":"tcd_c7_press","recipeTime":40,"requirements":[
                 {"type":"modularmachinery:item","io-type":"input","item":"minecraft:coal","amount":1},
                 {"type":"modularmachinery:item","io-type":"output","item":"minecraft:diamond","amount":1}]}""");
        Game.moveTo(2240.5, 64, 5.5);
        Game.run("/reload", "setblock 2240 64 10 modularmachinery:blockcontroller", "setblock 2239 64 11 modularmachinery:blockinputbus",
                "setblock 2240 64 11 modularmachinery:blockoutputbus", "setblock 2241 64 11 minecraft:iron_block", "tick 1");
        assertTrue(Game.run("inspect 2240 64 10").contains("machineName:\"tcd_c7\""));
        Game.feed(2239, 64, 11, "minecraft:coal");
        assertTrue(Game.run("tick 12", "inspect 2240 64 11").contains("id:\"minecraft:diamond\",Count:2b"), "twice the output in a quarter of the time");
        Game.run("setblock 2241 64 11 minecraft:stone_bricks");
        Game.feed(2239, 64, 11, "minecraft:coal");
        assertTrue(Game.run("tick 12", "inspect 2240 64 11").contains("id:\"minecraft:diamond\",Count:2b"));
        assertTrue(Game.run("tick 30", "inspect 2240 64 11").contains("id:\"minecraft:diamond\",Count:3b"));
    }

    /**
     * For a machine that hides its components, the client sees air at the formed parts and the controller (the
     * level mixins), a block outside the pattern as it is, and the real blocks again once a broken part unforms it.
     */
    @Test
    void formedPartsAreHiddenOnTheClientUntilUnformed() {
        Game.machine("tcd_c8", """
                {"registryname":"tcd_c8","localizedname":"TCD Eight","hide-components-when-formed":true,"parts":[
                 {"x":0,"y":0,"z":1,"elements":"minecraft:white_stained_glass"}]}""");
        Game.run("/reload", "setblock 2280 64 10 modularmachinery:blockcontroller", "setblock 2280 64 11 minecraft:white_stained_glass",
                "setblock 2280 64 12 minecraft:white_stained_glass", "tick 2");
        String air = "\n  the client sees Block{minecraft:air}\n";
        assertTrue(Game.run("inspect 2280 64 10").contains("formed=true]" + air));
        assertTrue(Game.run("inspect 2280 64 11").contains("white_stained_glass}" + air));
        assertFalse(Game.run("inspect 2280 64 12").contains("the client sees"));
        String unformed = Game.run("break 2280 64 11", "tick 50", "inspect 2280 64 10", "inspect 2280 64 11");
        assertTrue(unformed.contains("formed=false]") && !unformed.contains("the client sees"), unformed);
    }
}
