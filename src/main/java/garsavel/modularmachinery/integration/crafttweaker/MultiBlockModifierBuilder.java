/*
 * Collects replacement cells, recipe modifiers and descriptions in lists. build then requires at
 * least one cell and one modifier before creating a MultiBlockModifierReplacement. addToMachine
 * looks up a machine by name and attaches a freshly built replacement. The lists are never
 * cleared, so build can be called more than once and each call passes the builder's current lists.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.modifier.MultiBlockModifierReplacement;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;

import org.openzen.zencode.java.ZenCodeType;

/**
 * Builds a {@link MultiBlockModifierReplacement} and optionally attaches it to a machine.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.MultiBlockModifierBuilder")
public final class MultiBlockModifierBuilder {

    /**
     * Set once at construction and not validated here; the no-argument newBuilder supplies
     * "multiblock_modifier".
     */
    private final String name;
    private final List<MultiBlockModifierReplacement.Cell> cells = new ArrayList<>();
    private final List<RecipeModifier> modifiers = new ArrayList<>();
    private final List<String> descriptions = new ArrayList<>();

    private MultiBlockModifierBuilder(String name) {
        this.name = name;
    }

    @ZenCodeType.Method
    public static MultiBlockModifierBuilder newBuilder() {
        return new MultiBlockModifierBuilder("multiblock_modifier");
    }

    @ZenCodeType.Method
    public static MultiBlockModifierBuilder newBuilder(String name) {
        return new MultiBlockModifierBuilder(name);
    }

    /** Adds a replacement cell for the given block at the given position. */
    @ZenCodeType.Method
    public MultiBlockModifierBuilder addCell(String blockId, int x, int y, int z) {
        if (blockId == null || blockId.isBlank()) {
            throw new IllegalArgumentException("blockId cannot be empty");
        }
        // The block id is stored as a string and is not resolved against any registry here, so an
        // unknown block id is not caught at this point.
        cells.add(new MultiBlockModifierReplacement.Cell(new BlockPos(x, y, z), blockId));
        return this;
    }

    /**
     * Adds a recipe modifier that does not affect chances.
     *
     * @param target the modifier target
     * @param io "input" or "output"
     * @param operation 0 = addition, 1 = multiplication
     * @param multiplier the modifier value
     */
    @ZenCodeType.Method
    public MultiBlockModifierBuilder addModifier(String target, String io, int operation, float multiplier) {
        return addModifier(target, io, operation, multiplier, false);
    }

    @ZenCodeType.Method
    public MultiBlockModifierBuilder addModifier(String target, String io, int operation, float multiplier, boolean affectChance) {
        if (target == null || target.isBlank()) {
            throw new IllegalArgumentException("modifier target cannot be empty");
        }

        final IOType type;
        // Null becomes "" and falls to the default branch. Lowercasing with Locale.ROOT makes
        // "OUTPUT" match however the default locale treats case.
        switch (io == null ? "" : io.toLowerCase(Locale.ROOT)) {
            case "input" -> type = IOType.INPUT;
            case "output" -> type = IOType.OUTPUT;
            default -> throw new IllegalArgumentException("modifier io must be input or output");
        }
        // Only 0 and 1 are accepted, so 2 or -1 throws before any modifier is added.
        if (operation < 0 || operation > 1) {
            throw new IllegalArgumentException("modifier operation must be 0 (add) or 1 (multiply)");
        }
        // Arguments go in the order target, io, value, operation, chance flag, matching the
        // RecipeModifier built by MachineUpgradeBuilder.
        modifiers.add(new RecipeModifier(target, type, multiplier, operation, affectChance));
        return this;
    }

    @ZenCodeType.Method
    public MultiBlockModifierBuilder addDescription(String description) {
        // Null and blank descriptions are dropped silently rather than rejected.
        if (description != null && !description.isBlank()) {
            descriptions.add(description);
        }
        return this;
    }

    @ZenCodeType.Method
    public MultiBlockModifierReplacement build() {
        // Cells are checked first, so a builder with neither cells nor modifiers reports the
        // missing cell.
        if (cells.isEmpty()) {
            throw new IllegalStateException("a multiblock modifier needs at least one cell");
        }
        if (modifiers.isEmpty()) {
            throw new IllegalStateException("a multiblock modifier needs at least one modifier");
        }
        return new MultiBlockModifierReplacement(name, cells, modifiers, descriptions);
    }

    /** Finds the machine by name and attaches this replacement. */
    @ZenCodeType.Method
    public boolean addToMachine(String machineName) {
        // The name is looked up exactly as given, with no namespace stripping, and an unknown name
        // throws.
        DynamicMachine machine = MachineReloadListener.getLoader().findByName(machineName);
        if (machine == null) {
            throw new IllegalArgumentException("unknown Modular Machinery machine: " + machineName);
        }
        // build runs after the machine is found, so a builder missing cells or modifiers throws
        // IllegalStateException and nothing is attached.
        machine.addMultiBlockModifierReplacement(build());
        // Always true; every failure surfaces as an exception instead.
        return true;
    }
}
