package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The controller block and its GUI, ownership protection (the factory controller is in RecipeScalingTest). */
class ControllerBlocksTest {

    @AfterEach
    void home() {
        Game.home();
        Game.config("general.enable-security-system", false);
    }

    /** The comparator reading of the block at x y z (the game asks the block, no console line shows it). */
    static int comparator(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = Game.level().m_8055_(pos);
        return state.m_60734_().m_6782_(state, Game.level(), pos);
    }

    /**
     * A placed controller faces the player and belongs to the placer; formed it shows FORMED,
     * its GUI the structure, crafting status and progress; the comparator reads 15 crafting, 1
     * formed and idle; breaking it drops the blueprint from its slot.
     */
    @Test
    void controllerPlacesFormsShowsStatusAndDropsItsBlueprint() {
        Game.machine("tcd_d1", """
                {"registryname":"tcd_d1","localizedname":"TCD Controller","parts":[
                 {"x":-1,"y":0,"z":1,"elements":"modularmachinery:blockinputbus"},
                 {"x":0,"y":0,"z":1,"elements":"modularmachinery:blockoutputbus"},
                 {"x":0,"y":-1,"z":1,"elements":"minecraft:chiseled_stone_bricks"}]}""");
        Game.recipe("tcd_d1_slow", """
                {"machine":"tcd_d1","registryName":"tcd_d1_slow","recipeTime":40,"requirements":[
                 {"type":"modularmachinery:item","io-type":"input","item":"minecraft:coal","amount":1},
                 {"type":"modularmachinery:item","io-type":"output","item":"minecraft:diamond","amount":1}]}""");
        Game.moveTo(2500.5, 64, 5.5);
        Game.run("/reload", "setblock 2500 64 11 modularmachinery:blockoutputbus", "setblock 2499 64 11 modularmachinery:blockinputbus",
                "setblock 2500 63 11 minecraft:chiseled_stone_bricks", "give modularmachinery:blockcontroller 1", "use 2500 64 11 sneak");
        String placed = Game.run("tick 1", "inspect 2500 64 10");
        assertTrue(placed.contains("[facing=north,formed=true]") && placed.contains("owner:[I;"), placed);
        assertEquals(1, comparator(2500, 64, 10));

        Game.feed(2499, 64, 11, "minecraft:coal");
        String gui = Game.run("give minecraft:air 1", "tick 10", "use 2500 64 10", "screen");
        assertTrue(gui.contains("TCD Controller") && gui.contains("draws 401,197: Crafting") && gui.contains("Progress: 2"), gui);
        assertEquals(15, comparator(2500, 64, 10));

        Game.run("close", Game.blueprint("tcd_d1"), "use 2500 64 10");
        assertTrue(Game.run("inspect 2500 64 10").contains("itemblueprint"));
        assertTrue(Game.run("break 2500 64 10").contains("broke"));
        String drops = Game.pickUp(2500, 64, 10);
        assertTrue(drops.contains("1 itemblueprint {dynamicmachine:\"modularmachinery:tcd_d1\"}"), drops);
    }

    /**
     * With the security system on, another player's controller cannot be broken, its
     * pick-block item carries the owner and cannot be placed by anyone else; one's own can.
     */
    @Test
    void securitySystemProtectsOtherPlayersControllers() {
        Game.moveTo(2540.5, 64, 5.5);
        Game.run("setblock 2540 64 11 minecraft:stone", "give modularmachinery:blockcontroller 1 {owner:[I;1,2,3,4]}",
                "use 2540 64 11 sneak");
        assertTrue(Game.run("inspect 2540 64 10").contains("owner:[I;1,2,3,4]"), "an owner in the item wins over the placer");
        Game.config("general.enable-security-system", true);
        assertTrue(Game.run("break 2540 64 10").contains("could not break"));

        BlockPos pos = new BlockPos(2540, 64, 10);
        BlockState state = Game.level().m_8055_(pos);
        var picked = state.m_60734_().getCloneItemStack(state, null, Game.level(), pos, null);
        assertEquals("{owner:[I;1,2,3,4]}", String.valueOf(picked.m_41783_()));
        Game.run("setblock 2542 64 11 minecraft:stone", "give modularmachinery:blockcontroller 1 " + picked.m_41783_(), "use 2542 64 11 sneak");
        assertFalse(Game.run("inspect 2542 64 10").contains("blockcontroller"), "another's controller item is not placed");

        Game.run("give modularmachinery:blockcontroller 1", "use 2542 64 11 sneak");
        assertTrue(Game.run("break 2542 64 10").contains("broke"));
    }
}
