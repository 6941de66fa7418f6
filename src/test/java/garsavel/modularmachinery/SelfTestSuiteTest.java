package garsavel.modularmachinery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the mod's own self-test as the README's self-test command does: the launcher started with
 * {@code -Dmodularmachinery.selfTest=true} in its own JVM and working folder, where the suite halts
 * the server when it is done.
 */
class SelfTestSuiteTest {

    @Test
    void selfTestVerdictIsPass() throws Exception {
        String output = Game.launch(Files.createTempDirectory("mm-selftest"), 10, List.of("-Dmodularmachinery.selfTest=true"));
        assertTrue(output.contains("[MMCE][selftest] OVERALL: PASS"),
                () -> output.lines().filter(line -> line.contains("FAIL") || line.contains("OVERALL")).limit(20)
                        .reduce("", (a, b) -> a + b + "\n"));
    }
}
