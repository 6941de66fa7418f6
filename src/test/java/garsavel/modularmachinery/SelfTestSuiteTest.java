package garsavel.modularmachinery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the mod's own self-test as the README's self-test command does: the launcher started with
 * {@code -Dmodularmachinery.selfTest=true} in its own JVM and working folder, where the suite halts
 * the server when it is done. The folder holds the script its CraftTweaker regression checks run
 * (scripts/mmce_fixture.zs: 3 apples into 2 diamonds on the default alloy furnace, with energy).
 */
class SelfTestSuiteTest {

    @Test
    void selfTestVerdictIsPass() throws Exception {
        Path work = Files.createTempDirectory("mm-selftest");
        Files.createDirectories(work.resolve("scripts"));
        Files.writeString(work.resolve("scripts/mmce_fixture.zs"), """
                import mods.modularmachinery.RecipeBuilder;
                RecipeBuilder.newBuilder("mmce_ct_fixture", "alloy_furnace", 2, -20)
                    .addItemInput(<item:minecraft:apple> * 3).addItemOutput(<item:minecraft:diamond> * 2).addEnergyPerTickInput(10).build();
                """);
        String output = Game.launch(work, 10, List.of("-Dmodularmachinery.selfTest=true"));
        assertTrue(output.contains("[MMCE][selftest] OVERALL: PASS")
                        && output.contains("[MMCE][regression] CT real runner repeat/edit/empty/client replay isolation PASS"),
                () -> output.lines().filter(line -> line.contains("FAIL") || line.contains("OVERALL")).limit(20)
                        .reduce("", (a, b) -> a + b + "\n"));
    }
}
