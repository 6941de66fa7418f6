/*
 * Lists the selector tags a recipe may use and writes the chosen one into a requirement's
 * selector-tag key. The machine-level options gathers tags from the machine's structure parts, the
 * recipe-level options narrows them to tags shared by every machine whose recipes come from the
 * same editable source file, and merge checks a chosen tag against that list.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.SelectorTags;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** 接口分组契约：只暴露对应结构中真实存在的选择器。 */
public final class SelectorBindingEditor {
    public static final int MAX_LENGTH = 256;

    private SelectorBindingEditor() {
    }

    /** 从主结构与动态结构收集分组，按字典序返回。 */
    public static List<String> options(DynamicMachine machine) {
        // A TreeSet drops tags repeated across patterns and yields them in natural String order.
        TreeSet<String> tags = new TreeSet<>();
        collect(tags, machine.getPattern());
        machine.getDynamicPatterns().values().forEach(pattern -> {
            collect(tags, pattern.getPattern());
            // Both the pattern and the end pattern of each dynamic entry contribute; collect skips
            // a null one.
            collect(tags, pattern.getPatternEnd());
        });
        return List.copyOf(tags);
    }

    private static void collect(Set<String> tags, MachinePattern pattern) {
        if (pattern == null) return;
        pattern.getParts().stream()
                .map(MachinePattern.Part::selectorTag)
                .filter(Objects::nonNull)
                .filter(tag -> !tag.isEmpty() && tag.length() <= MAX_LENGTH
                        && tag.chars().noneMatch(Character::isISOControl))
                .forEach(tags::add);
    }

    /** 同一源文件中的配方只能使用每台对应机器都声明的分组。 */
    public static List<String> options(String recipeId, MachineLoader machines,
                                       RecipeLoader recipes) {
        MachineRecipe recipe = recipes.getRecipe(recipeId);
        if (recipe == null) return List.of();
        String path = recipes.getSourcePath(recipeId);
        TreeSet<String> tags = new TreeSet<>();
        DynamicMachine machine = machines.findByName(recipe.machine());
        if (machine == null) return List.of();
        tags.addAll(options(machine));
        // For an editable source, each recipe from the same path, this one included, narrows the
        // set by intersection; e.g. machines with {a, b} and {b, c} sharing a file leave {b}. A
        // single such recipe whose machine is not found empties the result.
        if (path != null && recipes.isSourceEditable(recipeId)) {
            for (String otherId : recipes.getRecipeNames()) {
                if (!path.equals(recipes.getSourcePath(otherId))) continue;
                DynamicMachine other = machines.findByName(recipes.getRecipe(otherId).machine());
                if (other == null) return List.of();
                tags.retainAll(options(other));
            }
        }
        return List.copyOf(tags);
    }

    /** 允许保留当前值；新分组须在可选列表中。 */
    public static JsonObject merge(JsonObject source, String tag, List<String> options) {
        if (tag == null || tag.length() > MAX_LENGTH || tag.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("接口分组无效或超过 256 字符");
        String current = SelectorTags.read(source);
        // The tag already stored is accepted even if it is no longer offered, so saving an
        // untouched entry does not fail; an empty tag removes the key.
        if (!tag.isEmpty() && !tag.equals(current) && !options.contains(tag))
            throw new IllegalArgumentException("该分组未在对应机器结构中声明，请重新打开编辑器");
        JsonObject result = source.deepCopy();
        if (tag.isEmpty()) result.remove("selector-tag");
        else result.addProperty("selector-tag", tag);
        return result;
    }
}
