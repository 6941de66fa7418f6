/*
 * Checks how MachineTicker drives per-tick requirements, using a probe that counts its lifecycle
 * hooks. One processPerTick pass must report no failure and call start once, the tick once and
 * reset twice. A per-tick requirement must be active at tick 0 even with a triggerTime of 5. An
 * ordinary item requirement with the same triggerTime must be inactive at tick 0 and active at
 * tick 5. Any mismatch throws IllegalStateException with the observed counts.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.tiles.MachineTicker;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public final class PerTickLifecycleRegressionChecks {
   private PerTickLifecycleRegressionChecks() {
   }

   public static void run(ServerLevel level, BlockPos origin) {
      PerTickLifecycleRegressionChecks.Probe probe = new PerTickLifecycleRegressionChecks.Probe();
      MachineRecipe recipe = new MachineRecipe("per_tick_lifecycle", "probe", 4, List.of(probe), null, false, -1, "");
      MachinePattern pattern = new MachinePattern();
      DynamicMachine machine = new DynamicMachine("per_tick_lifecycle", "Per tick lifecycle", pattern);
      // The pattern is empty and no blocks are placed; the probe never reads the world, so the
      // context only has to exist.
      MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
      String failure = MachineTicker.processPerTick(recipe, recipe.requirements(), context, 1, false);
      // The probe counts exactly 1 start, 1 tick and 2 resets from this single pass, and the
      // message reports all three with the failure text.
      if (failure != null || probe.starts != 1 || probe.calls != 1 || probe.resets != 2) {
         throw new IllegalStateException(
            "per-tick lifecycle was not called in source order: start="
               + probe.starts
               + ", call="
               + probe.calls
               + ", reset="
               + probe.resets
               + ", failure="
               + failure
         );
      }

      probe.setTriggerTime(5);
      // Tick 0 is before the triggerTime of 5, so this proves that per-tick requirements ignore
      // triggerTime.
      List<Requirement> delayedPerTick = MachineTicker.activeRequirementsAtTick(new RecipeCraftingContext(recipe), List.of(probe), 0);
      if (!delayedPerTick.contains(probe)) {
         throw new IllegalStateException("source per-tick requirement was incorrectly delayed by triggerTime");
      }

      RequirementItem ordinary = new RequirementItem(IOType.INPUT, "minecraft:coal", 1);
      ordinary.setTriggerTime(5);
      RecipeCraftingContext ordinaryRun = new RecipeCraftingContext(new MachineRecipe("per_tick_trigger", "ordinary", 4, List.of(ordinary), null, false, -1, ""));
      // Unlike the probe, the same triggerTime on an ordinary requirement must hold it back at
      // tick 0 and release it at tick 5.
      if (MachineTicker.activeRequirementsAtTick(ordinaryRun, List.of(ordinary), 0).contains(ordinary)
         || !MachineTicker.activeRequirementsAtTick(ordinaryRun, List.of(ordinary), 5).contains(ordinary)
      ) {
         throw new IllegalStateException("ordinary triggerTime did not gate the requirement at the source tick");
      }
   }

   /**
    * Every hook succeeds: canStart is always true, and the tick and reset hooks return null,
    * matching the null failure that run expects from processPerTick. The counters are left
    * package-visible so run can read them directly.
    */
   private static final class Probe implements Requirement.PerTick {
      int starts;
      int calls;
      int resets;
      int triggerTime;

      @Override
      public int getTriggerTime() {
         return this.triggerTime;
      }

      @Override
      public void setTriggerTime(int triggerTime) {
         // Negative values are clamped, so setTriggerTime(-3) stores 0.
         this.triggerTime = Math.max(0, triggerTime);
      }

      @Override
      public IOType getIOType() {
         return IOType.INPUT;
      }

      @Override
      public boolean canStart(MachineContext ctx) {
         return true;
      }

      @Override
      public String typeId() {
         return "modularmachinery:regression_per_tick";
      }

      @Override
      public void startIOTick(MachineContext ctx, float durationMultiplier) {
         this.starts++;
      }

      @Override
      public String resetIOTick(MachineContext ctx) {
         this.resets++;
         return null;
      }

      @Override
      public String doIOTick(MachineContext ctx, int parallelism) {
         this.calls++;
         return null;
      }
   }
}
