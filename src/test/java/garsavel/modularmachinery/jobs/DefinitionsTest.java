/*
 * Checks that machine definition files load, form structures and gate recipes, using Game helpers
 * that write definition files, run command lines and return what they print as one string for
 * substring checks. Each test writes its files, runs /reload so they take effect, builds the
 * structure around a controller from controllerWithBlueprint, then ticks and inspects blocks. All
 * tests share one world, so each keeps to its own x range and home runs after every test.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Machine definition files and NBT conditions on structure parts and item requirements. */
class DefinitionsTest {

    /**
     * JUnit runs this after every test, failed ones too, so a broken test cannot leave its state
     * for the next.
     */
    @AfterEach
    void home() {
        Game.home();
    }

    /** Builds a generic controller at X 61 5 facing north with a blueprint of that machine in its slot. */
    static String controllerWithBlueprint(int x, String machine, String... lines) {
        // The player stands three blocks south of the controller, centred on its column, so the
        // use below is within reach.
        Game.moveTo(x + 0.5, 61, 8.5);
        // The blueprint line comes before the use, so the use puts that machine's blueprint into
        // the controller's slot.
        String out = Game.run("setblock " + x + " 61 5 modularmachinery:blockcontroller", Game.blueprint(machine), "use " + x + " 61 5");
        // Returns the setup output followed by the caller's lines, which usually place parts, tick
        // and inspect.
        return out + Game.run(lines);
    }

    /** A machine file in a sub-folder, with its own registry name, a variable file, coordinate arrays, element lists and a legacy id@meta, loads and forms. */
    @Test
    void machineFileWithVariablesLoadsAndForms() {
        Game.machine("tab_metals.var", "{\"tab_metal\":[\"minecraft:iron_block\",\"minecraft:gold_block\"]}");
        // The x array expands to two parts, so 2 + 1 + 1 gives the 4 parts the list line checks,
        // under the registryname rather than the file path.
        Game.machine("tab/tab_frame_def", """
                {"registryname":"tab_frame","localizedname":"Tab Frame","requires-blueprint":true,"parts":[
                 {"x":[-1,1],"y":0,"z":0,"elements":"tab_metal"},
                 {"x":0,"y":1,"z":0,"elements":["minecraft:diamond_block","minecraft:emerald_block"]},
                 {"x":0,"y":-1,"z":0,"elements":"minecraft:glass,minecraft:stone@1"}]}""");
        String out = Game.run("/reload", "/modularmachinery list");
        assertTrue(out.contains("tab_frame — 4 part(s)"), out);
        // Positions are offsets from the controller at 1100 61 5: x -1 is 1099, y +1 is 62. Gold
        // and iron sit on the two tab_metal positions, and granite must satisfy stone@1.
        out = controllerWithBlueprint(1100, "tab_frame", "setblock 1099 61 5 minecraft:gold_block", "setblock 1101 61 5 minecraft:iron_block",
                "setblock 1100 62 5 minecraft:emerald_block", "setblock 1100 60 5 minecraft:granite", "tick 40", "inspect 1100 61 5");
        assertTrue(out.contains("formed=true") && out.contains("machineName:\"tab_frame\""), out);
    }

    /** A part forms only when its block entity matches the part's NBT; a recipe takes only matching items and tags its product. */
    @Test
    void nbtConditionsGateFormationAndRecipes() {
        // The input bus part matches only when that bus's inventory holds an emerald.
        Game.machine("tab_nbt", """
                {"requires-blueprint":true,"parts":[
                 {"x":-1,"y":0,"z":0,"elements":"modularmachinery:blockinputbus","nbt":{"inventory":{"Items":[{"id":"minecraft:emerald"}]}}},
                 {"x":1,"y":0,"z":0,"elements":"modularmachinery:blockoutputbus"},{"x":0,"y":-1,"z":0,"elements":"minecraft:diamond_block"}]}""");
        // ">=3" compares the input's quality tag, while the plain "7" is written onto the product.
        Game.recipe("tab_nbt_apple", """
                {"machine":"tab_nbt","registryName":"tab_nbt_apple","recipeTime":10,"requirements":[
                 {"type":"modularmachinery:item","io-type":"input","item":"minecraft:apple","nbt":{"quality":">=3"}},
                 {"type":"modularmachinery:item","io-type":"output","item":"minecraft:diamond","nbt":{"quality":"7"}}]}""");
        Game.recipe("tab_nbt_list", """
                {"machine":"tab_nbt","registryName":"tab_nbt_list","recipeTime":10,"requirements":[
                 {"type":"modularmachinery:item","io-type":"input","item":"minecraft:coal","nbt":{"marks":[">=1","5"]}},
                 {"type":"modularmachinery:item","io-type":"output","item":"minecraft:stick"}]}""");
        Game.run("/reload");
        String out = controllerWithBlueprint(1300, "tab_nbt", "setblock 1299 61 5 modularmachinery:blockinputbus",
                "setblock 1301 61 5 modularmachinery:blockoutputbus", "setblock 1300 60 5 minecraft:diamond_block", "tick 40", "inspect 1300 61 5");
        assertTrue(out.contains("formed=false"), "a bus without the emerald does not match: " + out);
        Game.feed(1299, 61, 5, "minecraft:emerald 1");
        // Quality 1 fails ">=3", so no recipe runs; the checks only see the machine formed and the
        // output bus still empty.
        out = Game.feed(1299, 61, 5, "minecraft:apple 1 {quality:1}") + Game.run("tick 110", "inspect 1300 61 5", "inspect 1301 61 5");
        assertTrue(out.contains("formed=true") && out.contains("inventory:{Items:[],"), out);
        // Quality 5 passes and is used up, while the quality 1 apple stays in the input bus.
        out = Game.feed(1299, 61, 5, "minecraft:apple 1 {quality:5}") + Game.run("tick 30", "inspect 1299 61 5", "inspect 1301 61 5");
        assertTrue(out.contains("{Slot:0,id:\"minecraft:diamond\",Count:1b,tag:{quality:7}}"), out);
        assertTrue(out.contains("id:\"minecraft:apple\",Count:1b,tag:{quality:1}}") && !out.contains("quality:5"), out);
        // Each list entry takes its own element in any order: ">=1" takes the 2, so "5" still finds the 5.
        out = Game.feed(1299, 61, 5, "minecraft:coal 1 {marks:[5,2]}") + Game.run("tick 30", "inspect 1301 61 5");
        assertTrue(out.contains("id:\"minecraft:stick\""), out);
    }

    /** Broken files and values are skipped or defaulted with a report, and the other machines still load. */
    @Test
    void badMachineFilesAreSkippedAndReported() {
        Game.machine("tab_broken", "{\"parts\": [");
        // 200 values per axis make 200 x 200 = 40000 positions per part; two parts give 80000,
        // above the 65536 limit reported below.
        String axis = IntStream.range(0, 200).mapToObj(Integer::toString).collect(Collectors.joining(",", "[", "]"));
        Game.machine("tab_huge", "{\"parts\":[{\"x\":" + axis + ",\"y\":" + axis + ",\"z\":0,\"elements\":\"minecraft:stone\"},"
                + "{\"x\":" + axis + ",\"y\":" + axis + ",\"z\":1,\"elements\":\"minecraft:stone\"}]}");
        // The null entry makes the variable unusable.
        Game.machine("tab_badvar.var", "{\"tab_badvar\":[\"minecraft:stone\",null]}");
        // The nbt here is an array, not an object, so the whole machine is dropped.
        Game.machine("tab_badnbt", "{\"parts\":[{\"x\":1,\"y\":0,\"z\":0,\"elements\":\"minecraft:chest\",\"nbt\":[1]}]}");
        // Each fault here is reported but the machine still loads: stone and no_such_block count
        // as 2 parts, the part with no elements and the one with an empty list are left out.
        Game.machine("tab_lenient", """
                {"requires-blueprint":true,"color":"#zz","failure-action":"explode","parts":[
                 {"x":1,"y":0,"z":0,"elements":"minecraft:stone"},{"x":2,"y":0,"z":0},{"x":4,"y":0,"z":0,"elements":"minecraft:no_such_block"},{"x":3,"y":0,"z":0,"elements":[]}]}""");
        // Reload and list run in one call so the returned text holds both the load reports and the
        // listing.
        String out = Game.runLogged("/reload", "/modularmachinery list");
        // The files go before any assert, so a failure cannot leave them for later reloads.
        Game.remove("machinery", "tab_broken", "tab_huge", "tab_badvar.var", "tab_badnbt", "tab_lenient");
        assertTrue(out.contains("tab_lenient — 2 part(s)"), out);
        // A machine from outside this test still lists, so the bad files did not stop the load.
        assertTrue(out.contains("alloy_furnace — 3 part(s)"), out);
        for (String dropped : new String[] {"tab_broken —", "tab_huge —", "tab_badnbt —"}) assertFalse(out.contains(dropped), out);
        for (String reported : new String[] {"tab_broken.json: com.google.gson", "tab_huge: com.google.gson.JsonParseException: Pattern exceeds 65536 positions",
                "tab_badnbt: ", "tab_badvar.var: variable 'tab_badvar' has an unusable entry", "tab_lenient: color #zz is not a hexadecimal number", "tab_lenient: unknown failure-action explode",
                "tab_lenient: a part has no usable 'elements'", "tab_lenient — only 1/2 part(s) resolvable; this machine cannot form until fixed (e.g. minecraft:no_such_block)"}) {
            assertTrue(out.contains(reported), reported + " not reported in " + out);
        }
    }
}
