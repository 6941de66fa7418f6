/*
 * Exercises how recipe files become machine recipes: direct files, files naming several machines,
 * adapter templates that expand other recipes, and requirement types and adapters registered from
 * outside. The two tab_press machines are written once before all tests. Each test writes recipe
 * files, runs /reload and reads the /modularmachinery recipes listing or the log. Where a run is
 * checked, press builds the bus, output bus and emerald block around a blueprinted controller, and
 * the test then feeds and ticks it. Game.home runs after every test.
 */
package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.DefinitionsTest.controllerWithBlueprint;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.crafting.BatchIORequirement;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.adapter.RecipeAdapter;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.crafting.requirement.type.Requirements;
import garsavel.modularmachinery.common.event.RegisterRecipeAdaptersEvent;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Recipe files, adapter templates and the extension API other mods use, on the machine tab_press. */
class RecipeFilesTest {

    @BeforeAll
    static void machines() {
        // Both machines use the same shape and need a blueprint: an input bus west, an output bus
        // east and an emerald block below the controller.
        String press = """
                {"requires-blueprint":true,"parts":[{"x":-1,"y":0,"z":0,"elements":"modularmachinery:blockinputbus"},
                 {"x":1,"y":0,"z":0,"elements":"modularmachinery:blockoutputbus"},{"x":0,"y":-1,"z":0,"elements":"minecraft:emerald_block"}]}""";
        Game.machine("tab_press", press);
        Game.machine("tab_press2", press);
    }

    @AfterEach
    void home() {
        Game.home();
    }

    /** A formed tab_press at X 61 5: input bus west of the controller, output bus east, emerald block below. */
    static String press(int x, String... lines) {
        // Four setup commands come first and the caller's lines follow them. For example,
        // press(1200) places the input bus at 1199, the output bus at 1201 and the emerald block
        // at 1200 60 5, then ticks 40 before the caller's commands.
        String[] all = new String[lines.length + 4];
        all[0] = "setblock " + (x - 1) + " 61 5 modularmachinery:blockinputbus";
        all[1] = "setblock " + (x + 1) + " 61 5 modularmachinery:blockoutputbus";
        all[2] = "setblock " + x + " 60 5 minecraft:emerald_block";
        all[3] = "tick 40";
        System.arraycopy(lines, 0, all, 4, lines.length);
        // All commands, setup first, go to controllerWithBlueprint, which is also given the
        // machine name tab_press.
        return controllerWithBlueprint(x, "tab_press", all);
    }

    /** Recipe files load per machine (an array names one recipe per machine), sorted by priority, and the first runs. */
    @Test
    void recipeFilesLoadSortedByPriorityAndRun() {
        Game.recipe("tab_press_apple", """
                {"machine":"tab_press","registryName":"tab_press_apple","recipeTime":10,"priority":5,"requirements":[
                 {"type":"modularmachinery:item","io-type":"input","item":"minecraft:emerald"},
                 {"type":"modularmachinery:item","io-type":"output","item":"minecraft:apple"}]}""");
        // A machine array gives one sub-recipe per machine, numbered in array order: _sub_0 on
        // tab_press and _sub_1 on tab_press2.
        Game.recipe("tab_press_diamond", """
                {"machine":["tab_press","tab_press2"],"registryName":"tab_press_diamond","recipeTime":10,"requirements":[
                 {"type":"modularmachinery:item","io-type":"input","item":"minecraft:emerald"},
                 {"type":"modularmachinery:item","io-type":"output","item":"minecraft:diamond","amount":2}]}""");
        String out = Game.run("/reload", "/modularmachinery recipes tab_press", "/modularmachinery recipes tab_press2");
        // With no priority of its own, the diamond recipe is listed ahead of the apple recipe,
        // which has priority 5. The regex also checks that the amount 2 shows up as the output
        // line.
        assertTrue(Pattern.compile("tab_press_diamond_sub_0 on tab_press \\(10t\\)\\n.*\\n.*2 x minecraft:diamond \\(OUTPUT\\)"
                + "(\\n.*)*tab_press_apple on tab_press \\(10t\\)").matcher(out).find(), out);
        assertTrue(out.contains("tab_press_diamond_sub_1 on tab_press2 (10t)"), out);

        // A single emerald satisfies both recipes, so the two diamonds in slot 0 of the output bus
        // prove the diamond recipe was the one that ran.
        out = press(1200) + Game.feed(1199, 61, 5, "minecraft:emerald 1") + Game.run("tick 30", "inspect 1201 61 5");
        assertTrue(out.contains("Items:[{Slot:0,id:\"minecraft:diamond\",Count:2b}]"), out);
    }

    /** An adapter template turns every blasting recipe (or another machine's recipes) into recipes with its changes. */
    @Test
    void adapterTemplatesExpandIntoMachineRecipes() {
        // The template has no recipes of its own. Every blasting recipe becomes a tab_press recipe
        // with the duration modifier applied and the charcoal input added after the original
        // requirements.
        Game.recipe("tab_press_blasting", """
                {"machine":"tab_press","adapter":"minecraft:blasting","priority":3,"loadJEI":false,
                 "modifiers":[{"target":"modularmachinery:duration","io":"input","multiplier":0.5,"operation":1}],
                 "requirements":[{"type":"modularmachinery:item","io-type":"input","item":"minecraft:charcoal"}]}""");
        // This adapter names another machine, so each tab_press recipe, including the ones
        // expanded from blasting, is copied to tab_press2 under a tab_press_N_ prefix.
        Game.recipe("tab_press_copy2", "{\"machine\":\"tab_press2\",\"adapter\":\"modularmachinery:tab_press\",\"loadJEI\":false}");
        // The jei command runs after tick 2 so its output can show that loadJEI false kept these
        // recipes out.
        String out = Game.run("/reload", "/modularmachinery recipes tab_press", "/modularmachinery recipes tab_press2", "tick 2", "jei");
        assertTrue(Pattern.compile("blasting_\\d+_minecraft:iron_ore_minecraft:iron_ingot on tab_press \\(30t\\)\\n.*1 x minecraft:iron_ore \\(INPUT\\)"
                + "\\n.*1 x minecraft:iron_ingot \\(OUTPUT\\)\\n.*20 FE/tick \\(INPUT\\)\\n.*1 x minecraft:charcoal \\(INPUT\\)").matcher(out).find(), out);
        assertTrue(Pattern.compile("tab_press_\\d+_blasting_\\d+_minecraft:iron_ore_minecraft:iron_ingot on tab_press2 \\(30t\\)").matcher(out).find(), out);
        assertFalse(out.contains("INPUT[1 iron_ore] INPUT[1 charcoal]"), "loadJEI false keeps the template's recipes out of JEI: " + out);
    }

    /** Bad recipe files and templates are skipped with a report, name collisions keep the first file, values are clamped. */
    @Test
    void badRecipeFilesAreSkippedAndReported() {
        String item = "{\"type\":\"modularmachinery:item\",\"io-type\":\"output\",\"item\":\"minecraft:gold_ingot\"";
        // Files a and b share the registryName tab_bad. File a also asks for amount 100 and chance
        // 1.5, and the assertion below sees the amount clamped to 64.
        Game.recipe("tab_bad_a", "{\"machine\":\"tab_press\",\"registryName\":\"tab_bad\",\"recipeTime\":1,\"requirements\":[" + item + ",\"amount\":100,\"chance\":1.5}]}");
        Game.recipe("tab_bad_b", "{\"machine\":\"tab_press\",\"registryName\":\"tab_bad\",\"recipeTime\":1,\"requirements\":[" + item + "}]}");
        // Each of the following files breaks one rule: no recipeTime, an unknown machine, an
        // unknown requirement type, nbt given as an array, a displayName of 201 characters against
        // the 200 limit, and an unknown adapter with an incomplete modifier.
        Game.recipe("tab_bad_time", "{\"machine\":\"tab_press\",\"registryName\":\"tab_bad_time\",\"requirements\":[" + item + "}]}");
        Game.recipe("tab_bad_machine", "{\"machine\":\"tab_nowhere\",\"registryName\":\"tab_bad_machine\",\"recipeTime\":1,\"requirements\":[" + item + "}]}");
        Game.recipe("tab_bad_type", "{\"machine\":\"tab_press\",\"registryName\":\"tab_bad_type\",\"recipeTime\":1,\"requirements\":[{\"type\":\"tab:nothing\",\"io-type\":\"input\"}]}");
        Game.recipe("tab_bad_nbt", "{\"machine\":\"tab_press\",\"registryName\":\"tab_bad_nbt\",\"recipeTime\":1,\"requirements\":[" + item + ",\"nbt\":[]}]}");
        Game.recipe("tab_bad_name", "{\"machine\":\"tab_press\",\"registryName\":\"tab_bad_name\",\"recipeTime\":1,\"displayName\":\"" + "x".repeat(201)
                + "\",\"requirements\":[" + item + "}]}");
        Game.recipe("tab_bad_adapter", "{\"machine\":\"tab_press\",\"adapter\":\"tab:nothing\",\"modifiers\":[{\"target\":\"modularmachinery:duration\"}]}");
        // runLogged is used here, unlike the other tests, because the reasons for rejection are
        // checked in the returned text.
        String out = Game.runLogged("/reload", "/modularmachinery recipes tab_press");
        // The bad files are deleted right after the reload has been captured, so later reloads in
        // other tests do not report them again.
        Game.remove("recipes", "tab_bad_a", "tab_bad_b", "tab_bad_time", "tab_bad_machine", "tab_bad_type", "tab_bad_nbt", "tab_bad_name", "tab_bad_adapter");
        // Only one tab_bad recipe appears in the listing, and it holds the clamped amount of 64.
        assertTrue(out.contains("  tab_bad on tab_press (1t)\n[server]         64 x minecraft:gold_ingot (OUTPUT)"), out);
        assertTrue(Pattern.compile("tab_bad: discarded '[^']*tab_bad_b.json', kept '[^']*tab_bad_a.json'").matcher(out).find(), out);
        for (String reported : new String[] {"tab_bad_time.json: no recipeTime", "tab_bad_machine.json: names machine 'tab_nowhere' which did not load",
                "[MMCE]   tab:nothing", "tab_bad_nbt.json: ", "tab_bad_name.json: 'displayName' must be a string of at most 200 characters",
                "tab_bad_adapter.json: a 'modifiers' entry is not a complete modifier",
                "tab:nothing: no recipe adapter is registered under this id  [template: "}) {
            assertTrue(out.contains(reported), reported + " not reported in " + out);
        }
        // These recipes failed validation, so none of them may be listed for the machine.
        for (String skipped : new String[] {"tab_bad_time on", "tab_bad_type on", "tab_bad_nbt on", "tab_bad_name on"}) assertFalse(out.contains(skipped), out);
    }

    /** Another mod's requirement type and recipe adapter are used by recipe files; the machine runs the addon's requirement. */
    @Test
    void addonRequirementTypeAndAdapterServeRecipeFiles() {
        // The factory reads the block key from the requirement's JSON; PlaceAbove.writeJson writes
        // the same key back.
        Requirements.register("tab_place", (io, json) -> new PlaceAbove(io, json.get("block").getAsString()));
        new RegisterRecipeAdaptersEvent().register("tab:sticks", new RecipeAdapter(new ResourceLocation("tab", "sticks")) {
            @Override
            public Collection<MachineRecipe> createRecipesFor(String machine, List<RecipeModifier> modifiers, List<Requirement> extra) {
                // Each recipe starts with three sticks as input and then adds whatever extra
                // requirements the template file supplied.
                List<Requirement> requirements = new ArrayList<>(List.of(new RequirementItem(IOType.INPUT, "minecraft:stick", 3)));
                requirements.addAll(extra);
                // incId grows with each recipe, so the first one created is tab_sticks_0, and its
                // duration is 7 ticks.
                return List.of(createRecipeShell("tab_sticks_" + incId++, machine, 7, requirements));
            }
        });
        Game.recipe("tab_press_place", """
                {"machine":"tab_press","registryName":"tab_press_place","recipeTime":5,"requirements":[
                 {"type":"modularmachinery:item","io-type":"input","item":"minecraft:cobblestone"},
                 {"type":"modularmachinery:tab_place","io-type":"output","block":"minecraft:gold_block"}]}""");
        Game.recipe("tab_press_sticks", "{\"machine\":\"tab_press\",\"adapter\":\"tab:sticks\"}");
        String out = Game.run("/reload", "/modularmachinery recipes tab_press");
        // The addon type's describe text shows up in the listing just like a built-in requirement.
        assertTrue(out.contains("tab_press_place on tab_press (5t)\n[server]         1 x minecraft:cobblestone (INPUT)\n[server]         places minecraft:gold_block"), out);
        assertTrue(out.contains("tab_sticks_0 on tab_press (7t)\n[server]         3 x minecraft:stick (INPUT)"), out);

        // The gold block is inspected at y 63, two blocks above the controller at 1230 61 5.
        out = press(1230) + Game.feed(1229, 61, 5, "minecraft:cobblestone 1") + Game.run("tick 30", "inspect 1230 63 5");
        assertTrue(out.contains("1230, 63, 5: Block{minecraft:gold_block}"), out);
    }

    /** What an addon's output requirement may do: place a block two above the controller when the recipe finishes. */
    record PlaceAbove(IOType io, String block) implements BatchIORequirement {
        @Override public IOType getIOType() { return io; }
        @Override public boolean canStart(MachineContext ctx) { return true; }
        @Override public String typeId() { return "modularmachinery:tab_place"; }
        @Override public String describe() { return "places " + block; }
        /**
         * The plan ignores the inputs and the parallelism; it always reports valid and always
         * executes successfully.
         */
        @Override public Plan planInputs(MachineContext ctx, List<Requirement> inputs, int parallelism) {
            return new Plan() {
                @Override public boolean valid() { return true; }
                @Override public boolean execute() { return true; }
            };
        }
        /**
         * Returning null here, the recipe still finishes, as the gold block check in the addon
         * test shows.
         */
        @Override public String outputFailure(MachineContext ctx, List<Requirement> outputs, int parallelism) { return null; }
        @Override public boolean consume(MachineContext ctx, int parallelism) { return true; }
        /**
         * parallelism is not used, and the method returns 1 whatever value is passed.
         */
        @Override public int produce(MachineContext ctx, int parallelism) {
            ctx.getLevel().m_7731_(ctx.getControllerPos().m_6630_(2), BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(block)).m_49966_(), 3);
            return 1;
        }
        /**
         * Writes the same block key that the registered factory reads, so a serialized requirement
         * can be parsed again.
         */
        @Override public void writeJson(JsonObject json) { json.addProperty("block", block); }
    }
}
