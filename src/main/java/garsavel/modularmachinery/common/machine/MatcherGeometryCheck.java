/*
 * Runs a fixed set of pattern offsets through StructureMatcher.toWorldOffset from one origin for
 * each horizontal facing and collects a text message for every mismatch. run checks where the
 * forward and right unit vectors land, that squared length is kept, that the Y component is
 * unchanged, and that a zero offset returns the origin for all six directions. verifyAndReport
 * calls run and logs either one summary line or every failure.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.Modularmachinery;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Startup self-check for the pattern matcher's coordinate handling.
 *
 * <p>{@link StructureMatcher#toWorldOffset(BlockPos, Direction, int, int, int)}
 * maps pattern-relative coordinates (forward = +z, right = +x) to world space.
 * This checks the forward and right axes, length preservation and Y invariance
 * of that mapping for each horizontal facing.</p>
 */
final class MatcherGeometryCheck {

    /**
     * Unit vectors on each axis plus mixed and negative offsets, so the length and Y checks cover
     * signs and combined axes.
     */
    private static final int[][] OFFSETS = {
            {1, 0, 0}, {0, 0, 1}, {0, 1, 0},
            {2, 3, 5}, {-1, 0, 0}, {0, 2, -3}, {-4, 1, 2}
    };

    /**
     * The vertical directions are left out because only horizontal facings rotate a pattern; they
     * appear only in the zero-offset check.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    private MatcherGeometryCheck() {
    }

    /**
     * Checks every horizontal facing against every offset and returns failure
     * descriptions (empty = correct).
     */
    static List<String> run() {
        List<String> failures = new ArrayList<>();
        // Results are taken relative to this origin, so a correct mapping gives the same pure
        // offset at any origin.
        BlockPos origin = new BlockPos(0, 64, 0);
        for (Direction facing : HORIZONTAL) {
            // Pattern offset (0,0,1) is the forward axis.
            BlockPos forward = StructureMatcher.toWorldOffset(origin, facing, 0, 0, 1).m_121996_(origin);
            // The forward axis is expected to point opposite the facing's own step: if
            // facing.m_122429_() is 1, forward x must be -1.
            int expectedForwardX = -facing.m_122429_();
            int expectedForwardZ = -facing.m_122431_();
            if (forward.m_123341_() != expectedForwardX || forward.m_123343_() != expectedForwardZ) {
                failures.add("forward axis for " + facing + " maps to ("
                        + forward.m_123341_() + "," + forward.m_123343_()
                        + "), expected (" + expectedForwardX + "," + expectedForwardZ + ")");
            }

            // Pattern offset (1,0,0) is the right axis.
            BlockPos right = StructureMatcher.toWorldOffset(origin, facing, 1, 0, 0).m_121996_(origin);
            // Right is expected to match the step of facing.m_122427_().
            Direction expectedRight = facing.m_122427_();
            if (right.m_123341_() != expectedRight.m_122429_() || right.m_123343_() != expectedRight.m_122431_()) {
                failures.add("right axis for " + facing + " maps to ("
                        + right.m_123341_() + "," + right.m_123343_()
                        + "), expected (" + expectedRight.m_122429_() + "," + expectedRight.m_122431_() + ")");
            }

            for (int[] offset : OFFSETS) {
                BlockPos step = StructureMatcher.toWorldOffset(origin, facing, offset[0], offset[1], offset[2])
                        .m_121996_(origin);
                // Squared lengths keep the comparison in exact integers; for example (2,3,5) gives
                // 4+9+25=38, and every facing must keep 38.
                int expectedSq = offset[0] * offset[0] + offset[1] * offset[1] + offset[2] * offset[2];
                int actualSq = step.m_123341_() * step.m_123341_() + step.m_123342_() * step.m_123342_() + step.m_123343_() * step.m_123343_();
                if (expectedSq != actualSq) {
                    failures.add("rotation for " + facing + " changed length of ("
                            + offset[0] + "," + offset[1] + "," + offset[2] + ")");
                }
                // Horizontal rotation must leave the vertical component untouched.
                if (step.m_123342_() != offset[1]) {
                    failures.add("rotation for " + facing + " moved offset ("
                            + offset[0] + "," + offset[1] + "," + offset[2] + ") along Y");
                }
            }
        }

        // Uses every Direction, including up and down, because a zero offset must stay at the
        // origin for any facing.
        for (Direction facing : Direction.values()) {
            if (!StructureMatcher.toWorldOffset(origin, facing, 0, 0, 0).equals(origin)) {
                failures.add("zero offset is not invariant for " + facing);
            }
        }
        // An empty list means all checks passed.
        return failures;
    }

    /** Runs the check and writes the outcome to the log. */
    static void verifyAndReport() {
        List<String> failures = run();
        if (failures.isEmpty()) {
            // The "4 facings" text is a literal and matches the four entries in HORIZONTAL.
            Modularmachinery.LOG.info("[MMCE] matcher geometry self-check passed (4 facings x "
                    + OFFSETS.length + " offsets: forward/right axes, isometry, Y invariance)");
        } else {
            Modularmachinery.LOG.error("[MMCE] matcher geometry self-check FAILED — structures will match incorrectly:");
            // One log line per failure, in the order run found them.
            failures.forEach(f -> Modularmachinery.LOG.error("[MMCE]   {}", f));
        }
    }
}
