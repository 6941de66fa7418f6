/*
 * Immutable description of one machine recipe: the machine it runs on, its duration, its
 * requirements, an optional adapter, thread limits, priority, commands and display metadata. The
 * shorter constructors chain down to the canonical one. They fill in defaults such as priority 0,
 * empty commands, no tooltips, the configured parallelize default and JEI shown. The compact
 * constructor normalises the name and list fields. Each with* method returns an altered copy
 * instead of mutating this one. The query helpers cover thread limits, thread-name matching,
 * filtering by direction, a sort weight and a debug description.
 */
package garsavel.modularmachinery.common.crafting;

import garsavel.modularmachinery.common.crafting.command.RecipeCommandContainer;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.editor.MachineNameFormatting;
import garsavel.modularmachinery.common.machine.IOType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record MachineRecipe(String machine, String registryName, int recipeTime, List<Requirement> requirements,
                            ResourceLocation adapter, boolean cancelOnPerTickFailure, int maxThreads,
                            String threadName, int priority, RecipeCommandContainer commands, List<String> tooltips,
                            boolean parallelized, boolean loadJEI, String displayName) {

    public MachineRecipe(String machine, String registryName, int recipeTime, List<Requirement> requirements,
                         ResourceLocation adapter, boolean cancelOnPerTickFailure, int maxThreads, String threadName,
                         int priority, RecipeCommandContainer commands, List<String> tooltips,
                         boolean parallelized, boolean loadJEI) {
        this(machine, registryName, recipeTime, requirements, adapter, cancelOnPerTickFailure, maxThreads, threadName,
                priority, commands, tooltips, parallelized, loadJEI, "");
    }

    public MachineRecipe(String machine, String registryName, int recipeTime, List<Requirement> requirements,
                         ResourceLocation adapter, boolean cancelOnPerTickFailure, int maxThreads, String threadName,
                         int priority, RecipeCommandContainer commands) {
        this(machine, registryName, recipeTime, requirements, adapter, cancelOnPerTickFailure, maxThreads, threadName,
                priority, commands, List.of(), Config.recipeParallelizeEnabledByDefault(), true);
    }

    public MachineRecipe(String machine, String registryName, int recipeTime, List<Requirement> requirements,
                         ResourceLocation adapter, boolean cancelOnPerTickFailure, int maxThreads, String threadName) {
        this(machine, registryName, recipeTime, requirements, adapter, cancelOnPerTickFailure, maxThreads, threadName,
                0, RecipeCommandContainer.empty());
    }

    public MachineRecipe(String machine, String registryName, int recipeTime, List<Requirement> requirements,
                         ResourceLocation adapter, boolean cancelOnPerTickFailure, int maxThreads, String threadName,
                         int priority) {
        this(machine, registryName, recipeTime, requirements, adapter, cancelOnPerTickFailure, maxThreads, threadName,
                priority, RecipeCommandContainer.empty());
    }

    public MachineRecipe {
        // A null or blank name collapses to empty, so displayNameOrId falls back to the registry
        // name. Any other name goes through MachineNameFormatting.display. Every with* copy also
        // re-enters this constructor.
        displayName = displayName == null || displayName.isBlank() ? "" : MachineNameFormatting.display(displayName);
        // List.copyOf stores an unmodifiable list that is independent of the caller's list. It
        // throws on a null list or on null elements.
        requirements = List.copyOf(requirements);
        tooltips = tooltips == null ? List.of() : List.copyOf(tooltips);
        // threadName is kept non-null so that matchesThreadName can call isEmpty and equals
        // without a null check.
        threadName = threadName == null ? "" : threadName;
    }

    public MachineRecipe withPriority(int value) {
        return new MachineRecipe(machine, registryName, recipeTime, requirements, adapter, cancelOnPerTickFailure,
                maxThreads, threadName, value, commands, tooltips, parallelized, loadJEI, displayName);
    }

    public MachineRecipe withCommands(RecipeCommandContainer value) {
        return new MachineRecipe(machine, registryName, recipeTime, requirements, adapter, cancelOnPerTickFailure,
                maxThreads, threadName, priority,
                value == null ? RecipeCommandContainer.empty() : value,
                tooltips, parallelized, loadJEI, displayName);
    }

    public MachineRecipe withMetadata(List<String> value, boolean recipeParallelized, boolean showInJei) {
        return new MachineRecipe(machine, registryName, recipeTime, requirements, adapter, cancelOnPerTickFailure,
                maxThreads, threadName, priority, commands, value, recipeParallelized, showInJei, displayName);
    }
    public String displayNameOrId() { return displayName.isBlank() ? registryName : displayName; }
    public MachineRecipe withDisplayName(String value) {
        return new MachineRecipe(machine, registryName, recipeTime, requirements, adapter, cancelOnPerTickFailure,
                maxThreads, threadName, priority, commands, tooltips, parallelized, loadJEI, value);
    }

    public List<String> formattedTooltips() { return List.copyOf(tooltips); }

    /**
     * A maxThreads of -1 means unlimited. Otherwise a copy is allowed only while fewer than
     * maxThreads are running: with maxThreads 2, running 0 or 1 passes but 2 does not. A
     * maxThreads of 0 never allows a copy.
     */
    public boolean allowsAnotherCopy(int running) { return maxThreads == -1 || running < maxThreads; }

    public boolean matchesThreadName(String threadName) {
        // A recipe with an empty thread name matches any requested name. Otherwise the match is
        // exact and case-sensitive, so a null argument fails against a named recipe.
        return this.threadName.isEmpty() || this.threadName.equals(threadName);
    }

    public List<Requirement> requirementsOf(IOType ioType) {
        // The result keeps the recipe's requirement order and is a new unmodifiable list.
        return requirements.stream().filter(r -> r.getIOType() == ioType).toList();
    }

    /**
     * Relative weight of the non-output requirements: energy > items > fluids.
     */
    public int sortingWeight() {
        int weight = 0;
        for (Requirement requirement : requirements) {
            // Only outputs are skipped, so inputs and any other non-output direction count toward
            // the weight.
            if (requirement.getIOType() == IOType.OUTPUT) continue;
            String type = requirement.typeId();
            // Each energy requirement adds 50,000,000, each item or ingredient array adds 50,000,
            // and each fluid or per-tick fluid adds 100. Other types add nothing. For example, one
            // energy, two items and one fluid give 50,100,100.
            if ("modularmachinery:energy".equals(type)) weight += 50_000_000;
            else if ("modularmachinery:item".equals(type)
                    || "modularmachinery:ingredient_array_input".equals(type)) weight += 50_000;
            else if ("modularmachinery:fluid".equals(type)
                    || "modularmachinery:fluid_pertick".equals(type)) weight += 100;
        }
        return weight;
    }

    /**
     * Having any adapter id at all is what marks the recipe as an adapter.
     */
    public boolean isAdapter() { return adapter != null; }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        // Builds a header such as "name on machine (200t)", adds the adapter if there is one, then
        // puts each requirement's own description on an indented line.
        sb.append(registryName).append(" on ").append(machine).append(" (").append(recipeTime).append("t)");
        if (isAdapter()) sb.append(" [adapter ").append(adapter).append(']');
        for (Requirement requirement : requirements) {
            sb.append("\n      ").append(requirement.describe());
        }
        return sb.toString();
    }
}
