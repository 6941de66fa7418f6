package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Automatic and manual formation, rotation, dynamic sections, binding and selector tags. */
class FormationTest {

    @AfterEach
    void home() {
        Game.home();
    }

    /** An unformed controller forms the first fitting machine by itself, backing off between tries (a blueprint-only machine, formed by its blueprint, is in WorldToolsTest). */
    @Test
    void controllerFormsByItselfAndByItsBlueprint() {
        Game.machine("tcd_c1", """
                {"registryname":"tcd_c1","localizedname":"TCD One","parts":[
                 {"x":1,"y":0,"z":1,"elements":"modularmachinery:blockinputbus"},
                 {"x":0,"y":0,"z":1,"elements":"minecraft:white_wool"}]}""");
        Game.run("/reload", "setblock 2000 64 10 modularmachinery:blockcontroller", "tick 1");
        Game.run("setblock 2001 64 11 modularmachinery:blockinputbus", "setblock 2000 64 11 minecraft:white_wool", "tick 20");
        assertTrue(Game.run("inspect 2000 64 10").contains("formed=false"), "the next try waits 30 ticks");
        String formed = Game.run("tick 15", "inspect 2000 64 10", "inspect 2001 64 11");
        assertTrue(formed.contains("formed=true") && formed.contains("machineName:\"tcd_c1\""), formed);
        assertTrue(formed.contains("controllerPos:" + new BlockPos(2000, 64, 10).m_121878_() + "L"), formed);
    }

    /** Sneak-use with an empty hand detects the structure, forms it and reports, or sends the mismatch report. */
    @Test
    void sneakUseDetectsFormsOrReportsMismatches() {
        Game.machine("tcd_c2", """
                {"registryname":"tcd_c2","localizedname":"TCD Two","parts":[
                 {"x":0,"y":0,"z":1,"elements":"minecraft:magma_block"},
                 {"x":0,"y":1,"z":1,"elements":"modularmachinery:blockinputbus"}]}""");
        Game.moveTo(2040.5, 64, 5.5);
        Game.run("/reload", "give minecraft:air 1");
        Game.run("setblock 2040 64 10 modularmachinery:blockcontroller", "setblock 2040 64 11 minecraft:magma_block",
                "setblock 2040 65 11 modularmachinery:blockinputbus");
        String out = Game.run("use 2040 64 10 sneak");
        assertTrue(out.contains("[server] Structure detected: TCD Two"), out);
        assertTrue(out.contains("[server] TCD Two formed with 1 components"), out);

        out = Game.run("setblock 2040 65 11 minecraft:stone", "setblock 2040 64 11 minecraft:quartz_block", "use 2040 64 10 sneak",
                "inspect 2040 64 10");
        assertTrue(out.contains("[server] The structure did not form."), out);
        assertTrue(out.contains("[server]   2040, 64, 11 expected minecraft:magma_block but found minecraft:quartz_block"), out);
        assertTrue(out.contains("[server]   2040, 65, 11 expected modularmachinery:blockinputbus"), out);
        assertTrue(out.contains("formed=false"), "a failed try unforms the controller: " + out);
    }

    /** A controller facing east or south matches the turned pattern, block states turned too. */
    @Test
    void turnedControllerMatchesTurnedPatternAndStates() {
        Game.machine("tcd_c3", """
                {"registryname":"tcd_c3","localizedname":"TCD Three","parts":[
                 {"x":1,"y":0,"z":0,"elements":"minecraft:quartz_stairs@0"},
                 {"x":0,"y":0,"z":2,"elements":"minecraft:note_block"}]}""");
        Game.moveTo(2086.5, 64, 10.5);
        Game.run("/reload", "give minecraft:air 1");
        // Facing east: pattern +x lies at world +z, pattern +z at world -x; the east stairs face south.
        Game.run("setblock 2080 64 10 modularmachinery:blockcontroller east", "setblock 2080 64 11 minecraft:quartz_stairs south",
                "setblock 2078 64 10 minecraft:note_block");
        String east = Game.run("use 2080 64 10 sneak");
        assertTrue(east.contains("TCD Three formed"), east);
        String wrong = Game.run("setblock 2080 64 11 minecraft:quartz_stairs east", "use 2080 64 10 sneak");
        assertTrue(wrong.contains("found Block{minecraft:quartz_stairs}[facing=east,half=bottom,waterlogged=false] — SAME BLOCK, DIFFERENT STATE"), wrong);
        // Facing south: everything turned half round.
        Game.moveTo(2090.5, 64, 14.5);
        Game.run("setblock 2090 64 10 modularmachinery:blockcontroller south",
                "setblock 2089 64 10 minecraft:quartz_stairs west", "setblock 2090 64 8 minecraft:note_block");
        String south = Game.run("use 2090 64 10 sneak");
        assertTrue(south.contains("TCD Three formed"), south);
    }

    /**
     * Repeated sections are counted, sizes outside the range refused, the sections' parts bound
     * (a part left outside loses its binding), and checked again while formed.
     */
    @Test
    void dynamicSectionsAreCountedBoundAndRechecked() {
        Game.machine("tcd_c4", """
                {"registryname":"tcd_c4","localizedname":"TCD Four","parts":[{"x":0,"y":0,"z":1,"elements":"minecraft:oak_fence"},
                   {"x":0,"y":0,"z":3,"elements":"minecraft:oak_fence"}],
                 "dynamic-patterns":[{"name":"tower","faces":["north"],"minSize":1,"maxSize":3,
                   "parts":[{"x":0,"y":0,"z":0,"elements":"modularmachinery:blockinputbus"}],
                   "structure-size-offset-start":{"x":0,"y":1,"z":1},"structure-size-offset":{"x":0,"y":1,"z":0}}]}""");
        Game.moveTo(2120.5, 64, 5.5);
        Game.run("/reload", "give minecraft:air 1", "setblock 2120 64 10 modularmachinery:blockcontroller",
                "setblock 2120 64 11 minecraft:oak_fence", "setblock 2120 64 13 minecraft:oak_fence", "setblock 2120 65 11 modularmachinery:blockinputbus",
                "setblock 2120 66 11 modularmachinery:blockinputbus");
        assertTrue(Game.run("use 2120 64 10 sneak").contains("TCD Four formed with 2 components"));
        String tooMany = Game.run("setblock 2120 67 11 modularmachinery:blockinputbus", "setblock 2120 68 11 modularmachinery:blockinputbus",
                "use 2120 64 10 sneak");
        assertTrue(tooMany.contains("dynamic pattern 'tower' found 4 section(s), needs 1..3"), tooMany);
        assertTrue(Game.run("setblock 2120 68 11 minecraft:air", "use 2120 64 10 sneak").contains("TCD Four formed with 3 components"));
        // The chain broken above its first section: the bus beyond it (within the pattern's reach) is no longer a part and loses its binding.
        assertTrue(Game.run("setblock 2120 66 11 minecraft:air", "use 2120 64 10 sneak").contains("TCD Four formed with 1 components"));
        assertFalse(Game.run("inspect 2120 67 11").contains("controllerPos"));
        // While formed, no section at all is noticed within 20 ticks.
        assertTrue(Game.run("setblock 2120 65 11 minecraft:air", "tick 20", "inspect 2120 64 10").contains("formed=false"));
    }

    /** A dynamic pattern's end section is required, and with no sections it sits at the start offset and is bound there. */
    @Test
    void dynamicEndSectionIsRequiredAndBoundAtStart() {
        Game.machine("tcd_c4e", """
                {"registryname":"tcd_c4e","localizedname":"TCD Four End","parts":[{"x":0,"y":0,"z":1,"elements":"minecraft:oak_fence_gate"}],
                 "dynamic-patterns":[{"name":"tower","faces":["north"],"maxSize":2,
                   "parts":[{"x":0,"y":0,"z":0,"elements":"modularmachinery:blockinputbus"}],
                   "parts-end":[{"x":0,"y":0,"z":0,"elements":"modularmachinery:blockoutputbus"}],
                   "structure-size-offset-start":{"x":0,"y":1,"z":1},"structure-size-offset":{"x":0,"y":1,"z":0}}]}""");
        Game.moveTo(2140.5, 64, 5.5);
        Game.run("/reload", "give minecraft:air 1", "setblock 2140 64 10 modularmachinery:blockcontroller", "setblock 2140 64 11 minecraft:oak_fence_gate");
        String noEnd = Game.run("use 2140 64 10 sneak");
        assertFalse(noEnd.contains("TCD Four End formed"), noEnd);
        String end = Game.run("setblock 2140 65 11 modularmachinery:blockoutputbus", "use 2140 64 10 sneak");
        assertTrue(end.contains("TCD Four End formed with 1 components"), end);
    }

    /** Formation binds each component; a requirement with a selector tag uses only the tagged bus. */
    @Test
    void componentsAreBoundAndSelectorTagsRouteRequirements() {
        Game.machine("tcd_c6", """
                {"registryname":"tcd_c6","localizedname":"TCD Six","parts":[
                 {"x":-1,"y":0,"z":1,"elements":"modularmachinery:blockinputbus"},
                 {"x":1,"y":0,"z":1,"elements":"modularmachinery:blockinputbus","selector-tag":"fuel"},
                 {"x":0,"y":0,"z":1,"elements":"modularmachinery:blockoutputbus"},
                 {"x":0,"y":-1,"z":1,"elements":"minecraft:white_concrete"}]}""");
        Game.recipe("tcd_c6_fuel", """
                {"machine":"tcd_c6","registryName":"tcd_c6_fuel","recipeTime":5,"requirements":[
                 {"type":"modularmachinery:item","io-type":"input","item":"minecraft:coal","amount":1,"selector-tag":"fuel"},
                 {"type":"modularmachinery:item","io-type":"output","item":"minecraft:diamond","amount":1}]}""");
        Game.moveTo(2200.5, 64, 5.5);
        Game.run("/reload", "setblock 2200 64 10 modularmachinery:blockcontroller",
                "setblock 2199 64 11 modularmachinery:blockinputbus", "setblock 2201 64 11 modularmachinery:blockinputbus",
                "setblock 2200 64 11 modularmachinery:blockoutputbus", "setblock 2200 63 11 minecraft:white_concrete", "give minecraft:air 1");
        assertTrue(Game.run("use 2200 64 10 sneak").contains("TCD Six formed with 3 components"));
        assertTrue(Game.run("inspect 2199 64 11").contains("controllerPos:" + new BlockPos(2200, 64, 10).m_121878_() + "L"));

        Game.feed(2199, 64, 11, "minecraft:coal");
        assertFalse(Game.run("tick 15", "inspect 2200 64 11").contains("minecraft:diamond"), "the untagged bus is not the fuel bus");
        Game.feed(2201, 64, 11, "minecraft:coal");
        assertTrue(Game.run("tick 15", "inspect 2200 64 11").contains("id:\"minecraft:diamond\",Count:1b"));
    }

    /**
     * Faults: a controller no machine fits says so; the mismatch report names an unresolvable
     * element and a block entity whose NBT differs, and stops at 8 lines.
     */
    @Test
    void mismatchReportNamesCausesAndIsCapped() {
        StringBuilder parts = new StringBuilder("{\"x\":0,\"y\":0,\"z\":1,\"elements\":\"minecraft:no_such_block\"},"
                + "{\"x\":0,\"y\":1,\"z\":1,\"elements\":\"modularmachinery:blockinputbus\",\"nbt\":{\"groupInput\":1}}");
        for (int i = 1; i <= 10; i++) {
            parts.append(",{\"x\":").append(i).append(",\"y\":0,\"z\":1,\"elements\":\"minecraft:birch_planks\"}");
        }
        Game.machine("tcd_cf", "{\"registryname\":\"tcd_cf\",\"parts\":[" + parts + "]}");
        Game.moveTo(2320.5, 64, 5.5);
        Game.run("/reload", "give minecraft:air 1", "setblock 2320 64 10 modularmachinery:blockcontroller",
                "setblock 2320 65 11 modularmachinery:blockinputbus");
        String unknown = Game.run("use 2320 64 10 sneak");
        assertTrue(unknown.contains("controller is not bound to a machine definition"), unknown);
        // A blueprint names the machine, so the sneak-use tries it and reports what is wrong.
        Game.run(Game.blueprint("tcd_cf"), "use 2320 64 10", "give minecraft:air 1");
        String report = Game.run("use 2320 64 10 sneak");
        assertTrue(report.contains("[server]   2320, 64, 11 minecraft:no_such_block — unresolvable element"), report);
        assertTrue(report.contains("[server]   2320, 65, 11 block matches but block entity NBT does not match"), report);
        assertEquals(8, report.lines().filter(l -> l.startsWith("[server]   ")).count(), report);
    }
}
