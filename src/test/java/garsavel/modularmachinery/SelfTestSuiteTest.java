package garsavel.modularmachinery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs the mod's own self-test as the README's self-test command does: the launcher started with
 * {@code -Dmodularmachinery.selfTest=true} in its own JVM and working folder, where the suite halts
 * the server when it is done.
 */
class SelfTestSuiteTest {

    @Test
    void selfTestVerdictIsPass() throws Exception {
        Path work = Files.createTempDirectory("mm-selftest");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dmodularmachinery.selfTest=true", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main")
                .directory(work.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(10, TimeUnit.MINUTES), "launcher did not exit");
        assertTrue(output.contains("[MMCE][selftest] OVERALL: PASS"),
                () -> output.lines().filter(line -> line.contains("FAIL") || line.contains("OVERALL")).limit(20)
                        .reduce("", (a, b) -> a + b + "\n"));
    }
}
