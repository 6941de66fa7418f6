package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.SneakFormedRig.at;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ME pattern provider as a machine's crafting target, its screen, and the pattern mirror. */
class MEPatternProviderTest {

    @AfterEach
    void home() {
        Game.home();
    }

    /** The give line of a processing pattern of COUNT items IN to one item OUT, in the NBT form AE2's pattern terminal encodes. */
    static String pattern(String in, int count, String out) {
        return "give ae2:processing_pattern 1 {in:[{id:\"" + in + "\",\"#t\":\"ae2:i\",\"#\":" + count + "L}],out:[{id:\"" + out
                + "\",\"#t\":\"ae2:i\",\"#\":1L}]}";
    }

    /** The machine tkl_pp_src of the controller at x and an ME item output bus at x-1 puts 4 coal and 3 iron ingots into the ME network every 2 ticks. */
    static void source(int x, int y, int z) {
        String[] parts = {"-1 0 0 modularmachinery:blockmeitemoutputbus", "0 1 0 minecraft:red_nether_bricks"};
        SneakFormedRig.machine("pp_src", parts);
        Game.recipe("tkl_pp_src", "tkl_pp_src", 2, "", Game.item("output", "minecraft:coal", 4), Game.item("output", "minecraft:iron_ingot", 3));
        Game.run("/reload");
        SneakFormedRig.form("pp_src", x, y, z, parts);
        Game.run("tick 10");
    }

    /** The machine tkl_pp (2 coal to 1 diamond) of the controller at x, a pattern provider at x+1 and an item output bus at x-1 is built and forms. */
    static void formProviderMachine(int x, int y, int z) {
        String[] parts = {"1 0 0 modularmachinery:blockmepatternprovider", "-1 0 0 modularmachinery:blockoutputbus", "0 1 0 minecraft:iron_block"};
        SneakFormedRig.machine("pp", parts);
        Game.recipe("tkl_pp", "tkl_pp", 5, "", Game.item("input", "minecraft:coal", 2), Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload");
        SneakFormedRig.form("pp", x, y, z, parts);
    }

    /** Patterns put in through the provider's screen; AE2's crafting takes a pattern's inputs from the network into the cache and the machine uses them; the screen shows the cache, returns it to the network and switches the work mode. */
    @Test
    void providerTakesCraftingStepsForTheMachine() {
        formProviderMachine(6000, 64, 90);
        // two patterns shift-clicked from the hotbar (panel at 352,172) into the pattern slots
        at(6001, 64, 90, pattern("minecraft:coal", 2, "minecraft:diamond"), "use 6001 64 90", "key 340 down", "click 368 352",
                pattern("minecraft:iron_ingot", 3, "minecraft:gold_ingot"), "click 368 352", "key 340 up", "close");
        String out = Game.run("give minecraft:air 1", "use 6001 64 90 sneak", "screen", "close");
        assertTrue(out.contains("PatternProviderScreen") && out.contains("[1 processing_pattern]"), "sneaking opens AE2's own menu: " + out);
        assertTrue(Game.run("craft 6001 64 90 minecraft:diamond").contains("crafted 0 of 1: missing 2 minecraft:coal"), "an empty network");

        // a machine beside the provider fills the network; the request may name any ME part of it
        source(6003, 64, 90);
        out = Game.run("craft 6001 64 90 minecraft:gold_ingot", "craft 6002 64 90 minecraft:diamond 2");
        assertTrue(out.contains("crafted 1 of 1") && out.contains("crafted 2 of 2"), out);
        out = at(6001, 64, 90, "use 6001 64 90", "tick", "screen", "inspect 6001 64 90");
        assertTrue(out.contains("draws 532,199: [3 iron_ingot]"), "the cache: " + out);
        out = Game.run("tick 12", "inspect 5999 64 90");
        assertTrue(out.contains("id:\"minecraft:diamond\",Count:2b"), "the machine used the delivered coal: " + out);
        out = Game.run("click 575 187", "tick 2", "screen", "inspect 6001 64 90");
        assertTrue(!out.contains("iron_ingot]") && out.contains("cache:{items:[],fluids:[]}"), "returned to the network: " + out);
        out = Game.run("click 593 187", "tick 2", "screen", "close", "inspect 6001 64 90");
        assertTrue(out.contains("Current: Isolated input") && out.contains("workMode:1b"), out);
    }

    /** A mirror linked by memory card lends the provider's cache to a second machine; in isolation mode each pushed pattern's inputs are a group of their own and a run uses one group. */
    @Test
    void mirrorLendsIsolatedGroupsToAnotherMachine() {
        String[] parts = {"1 0 0 modularmachinery:blockmepatternmirrorimage", "-1 0 0 modularmachinery:blockoutputbus", "0 1 0 minecraft:bricks"};
        SneakFormedRig.machine("mirror", parts);
        Game.recipe("tkl_mirror", "tkl_mirror", 5, "", Game.item("input", "minecraft:coal", 3), Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload", "setblock 6004 64 110 modularmachinery:blockmepatternprovider");
        SneakFormedRig.form("mirror", 6000, 64, 110, parts);
        assertTrue(at(6001, 64, 110, "use 6001 64 110").contains("[server] This mirror is not bound to a pattern provider"));
        // link: sneak-use the card on the provider, then use it on the mirror
        String out = at(6004, 64, 110, "give ae2:memory_card 1", "use 6004 64 110 sneak");
        assertTrue(out.contains("[server] Pattern provider position saved to the memory card"), out);
        out = at(6001, 64, 110, "use 6001 64 110", "give minecraft:air 1", "use 6001 64 110");
        assertTrue(out.contains("[server] Mirror bound to the pattern provider from the memory card")
                && out.contains("[server] Bound to the pattern provider at 6004, 64, 110"), out);

        at(6004, 64, 110, pattern("minecraft:coal", 2, "minecraft:diamond"), "use 6004 64 110", "key 340 down", "click 368 352",
                pattern("minecraft:coal", 2, "minecraft:emerald"), "click 368 352", "key 340 up", "click 593 187", "close", "tick");
        source(6006, 64, 110);
        // isolation: 2 + 2 coal in two groups do not make the 3 a run needs
        out = Game.run("craft 6004 64 110 minecraft:diamond", "craft 6004 64 110 minecraft:emerald", "tick 20", "inspect 5999 64 110");
        assertTrue(out.contains("crafted 1 of 1\ncrafted 1 of 1") && !out.contains("id:\"minecraft:diamond\""), out);
        out = Game.run("craft 6004 64 110 minecraft:diamond", "tick 20", "inspect 5999 64 110");
        assertTrue(out.contains("id:\"minecraft:diamond\""), "4 coal in the first group: " + out);
    }

    /** Pattern provider rules: in blocking mode the provider is busy, and crafting skips it, until the cache is used up; a mode change from a closed screen is refused. */
    @Test
    void blockingModeHoldsCraftingBack() {
        formProviderMachine(6000, 64, 170);
        source(6003, 64, 170);
        // work mode: default, isolated, blocking
        at(6001, 64, 170, pattern("minecraft:iron_ingot", 3, "minecraft:gold_ingot"), "use 6001 64 170", "key 340 down", "click 368 352",
                pattern("minecraft:coal", 2, "minecraft:diamond"), "click 368 352", "key 340 up", "click 593 187", "tick", "click 593 187", "tick");
        String out = Game.run("craft 6001 64 170 minecraft:gold_ingot", "craft 6001 64 170 minecraft:diamond");
        assertTrue(out.contains("crafted 1 of 1\ncrafted 0 of 1: every pattern provider with a pattern for minecraft:diamond is busy"),
                "blocked until the cache is empty: " + out);
        out = Game.run("click 575 187", "tick", "craft 6001 64 170 minecraft:diamond");
        assertTrue(out.contains("click 575,187 used") && out.contains("crafted 1 of 1"), out);
        assertTrue(Game.run("tick 8", "inspect 5999 64 170").contains("id:\"minecraft:diamond\""));

        Game.run("close");
        SneakFormedRig.client(() -> ModularmachineryNetwork.PktMEPatternProviderAction.sendWorkMode(new BlockPos(6001, 64, 170), 0));
        assertTrue(Game.run("tick", "inspect 6001 64 170").contains("workMode:2b"), "a closed screen changes no mode");
    }
}
