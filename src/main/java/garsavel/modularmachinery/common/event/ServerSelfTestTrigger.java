package garsavel.modularmachinery.common.event;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.machine.MachineSelfTest;
import garsavel.modularmachinery.common.machine.PortRegressionChecks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the port regression checks and the machine self-test once the server has started, logs an
 * overall verdict and then stops the server.
 * <p>
 * Opt-in: nothing runs unless {@link MachineSelfTest#isEnabled()} is true.
 */
@Mod.EventBusSubscriber(modid = "modularmachinery", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerSelfTestTrigger {

    // Stop the server once the suite has reported. Isolated in a try/catch so a failure to stop is
    // only logged and never undoes what the suite already printed.
    private static void stopAfterSuite(ServerStartedEvent event) {
        try {
            event.getServer().m_7570_(false);
        } catch (Throwable failureToStop) {
            Modularmachinery.LOG.warn("[MMCE][selftest] could not stop the server after the suite: {} -- the gradle timeout will end the run as before", failureToStop.toString());
        }
    }

    private ServerSelfTestTrigger() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!MachineSelfTest.isEnabled()) return;
        ServerLevel level = event.getServer().m_129783_();
        if (level == null) {
            Modularmachinery.LOG.error("[MMCE][selftest] no overworld available");
            return;
        }
        // Fixed origin at y 100 in the overworld. The regression checks run at (256, 100, 256) and
        // the second case at (64, 100, 0), so each gets its own area.
        BlockPos origin = new BlockPos(0, 100, 0);
        Modularmachinery.LOG.info("[MMCE][selftest] running at {} in {}", origin.m_123344_(), level.m_46472_().m_135782_());
        try {
            // The port regression checks run first, away from the self-test cases.
            boolean regression = PortRegressionChecks.run(
                    level, origin.m_7918_(256, 0, 256));
            // All three checks run even if an earlier one fails. The verdict names each failure;
            // for example, case 2 and regression failing gives "FAIL (case2 regression)".
            boolean passed = MachineSelfTest.run(level, origin);
            boolean second = MachineSelfTest.runCase(level, origin.m_7918_(64, 0, 0), "iron_centrifuge",
                    "iron_centrifuge_centrifuge_grass", 1);
            Modularmachinery.LOG.info("[MMCE][selftest] OVERALL: {}", (passed && second && regression) ? "PASS"
                    : "FAIL (" + (passed ? "" : "case1 ") + (second ? "" : "case2 ") + (regression ? "" : "regression") + ")");
        } catch (Exception e) {
            // An exception skips the verdict line, so only the error is logged. The server is
            // still stopped by the finally block.
            Modularmachinery.LOG.error("[MMCE][selftest] threw", e);
        } finally {
            // Stop the server even when the suite threw.
            stopAfterSuite(event);
        }
    }
}
