package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.SneakFormedRig.at;
import static garsavel.modularmachinery.jobs.SneakFormedRig.network;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Astral Sorcery's starlight and constellations, and the rainbow generator. */
class IntegrationAstralRainbowTest {

    @AfterEach
    void home() {
        Game.home();
    }

    /** A machine of a controller at x, the given block at x+1 and an item output bus at x-1, and its recipe (none for a null requirement). */
    static void machine(String name, int x, int y, int z, String part, String requirement) {
        String[] parts = {"1 0 0 " + part, "-1 0 0 modularmachinery:blockoutputbus", "0 1 0 minecraft:note_block"};
        SneakFormedRig.machine(name, parts);
        if (requirement != null) recipe(name, requirement);
        Game.run("/reload");
        SneakFormedRig.form(name, x, y, z, parts);
    }

    /** The machine's recipe: the requirement and 1 diamond out. */
    static void recipe(String name, String requirement) {
        Game.recipe("tkl_" + name, "tkl_" + name, 5, "", requirement, Game.item("output", "minecraft:diamond", 1));
    }

    static long diamonds(String inspect) {
        Matcher m = Pattern.compile("id:\"minecraft:diamond\",Count:(\\d+)b").matcher(inspect);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /** The linking tool links the output provider (a starlight source fed by recipes) to the input provider, which buffers it for the user; sneak cycles the attunement, sneak with the tool unlinks. */
    @Test
    void starlightFlowsAlongALink() {
        network("star", 6300, 64, 50, "modularmagic:blockstarlightprovideroutput", "modularmagic:blockstarlightproviderinput",
                Game.requirement("starlight", "output", "\"amount\":40000"), Game.requirement("starlight", "input", "\"amount\":30"));
        assertTrue(at(6301, 64, 50, "give astralsorcery:linking_tool 1", "use 6301 64 50").contains("[server] astralsorcery.misc.link.start"));
        assertTrue(at(6302, 64, 50, "use 6302 64 50").contains("[server] astralsorcery.misc.link.link"));
        String out = Game.run("tick 20", "give minecraft:air 1", "use 6302 64 50", "inspect 6304 64 50");
        assertTrue(Game.number(out, "\\[server\\] Stored starlight: (\\d+)") > 0 && diamonds(out) > 0, out);
        out = at(6301, 64, 50, "use 6301 64 50", "use 6301 64 50 sneak");
        assertTrue(out.contains("[server] Producing 10.0 starlight, attuned to astralsorcery:discidia")
                && out.contains("attuned to astralsorcery:armara"), "40000 / 4000 a tick; sneaking cycles: " + out);

        assertTrue(Game.run("give astralsorcery:linking_tool 1", "use 6301 64 50 sneak").contains("[server] Starlight links removed"));
        long stored = Game.number(at(6302, 64, 50, "give minecraft:air 1", "use 6302 64 50"), "Stored starlight: (\\d+)");
        assertTrue(Game.number(Game.run("tick 20", "use 6302 64 50"), "Stored starlight: (\\d+)") < stored, "no more starlight comes in");
    }

    /** The constellation provider lists the constellations of the night sky; a recipe needing one runs at such a night and not by day. */
    @Test
    void constellationRecipesRunUnderTheirSky() {
        machine("const", 6300, 64, 70, "modularmagic:blockconstellationprovider", null);
        String sky = "";
        for (int i = 0; i < 48 && !sky.contains("astralsorcery:"); i++) sky = at(6301, 64, 70, "tick 500", "use 6301 64 70");
        Matcher active = Pattern.compile("\\[server\\] Active constellations: (astralsorcery:\\w+)").matcher(sky);
        assertTrue(active.find(), "a night within two days: " + sky);
        recipe("const", Game.requirement("constellation", "input", "\"constellation\":\"" + active.group(1) + "\""));
        assertTrue(diamonds(Game.run("/reload", "tick 20", "inspect 6299 64 70")) > 0, "runs while " + active.group(1) + " is up");
        for (int i = 0; i < 30 && sky.contains("astralsorcery:"); i++) sky = Game.run("tick 500", "use 6301 64 70");
        long made = diamonds(Game.run("inspect 6299 64 70"));
        assertEquals(made, diamonds(Game.run("tick 100", "inspect 6299 64 70")), "no run by day: " + sky);
    }

    /** Next to the rainbow generator, the provider says whether it runs (all sixteen generator inputs active), and a rainbow recipe runs only then. */
    @Test
    void rainbowRecipesRunWhileTheGeneratorRuns() {
        machine("rainbow", 6300, 64, 90, "modularmagic:blockrainbowprovider", "{\"type\":\"modularmachinery:rainbow\",\"io-type\":\"input\"}");
        Game.run("setblock 6302 64 90 extrautilitiesrebirth:rainbow_generator", "tick 25");
        assertTrue(at(6301, 64, 90, "use 6301 64 90").contains("[server] The rainbow generator is stopped"));
        assertEquals(0, diamonds(Game.run("inspect 6299 64 90")));
        // a generator placed from an item whose block entity data holds the timers of its sixteen inputs, each fed for
        // three of its updates
        StringBuilder timers = new StringBuilder();
        for (String input : new String[]{"culinary", "death", "disenchantment", "ender", "tnt", "frosty", "furnace", "halitosis",
                "neatherstar", "overclocked", "pink", "potion", "slimey", "survival", "redstone", "magma"}) {
            timers.append(timers.length() == 0 ? "" : ",").append(input).append(":3d");
        }
        Game.run("break 6302 64 90", "setblock 6302 63 90 minecraft:stone");
        at(6302, 64, 90, "give extrautilitiesrebirth:rainbow_generator 1 {BlockEntityTag:{ForgeData:{" + timers + "}}}", "use 6302 63 90",
                "give minecraft:air 1");
        // the generator updates every 20 ticks: one update within the first 20 starts it, and it runs at least 20 more
        String out = at(6301, 64, 90, "tick 20", "use 6301 64 90");
        assertTrue(out.contains("[server] The rainbow generator is running"), out);
        out = Game.run("tick 20", "inspect 6299 64 90");
        assertTrue(diamonds(out) > 0, out);
        out = Game.run("tick 60", "use 6301 64 90", "inspect 6299 64 90");
        long made = diamonds(out);
        assertTrue(out.contains("[server] The rainbow generator is stopped"), out);
        assertEquals(made, diamonds(Game.run("tick 40", "inspect 6299 64 90")), "no run once it stopped");
    }
}
