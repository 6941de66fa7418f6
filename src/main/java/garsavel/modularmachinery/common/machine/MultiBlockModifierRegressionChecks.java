/*
 * Checks that a multiblock modifier replacement with two cells applies only when every cell is
 * present, for each horizontal facing. For each facing, the loop maps the two local cell offsets
 * to world positions and fills both, then requires a match. It then clears one cell and requires
 * that the match fails. The finally block restores each touched position to its saved block and
 * block entity data, whether the checks pass or throw.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.modifier.MultiBlockModifierReplacement;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class MultiBlockModifierRegressionChecks {
   private MultiBlockModifierRegressionChecks() {
   }

   public static void run(ServerLevel level, BlockPos origin) {
      // The modifier only travels inside the replacement; the checks below look at whether the
      // cells match, not at the duration value.
      RecipeModifier modifier = RecipeModifier.deserialize(
         JsonParser.parseString(
               "{\"target\":\"modularmachinery:duration\",\"io\":\"output\",\"operation\":1,\"multiplier\":2}\n"
            )
            .getAsJsonObject()
      );
      // Cells use local offsets, so (1,0,0) and (0,0,1) land on different world blocks for each
      // facing.
      MultiBlockModifierReplacement replacement = new MultiBlockModifierReplacement(
         "regression-multiblock",
         List.of(
            new MultiBlockModifierReplacement.Cell(new BlockPos(1, 0, 0), "minecraft:stone"),
            new MultiBlockModifierReplacement.Cell(new BlockPos(0, 0, 1), "minecraft:stone")
         ),
         List.of(modifier),
         List.of("regression")
      );
      BlockStateResolver resolver = new BlockStateResolver();

      // All four horizontal facings are tried, so a rotation mistake in any single direction makes
      // the check fail.
      for (Direction facing : Direction.Plane.HORIZONTAL) {
         // The same two offsets as the cells are passed through StructureMatcher.toWorldOffset, so
         // the placed blocks sit where the replacement looks for them for this facing.
         BlockPos first = StructureMatcher.toWorldOffset(origin, facing, 1, 0, 0);
         BlockPos second = StructureMatcher.toWorldOffset(origin, facing, 0, 0, 1);
         // The prior states and block entity data are kept so the finally block can put the world
         // back even when a check throws.
         BlockState beforeFirst = level.m_8055_(first);
         BlockState beforeSecond = level.m_8055_(second);
         CompoundTag beforeFirstData = BlockDataSnapshot.take(level, first);
         CompoundTag beforeSecondData = BlockDataSnapshot.take(level, second);
         try {
            // Flag 3 is the usual block-update mask: neighbours are notified and the change is
            // sent to clients.
            level.m_7731_(first, Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(second, Blocks.f_50069_.m_49966_(), 3);
            require(replacement.matches(level, origin, facing, resolver), "all multiblock cells did not match for " + facing);
            // Clearing one of the two cells tests that a partial structure is not accepted as a
            // match.
            level.m_7471_(second, false);
            require(!replacement.matches(level, origin, facing, resolver), "missing multiblock cell still activated for " + facing);
         } finally {
            BlockDataSnapshot.restore(level, first, beforeFirst, beforeFirstData);
            BlockDataSnapshot.restore(level, second, beforeSecond, beforeSecondData);
         }
      }
   }

   /**
    * The exception leaves run only after the finally block has restored the world for the current
    * facing.
    */
   private static void require(boolean condition, String message) {
      if (!condition) {
         throw new IllegalStateException(message);
      }
   }
}
