package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.SneakFormedRig.at;
import static garsavel.modularmachinery.jobs.SneakFormedRig.network;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ME fluid and gas buses between machines and one ME network, their cards and settings. */
class MEFluidGasBusTest {

    @AfterEach
    void home() {
        Game.home();
    }

    /** A tank configured from a carried bucket is kept full from what the output bus drained into the network; a capacity card makes it four times bigger; the card copies the configuration. */
    @Test
    void fluidBusesMoveFluidThroughTheNetwork() {
        network("fluid", 6000, 64, 50, "modularmachinery:blockmefluidoutputbus", "modularmachinery:blockmefluidinputbus",
                Game.requirement("fluid", "output", "\"fluid\":\"minecraft:water\",\"amount\":6000"),
                Game.requirement("fluid", "input", "\"fluid\":\"minecraft:water\",\"amount\":1000"));
        // panel at 370,154: carry the bucket from the hotbar, click the first config slot, put it back
        at(6002, 64, 50, "give minecraft:water_bucket 1", "use 6002 64 50", "click 386 369", "click 386 197", "click 386 369", "tick 30");
        String out = Game.run("scroll 386 240 0", "screen");
        assertTrue(out.contains(": Stored: ") && out.contains(" mB "), "the stored bar's tooltip: " + out);
        out = Game.run("close", "inspect 6002 64 50", "inspect 6004 64 50");
        long filled = Game.number(out, "tanks:\\[\\{FluidName:\"minecraft:water\",Amount:(\\d+)\\}");
        assertTrue(filled > 4000 && filled <= 8000, out);
        assertTrue(out.contains("fluidConfig:[{FluidName:\"minecraft:water\""), out);
        assertTrue(out.contains("id:\"minecraft:diamond\""), "the consumer used the water: " + out);

        Game.run("give ae2:capacity_card 1", "use 6002 64 50", "key 340 down", "click 386 369", "key 340 up", "close", "tick 60");
        out = Game.run("inspect 6002 64 50");
        assertTrue(Game.number(out, "tanks:\\[\\{FluidName:\"minecraft:water\",Amount:(\\d+)\\}") > 8000, "one card: 32000 mB a tank: " + out);

        Game.run("give ae2:memory_card 1", "use 6002 64 50 sneak", "setblock 6002 70 50 modularmachinery:blockmefluidinputbus");
        out = at(6002, 70, 50, "use 6002 70 50", "inspect 6002 70 50");
        assertTrue(out.contains("[server] chat.ae2.settings_loaded") && out.contains("fluidConfig:[{FluidName:\"minecraft:water\""), out);
    }

    /** Gas a machine puts into the gas output bus reaches a gas input bus configured from a carried chemical tank, which keeps its tank full for the consumer; the memory card copies the configuration. */
    @Test
    void gasBusesMoveGasThroughTheNetwork() {
        network("gas", 6000, 64, 70, "modularmachinery:blockmegasoutputbus", "modularmachinery:blockmegasinputbus",
                Game.requirement("gas", "output", "\"gas\":\"mekanism:hydrogen\",\"amount\":3000"),
                Game.requirement("gas", "input", "\"gas\":\"mekanism:hydrogen\",\"amount\":1000"));
        long filled;
        // panel at 375,154: carry the tank from the hotbar, click the first config slot, put it back
        String out = at(6002, 64, 70, "give mekanism:basic_chemical_tank 1 {gasName:\"mekanism:hydrogen\",amount:8000L}", "use 6002 64 70",
                "click 391 369", "click 391 197", "click 391 369", "tick 30", "scroll 391 240 0", "screen");
        assertTrue(out.contains("draws 383,174: Online") && out.contains(" / 8000 mB"), out);
        out = Game.run("close", "inspect 6002 64 70", "inspect 6004 64 70");
        filled = Game.number(out, "gasTanks:\\[\\{gasName:\"mekanism:hydrogen\",amount:(\\d+)L");
        assertTrue(filled > 4000 && filled <= 8000, out);
        assertTrue(out.contains("id:\"minecraft:diamond\""), "the consumer used the gas: " + out);

        Game.run("give ae2:capacity_card 1", "use 6002 64 70", "key 340 down", "click 391 369", "key 340 up", "close", "tick 60");
        out = Game.run("inspect 6002 64 70");
        assertTrue(Game.number(out, "gasTanks:\\[\\{gasName:\"mekanism:hydrogen\",amount:(\\d+)L") > 8000, "one card: 32000 a tank: " + out);

        Game.run("give ae2:memory_card 1", "use 6002 64 70 sneak", "setblock 6002 70 70 modularmachinery:blockmegasinputbus");
        out = at(6002, 70, 70, "use 6002 70 70", "inspect 6002 70 70");
        assertTrue(out.contains("[server] chat.ae2.settings_loaded") && out.contains("gasConfig:[{gasName:\"mekanism:hydrogen\""), out);
    }

    /** ME fluid bus rules: a removed capacity card sends the fluid above the smaller capacity back; a right click clears a tank's configuration and its fluid goes back too. */
    @Test
    void smallerOrClearedTanksGiveFluidBack() {
        network("fluid", 6000, 64, 150, "modularmachinery:blockmefluidoutputbus", "modularmachinery:blockmefluidinputbus",
                Game.requirement("fluid", "output", "\"fluid\":\"minecraft:water\",\"amount\":6000"),
                Game.requirement("fluid", "input", "\"fluid\":\"minecraft:lava\",\"amount\":1000"));
        at(6002, 64, 150, "give minecraft:water_bucket 1", "use 6002 64 150", "click 386 369", "click 386 197", "click 386 369",
                "give ae2:capacity_card 1", "key 340 down", "click 386 369", "key 340 up", "tick 80");
        String tank = "tanks:\\[\\{FluidName:\"minecraft:water\",Amount:(\\d+)\\}";
        assertTrue(Game.number(Game.run("inspect 6002 64 150"), tank) > 8000);
        // the card shift-clicked out of the first upgrade slot (557,162)
        String out = Game.run("key 340 down", "click 565 170", "key 340 up", "tick 30", "inspect 6002 64 150");
        assertTrue(Game.number(out, tank) == 8000 && out.contains("upgrades:{Items:[]"), out);
        out = Game.run("click 386 197 1", "tick 30", "inspect 6002 64 150");
        assertTrue(out.contains("tanks:[{FluidName:\"minecraft:empty\"") && out.contains("fluidConfig:[{FluidName:\"minecraft:empty\""), out);
    }
}
