/*
 * Runs an opt-in end-to-end check of one machine inside a live server level. runCase calls
 * runOrExplain, which returns null on success or a text reason on failure, and turns that into a
 * PASS or FAIL log line; any exception also counts as a failure. runOrExplain places a controller,
 * fills in the structure, forms the machine, empties the bound item buses and sorts them into
 * inputs and outputs, then loads the recipe's item inputs for the requested number of crafts. It
 * ticks the controller until done sees every item output or a tick limit runs out, and the final
 * output counts must match exactly.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * In-world end-to-end check, opt-in through the {@code modularmachinery.selfTest} system property:
 * builds a loaded machine at a position, feeds the item inputs of one of its recipes, ticks the
 * controller until the crafts are done and checks the item outputs.
 */
public final class MachineSelfTest {
    private static final String TAG = "[MMCE][selftest] ";

    private MachineSelfTest() {
    }

    public static boolean isEnabled() {
        // Boolean.getBoolean is true only when the system property holds the text true, in any
        // case; an absent or other value leaves the test off.
        return Boolean.getBoolean("modularmachinery.selfTest");
    }

    /** Case 1: one alloy furnace craft. */
    public static boolean run(ServerLevel level, BlockPos origin) {
        // A single craft of a fixed recipe; it fails with a reason if that machine or recipe is
        // not loaded.
        return runCase(level, origin, "alloy_furnace", "alloy_furnace_gold_ingot", 1);
    }

    /** Builds {@code machineName} at {@code origin} and runs {@code crafts} crafts of {@code recipeName}. */
    public static boolean runCase(ServerLevel level, BlockPos origin, String machineName, String recipeName, int crafts) {
        String name = machineName + "/" + recipeName;
        try {
            // A null result means every check passed; any other value is the first reason found
            // for failing.
            String failure = runOrExplain(level, origin, machineName, recipeName, crafts);
            if (failure == null) {
                Modularmachinery.LOG.info(TAG + "{} x{} at {}: PASS", name, crafts, origin);
                return true;
            }
            Modularmachinery.LOG.error(TAG + "{} x{} at {}: FAIL: {}", name, crafts, origin, failure);
        } catch (Exception e) {
            // The exception is logged with its stack trace and the case is reported as failed
            // rather than passed on.
            Modularmachinery.LOG.error(TAG + "{} threw", name, e);
        }
        return false;
    }

    private static String runOrExplain(ServerLevel level, BlockPos origin, String machineName, String recipeName, int crafts) {
        MachineLoader loader = MachineReloadListener.getLoader();
        DynamicMachine machine = loader.findByName(machineName);
        if (machine == null) return "machine " + machineName + " is not loaded";
        MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(recipeName);
        // The recipe must also belong to the named machine, so a recipe loaded for some other
        // machine is rejected here.
        if (recipe == null || !machineName.equals(recipe.machine())) return "recipe " + recipeName + " is not loaded for " + machineName;

        // A fresh controller replaces whatever block stood at origin, so the test always starts
        // from a new block entity.
        level.m_7731_(origin, RegistryBlocks.blockController.get().m_49966_(), 3);
        if (!(level.m_7702_(origin) instanceof TileController controller)) return "no controller block entity at " + origin;
        Direction facing = MachineTicker.facingOf(controller);
        // Missing structure blocks are placed before tryForm runs, so formation checks a complete
        // structure.
        loader.fillMissing(level, origin, facing, machine);
        MachineFormation.Attempt attempt = MachineFormation.tryForm(level, origin, facing, machine, loader);
        if (!attempt.formed()) return "structure did not form: " + attempt.report();
        // Name, bound count and formed flag are set by hand from the formation result so that
        // later ticks treat the controller as this machine, already formed.
        controller.setMachineName(machine.getRegistryName());
        controller.setBoundComponentCount(attempt.boundCount());
        controller.setFormed(true);

        List<IItemHandler> inputs = new ArrayList<>(), outputs = new ArrayList<>();
        for (BlockPos pos : controller.getBoundPositions()) {
            if (level.m_7702_(pos) instanceof TileItemBus bus) {
                IItemHandler inventory = bus.getInventory();
                // Every bound bus is emptied first, so items left from an earlier run neither
                // block inputs nor inflate output counts.
                for (int slot = 0; slot < inventory.getSlots(); slot++) inventory.extractItem(slot, Integer.MAX_VALUE, false);
                (bus.getIOType() == IOType.INPUT ? inputs : outputs).add(inventory);
            }
        }
        for (Requirement requirement : recipe.requirements()) {
            if (requirement.getIOType() != IOType.INPUT) continue;
            // Non-item inputs cannot be supplied, so a recipe needing them fails here before any
            // tick.
            if (!(requirement instanceof RequirementItem item)) return "only item inputs can be fed, not " + requirement.describe();
            ItemStack rest = item.asStack();
            // The stack is resized to amount times crafts; for example, 2 per craft over 3 crafts
            // asks for 6 items.
            rest.m_41764_(item.getAmount() * crafts);
            for (IItemHandler inventory : inputs) {
                // The remainder returned by each insert is carried on to the next slot and the
                // next bus until nothing is left.
                for (int slot = 0; slot < inventory.getSlots() && !rest.m_41619_(); slot++) rest = inventory.insertItem(slot, rest, false);
            }
            if (!rest.m_41619_()) return "input buses cannot hold " + item.getAmount() * crafts + " " + item.getRawId();
        }

        // Each craft gets its recipe time plus 2 ticks, plus a fixed 100; for example, one craft
        // of a 100-tick recipe gets 1 * 102 + 100 = 202 ticks.
        int limit = crafts * (recipe.recipeTime() + 2) + 100;
        for (int tick = 0; tick < limit && !done(recipe, outputs, crafts); tick++) {
            MachineTicker.tick(level, origin, controller);
        }
        for (Requirement requirement : recipe.requirements()) {
            // Counts must be exactly amount times crafts, so an extra craft fails as surely as a
            // missing one.
            if (requirement instanceof RequirementItem item && item.getIOType() == IOType.OUTPUT
                    && count(outputs, item) != (long) item.getAmount() * crafts) {
                return "expected " + item.getAmount() * crafts + " " + item.getRawId() + " but found " + count(outputs, item)
                        + " (status: " + controller.getStatusMessage() + ")";
            }
        }
        return null;
    }

    private static boolean done(MachineRecipe recipe, List<IItemHandler> outputs, int crafts) {
        // True once every item output has reached its target; a recipe with no item outputs counts
        // as done before any tick.
        for (Requirement requirement : recipe.requirements()) {
            if (requirement instanceof RequirementItem item && item.getIOType() == IOType.OUTPUT
                    && count(outputs, item) < (long) item.getAmount() * crafts) return false;
        }
        return true;
    }

    private static long count(List<IItemHandler> outputs, RequirementItem item) {
        // Adds up the sizes of all matching stacks in every output bus, in a long so large totals
        // do not wrap.
        long total = 0;
        for (IItemHandler inventory : outputs) {
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                ItemStack stack = inventory.getStackInSlot(slot);
                if (!stack.m_41619_() && item.matches(stack)) total += stack.m_41613_();
            }
        }
        return total;
    }
}
