/*
 * Builds small coal-burning generator machines in the test world, starts a run, then reads The One
 * Probe text for the controller and each part. Each test writes the machine and its recipe through
 * generator, which reloads before anything is built. The test then builds, feeds the bus above the
 * controller and ticks, so the probe shows a machine that is actually working.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What The One Probe shows on a machine's controller and parts (world area x 5600..5699). */
class ProbeTest {
    /**
     * The energy output hatch, one block east of the controller; the parts probe at 5601 reads it
     * back as the 100000 FE variant.
     */
    private static final String HATCH = "1 0 0 modularmachinery:blockenergyoutputhatch";

    @AfterEach
    void home() {
        Game.home();
    }

    /** Writes machine NAME (with PARTS) and its 40-tick recipe: a coal in, 25 FE/t out. */
    private static void generator(String name, String... parts) {
        // The machine and recipe are written before the single /reload at the end, so one reload
        // picks up both files.
        BusMachineSteps.machine(name, parts);
        Game.recipe(name + "_burn", """
                {"machine": "%s", "registryName": "%s_burn", "recipeTime": 40, "requirements": [
                 {"type": "modularmachinery:item", "io-type": "input", "item": "minecraft:coal", "amount": 1},
                 {"type": "modularmachinery:energy", "io-type": "output", "energyPerTick": 25}]}""".formatted(name, name));
        Game.run("/reload");
    }

    @Test
    void aWorkingControllerAndItsPartsShowTheirState() {
        generator("tij_pr", HATCH);
        BusMachineSteps.build(5600, 65, 0, "blockcontroller", "tij_pr", HATCH);
        Game.feed(5600, 66, 0, "minecraft:coal");
        // After five ticks of the 40-tick recipe, 10% progress means 4 ticks of work, since
        // starting the run takes up one tick.
        String controller = Game.run("tick 5", "probe 5600 65 0");
        String parts = Game.run("probe 5601 65 0", "probe 5600 66 0");

        assertTrue(controller.startsWith("ticked 5 (game time "), controller);
        assertTrue(controller.contains("\nMachine: tij_pr\nStructure formed\nBound components: 3\nEnergy output: 25 FE/t\n"), controller);
        assertTrue(controller.contains("\nWorking\nProgress:   10%\n"), controller);
        // equals rather than contains: the two probes together must print exactly these two lines,
        // the hatch first and then the bus.
        assertTrue(parts.equals("Variant: normal (100000 FE)\nVariant: normal (6 slots)\n"), parts);
    }

    @Test
    void unformedControllersFactoriesAndParallelControllersShowTheirOwnLines() {
        // The parallel controller sits west of the factory controller, at x 5609, which is probed
        // on its own below.
        String[] parts = {HATCH, "-1 0 0 modularmachinery:blockparallelcontroller"};
        generator("tij_pr2", parts);
        BusMachineSteps.build(5610, 65, 0, "blockfactorycontroller", "tij_pr2", parts);
        Game.feed(5610, 66, 0, "minecraft:coal");
        String factory = Game.run("tick 5", "probe 5610 65 0");
        String parallel = Game.run("probe 5609 65 0");
        // A lone controller placed by setblock has no bound machine, so its probe ends with the
        // unformed lines.
        String unformed = Game.run("setblock 5620 65 0 modularmachinery:blockcontroller", "probe 5620 65 0");

        assertTrue(factory.contains("\nWorking\n") && factory.contains("\nThreads: 1 / ") && factory.contains("\nThread #0: Working\nProgress:   13%\n"), factory);
        assertTrue(parallel.contains("Parallelism: ") && parallel.contains("Max parallelism: "), parallel);
        assertTrue(unformed.endsWith("\nMachine: -\nNo structure formed\n"), unformed);
    }
}
