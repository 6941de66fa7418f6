package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.RecipeProcessingTest.CONTROLLER;
import static garsavel.modularmachinery.jobs.RecipeProcessingTest.IN;
import static garsavel.modularmachinery.jobs.RecipeProcessingTest.OUT;
import static garsavel.modularmachinery.jobs.RecipeProcessingTest.item;
import static garsavel.modularmachinery.jobs.RecipeProcessingTest.recipe;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.integration.crafttweaker.MMEventsFacade;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Section E, E9-E11: modifiers and upgrades, parallel copies, factory threads. */
class RecipeScalingTest {

    @AfterEach
    void home() {
        TefRig.home();
    }

    /**
     * E9: a structure modifier block (+10 ticks, 2x item input), a script's permanent controller modifier (3x duration) with its
     * custom data, and time upgrades (0.5x, at most one counts) together: (10 + 10) x 3 x 0.5 = 30 ticks, two coal taken.
     */
    @Test
    void structureModifiersCustomModifiersAndUpgradesScaleTheRun() {
        String[] parts = {IN, OUT, "1 0 0 modularmachinery:blockcasing", "2 0 0 modularmachinery:blockupgradebus"};
        TefRig.machine("tef_e9", ",\"modifiers\":[{\"x\":1,\"y\":0,\"z\":0,\"elements\":\"minecraft:gold_block\","
                + "\"modifier\":{\"target\":\"modularmachinery:duration\",\"io\":\"input\",\"operation\":0,\"multiplier\":10},"
                + "\"modifiers\":[{\"target\":\"modularmachinery:item\",\"io\":\"input\",\"operation\":1,\"multiplier\":2}]}]", parts);
        Game.recipe("tef_e9", recipe("tef_e9", "tef_e9", 10, "", item("input", "minecraft:coal", 1), item("output", "minecraft:diamond", 1)));
        Game.run("/reload");
        MMEventsFacade.onMachinePreTick("tef_e9", event -> {
            CompoundTag data = new CompoundTag();
            data.m_128405_("tef", 7);
            event.getController().setCustomDataTag(data);
            event.getController().addPermanentModifier("tef_slow", new RecipeModifier("modularmachinery:duration", IOType.INPUT, 3, 1, false));
        });
        parts[2] = "1 0 0 minecraft:gold_block";
        TefRig.build("tef_e9", 3300, CONTROLLER, parts);
        Game.run("give modularmachinery:upgrade_time 2", "use 3302 64 10", "key 340 down", "click 408 360", "key 340 up", "close");
        TefRig.feed(3300, 65, 10, "minecraft:coal 3");
        String run = Game.run("tick 2", "inspect 3300 64 10", "inspect 3300 65 10");
        assertTrue(run.contains("recipeName:\"tef_e9\",recipeTicks:1,recipeDuration:30"), run);
        assertTrue(run.contains("customData:{tef:7}") && run.contains("key:\"tef_slow\""), run);
        assertTrue(run.contains("id:\"minecraft:coal\",Count:1b"), run);
    }

    /** E10: machine parallelism plus a parallel controller's (2 + 4), cut to what the inputs supply (5); an exempt input is taken once; shown in the GUI and The One Probe. */
    @Test
    void parallelizedRecipeRunsAsManyCopiesAsTheInputsSupply() {
        String[] parts = {IN, OUT, "1 0 0 modularmachinery:blockparallelcontroller"};
        TefRig.machine("tef_e10", ",\"parallelism\":2", parts);
        Game.recipe("tef_e10", recipe("tef_e10", "tef_e10", 5, ",\"parallelized\":true", item("input", "minecraft:coal", 2),
                "{\"type\":\"modularmachinery:item\",\"io-type\":\"input\",\"item\":\"minecraft:stick\",\"parallelizeUnaffected\":true}",
                item("output", "minecraft:diamond", 1)));
        Game.run("/reload");
        TefRig.build("tef_e10", 3310, CONTROLLER, parts);
        TefRig.feed(3310, 65, 10, "minecraft:coal 11");
        TefRig.feed(3310, 65, 10, "minecraft:stick 2");
        String run = Game.run("tick 2", "inspect 3310 64 10", "inspect 3310 65 10", "probe 3310 64 10", "give minecraft:air", "use 3310 64 10", "screen", "close");
        assertTrue(run.contains("parallelism:5,"), run);
        assertTrue(run.contains("{Slot:0,id:\"minecraft:coal\",Count:1b},{Slot:1,id:\"minecraft:stick\",Count:1b}"), run);
        assertTrue(run.contains("\nParallelism: 5\n") && run.contains("draws 401,218: Parallelism: 5"), run);
        assertTrue(Game.run("tick 5", "inspect 3310 63 10").contains("id:\"minecraft:diamond\",Count:5b"));
    }

    /** E11: a factory controller runs different recipes on their own threads side by side; one recipe never runs on two threads at once. */
    @Test
    void factoryRunsRecipesOnSeparateThreads() {
        TefRig.machine("tef_e11", "", IN, OUT);
        Game.recipe("tef_e11_a", recipe("tef_e11", "tef_e11_a", 20, "", item("input", "minecraft:coal", 1), item("output", "minecraft:diamond", 1)));
        Game.recipe("tef_e11_b", recipe("tef_e11", "tef_e11_b", 20, "", item("input", "minecraft:apple", 1), item("output", "minecraft:emerald", 1)));
        Game.run("/reload");
        TefRig.build("tef_e11", 3320, "modularmachinery:blockfactorycontroller", IN, OUT);
        TefRig.feed(3320, 65, 10, "minecraft:coal 2");
        TefRig.feed(3320, 65, 10, "minecraft:apple");
        String both = Game.run("tick 10", "inspect 3320 64 10");
        assertTrue(both.contains("recipeName:\"tef_e11_a\"") && both.contains("recipeName:\"tef_e11_b\""), both);
        assertFalse(both.matches("(?s).*tef_e11_a.*tef_e11_a.*"), both);
        assertTrue(Game.run("tick 60", "inspect 3320 63 10").contains("{Slot:0,id:\"minecraft:diamond\",Count:2b},{Slot:1,id:\"minecraft:emerald\",Count:1b}"));
    }

    /** Parallelism rules: max-parallelism caps the machine, a non-parallelizable machine or a non-parallelized recipe runs one copy. */
    @Test
    void parallelismIsCappedOrOffWhereTheDefinitionsSaySo() {
        TefRig.machine("tef_pcap", ",\"parallelism\":8,\"max-parallelism\":3", IN, OUT);
        TefRig.machine("tef_poff", ",\"parallelism\":8,\"parallelizable\":false", IN, OUT);
        Game.recipe("tef_pcap", recipe("tef_pcap", "tef_pcap", 50, ",\"parallelized\":true", item("input", "minecraft:coal", 1)));
        Game.recipe("tef_pcap_one", recipe("tef_pcap", "tef_pcap_one", 50, ",\"parallelized\":false", item("input", "minecraft:apple", 1)));
        Game.recipe("tef_poff", recipe("tef_poff", "tef_poff", 50, ",\"parallelized\":true", item("input", "minecraft:coal", 1)));
        Game.run("/reload");
        TefRig.build("tef_pcap", 3330, CONTROLLER, IN, OUT);
        TefRig.feed(3330, 65, 10, "minecraft:coal 9");
        assertTrue(Game.run("tick 1", "inspect 3330 64 10").contains("parallelism:3,maxParallelism:3"));
        TefRig.build("tef_pcap", 3340, CONTROLLER, IN, OUT);
        TefRig.feed(3340, 65, 10, "minecraft:apple 9");
        assertTrue(Game.run("tick 1", "inspect 3340 64 10").contains("recipeName:\"tef_pcap_one\",recipeTicks:0,recipeDuration:50,parallelism:1,"));
        TefRig.build("tef_poff", 3350, CONTROLLER, IN, OUT);
        TefRig.feed(3350, 65, 10, "minecraft:coal 9");
        assertTrue(Game.run("tick 1", "inspect 3350 64 10").contains("parallelism:1,"));
    }

    /** Factory rules: a recipe bound to a thread name no thread has, or allowed no thread, never starts. */
    @Test
    void factoryRecipeWithoutAPermittedThreadNeverStarts() {
        TefRig.machine("tef_flim", "", IN, OUT);
        Game.recipe("tef_flim_named", recipe("tef_flim", "tef_flim_named", 5, ",\"threadName\":\"tef_core\"", item("input", "minecraft:coal", 1)));
        Game.recipe("tef_flim_none", recipe("tef_flim", "tef_flim_none", 5, ",\"maxThreads\":0", item("input", "minecraft:apple", 1)));
        Game.run("/reload");
        TefRig.build("tef_flim", 3360, "modularmachinery:blockfactorycontroller", IN, OUT);
        TefRig.feed(3360, 65, 10, "minecraft:coal");
        TefRig.feed(3360, 65, 10, "minecraft:apple");
        String out = Game.run("tick 60", "inspect 3360 64 10", "inspect 3360 65 10");
        assertFalse(out.contains("recipeName"), out);
        assertTrue(out.contains("{Slot:0,id:\"minecraft:coal\",Count:1b},{Slot:1,id:\"minecraft:apple\",Count:1b}"), out);
    }
}
