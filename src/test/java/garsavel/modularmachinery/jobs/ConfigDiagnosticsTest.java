package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The launcher started in its own JVM and working folder, with the admin's tuned config and the
 * pack maker's files in place before the start; what it printed and logged is read back.
 */
class ConfigDiagnosticsTest {
    private static String output;

    /** One start: tuned config, a machine with an unknown block, two recipes with one name, one of an unknown type. */
    private static synchronized String session() throws Exception {
        if (output != null) return output;
        Path work = Files.createTempDirectory("mm-tef-config");
        Path config = Files.createDirectories(work.resolve("config"));
        Files.writeString(config.resolve("modularmachinery-common.toml"), """
                [general]
                \tauto-assembly-item = "minecraft:apple"
                [fluidhatch]
                \tnormal = 3000
                """);
        Path machinery = Files.createDirectories(config.resolve("modularmachinery/machinery"));
        Path recipes = Files.createDirectories(config.resolve("modularmachinery/recipes"));
        Files.writeString(machinery.resolve("tef_m3.json"), """
                {"registryname":"tef_m3","parts":[{"x":0,"y":1,"z":0,"elements":"minecraft:stone"},
                 {"x":0,"y":2,"z":0,"elements":"minecraft:tef_no_such_block"}]}""");
        String recipe = "{\"machine\":\"tef_m3\",\"registryName\":\"%s\",\"recipeTime\":5,\"requirements\":[{\"type\":\"%s\",\"io-type\":\"input\","
                + "\"item\":\"minecraft:coal\"}]}";
        Files.writeString(recipes.resolve("tef_m3_a.json"), recipe.formatted("tef_m3_dup", "modularmachinery:item"));
        Files.writeString(recipes.resolve("tef_m3_b.json"), recipe.formatted("tef_m3_dup", "modularmachinery:item"));
        Files.writeString(recipes.resolve("tef_m3_c.json"), recipe.formatted("tef_m3_odd", "modularmachinery:tef_unknown"));
        output = Game.launch(work, 5, List.of(), "setblock 0 2 3 modularmachinery:blockfluidinputhatch",
                "give minecraft:water_bucket", "use 0 2 3", "give minecraft:water_bucket", "use 0 2 3", "give minecraft:water_bucket", "use 0 2 3",
                "inspect 0 2 3", "setblock 2 2 3 modularmachinery:blockcontroller", "give minecraft:apple", "use 2 2 3", "stop");
        return output;
    }

    /** The admin's values replace the defaults: a normal fluid hatch holds 3000 mB, and an apple is the assembler item. */
    @Test
    void tunedConfigValuesTakeEffect() throws Exception {
        String out = session();
        assertTrue(out.contains("tank:{FluidName:\"minecraft:water\",Amount:3000}"), out);
        assertTrue(out.contains("[server] No machine to assemble: put a blueprint in the controller"), out);
    }

    /** The start logs the registry dump and the load reports: part counts and bounds, unresolvable elements, name collisions, unknown requirement types. */
    @Test
    void startLogsRegistryDumpAndLoadReports() throws Exception {
        String out = session();
        assertTrue(out.matches("(?s).*\\[MMCE] \\d+ block\\(s\\) registered: \\[[^\\n]*modularmachinery:blockcontroller.*"), out);
        assertTrue(out.contains("[MMCE]   tef_m3 — 2 part(s), bounds 1x2x1"), out);
        assertTrue(out.contains("[MMCE]   tef_m3 — only 1/2 part(s) resolvable; this machine cannot form until fixed (e.g. minecraft:tef_no_such_block"), out);
        assertTrue(out.contains("recipe name(s) claimed by more than one file") && out.contains("tef_m3_dup: discarded '"), out);
        assertTrue(out.contains("requirement type(s) not implemented by this port") && out.contains("[MMCE]   modularmachinery:tef_unknown"), out);
    }
}
