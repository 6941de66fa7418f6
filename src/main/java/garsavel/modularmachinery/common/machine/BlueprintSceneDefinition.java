/*
 * Builds an immutable map from position to the block states each cell of a machine may hold, from
 * an already expanded pattern plus the controller and every modifier replacement. Pattern parts go
 * in first, the controller cell is forced in, and each single or multi-block replacement becomes
 * an Upgrade whose states are merged into the matching cells. Bounds are computed last, so cells
 * that only upgrades add are included. Callers then sample one state per cell per tick, filter by
 * layer, highlight enabled upgrades by index, or list the distinct item stacks needed to build the
 * structure.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.block.BlockMachineComponent;
import garsavel.modularmachinery.common.modifier.ModifierReplacement;
import garsavel.modularmachinery.common.modifier.MultiBlockModifierReplacement;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.DedicatedControllers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Immutable world-space preview model built from the normal runtime structure definitions. */
public final class BlueprintSceneDefinition {

    /**
     * States are deduplicated and in first-seen order, which the tick-based sampling cycles
     * through.
     */
    public record Cell(MachinePattern.Part part, List<BlockState> states) {}

    public record Upgrade(String name, List<String> descriptions,
                          List<RecipeModifier> modifiers, Map<BlockPos, List<BlockState>> cells) {}

    /**
     * Inclusive on both ends, e.g. minY -1 and maxY 3 give 5 layers.
     */
    public record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public int layerCount() { return maxY - minY + 1; }
        public int clampLayer(int layer) { return Math.max(minY, Math.min(maxY, layer)); }
    }

    /**
     * Insertion order is pattern parts, then the controller, then positions only upgrades add; a
     * later put for an existing position replaces its Cell but keeps its place in the order.
     */
    private final Map<BlockPos, Cell> cells = new LinkedHashMap<>();
    /**
     * Single-block replacements come first and multi-block ones after; highlightedPositions
     * indexes into this order.
     */
    private final List<Upgrade> upgrades = new ArrayList<>();
    private final Bounds bounds;

    public BlueprintSceneDefinition(DynamicMachine machine, MachinePattern expandedPattern,
                                    MachineVariables variables, BlockStateResolver resolver) {
        for (MachinePattern.Part part : expandedPattern.getParts()) {
            // The LinkedHashSet removes duplicate states while keeping resolver order, and
            // acceptedStates also receives the machine's modifier replacements.
            cells.put(new BlockPos(part.x(), part.y(), part.z()),
                new Cell(part, List.copyOf(new LinkedHashSet<>(StructureMatcher.acceptedStates(part, variables, resolver, machine.getModifierReplacements())))));
        }
        // The controller cell always replaces any pattern part at this position.
        cells.put(BlockPos.f_121853_, new Cell(new MachinePattern.Part(0, 0, 0, "modularmachinery:blockcontroller"),
            DedicatedControllers.controllerStates(machine.getRegistryName())));
        for (ModifierReplacement replacement : machine.getModifierReplacements()) {
            Map<BlockPos, List<BlockState>> offsets = new LinkedHashMap<>();
            offsets.put(new BlockPos(replacement.getX(), replacement.getY(), replacement.getZ()),
                resolve(replacement.getBlockId(), variables, resolver));
            // A single replacement becomes an unnamed upgrade with one cell; a null description
            // becomes an empty list.
            addUpgrade(new Upgrade(null, replacement.getDescription() == null ? List.of() : List.of(replacement.getDescription()), replacement.getModifiers(), offsets));
        }
        for (MultiBlockModifierReplacement replacement : machine.getMultiBlockModifierReplacements()) {
            Map<BlockPos, List<BlockState>> offsets = new LinkedHashMap<>();
            for (MultiBlockModifierReplacement.Cell cell : replacement.getCells()) {
                offsets.put(cell.offset(), resolve(cell.blockId(), variables, resolver));
            }
            addUpgrade(new Upgrade(replacement.getName(), replacement.getDescriptions(), replacement.getModifiers(), offsets));
        }
        // Starting every extreme at 0 means each axis range always covers 0, where the controller
        // sits.
        int minX = 0, minY = 0, minZ = 0, maxX = 0, maxY = 0, maxZ = 0;
        for (BlockPos pos : cells.keySet()) {
            minX = Math.min(minX, pos.m_123341_()); maxX = Math.max(maxX, pos.m_123341_());
            minY = Math.min(minY, pos.m_123342_()); maxY = Math.max(maxY, pos.m_123342_());
            minZ = Math.min(minZ, pos.m_123343_()); maxZ = Math.max(maxZ, pos.m_123343_());
        }
        bounds = new Bounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Expands the expression through the variables and unions the states for every bound name,
     * dropping duplicates that several names share.
     */
    private static List<BlockState> resolve(String expression, MachineVariables variables, BlockStateResolver resolver) {
        Set<BlockState> states = new LinkedHashSet<>();
        for (String bound : variables.resolve(expression)) states.addAll(resolver.resolveAccepted(bound));
        return List.copyOf(states);
    }

    /**
     * Stores copies so later changes to the caller's lists cannot alter the upgrade, then merges
     * its states into the cells, skipping the controller position.
     */
    private void addUpgrade(Upgrade upgrade) {
        upgrades.add(new Upgrade(upgrade.name(), List.copyOf(upgrade.descriptions()), List.copyOf(upgrade.modifiers()), Collections.unmodifiableMap(upgrade.cells())));
        upgrade.cells().forEach((pos, states) -> {
            if (pos.equals(BlockPos.f_121853_)) return;
            Cell old = cells.get(pos);
            Set<BlockState> merged = new LinkedHashSet<>(old == null ? List.of() : old.states());
            merged.addAll(states);
            // A new position gets a part id from the first state's m_60734_() through
            // BuiltInRegistries, or minecraft:air when there are no states; an existing position
            // keeps its part, with pattern states ahead of upgrade states.
            cells.put(pos, new Cell(old == null ? new MachinePattern.Part(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), states.isEmpty() ? "minecraft:air" : BuiltInRegistries.f_256975_.m_7981_(states.get(0).m_60734_()).toString()) : old.part(), List.copyOf(merged)));
        });
    }

    public Map<BlockPos, Cell> cells() { return Collections.unmodifiableMap(cells); }
    public List<Upgrade> upgrades() { return Collections.unmodifiableList(upgrades); }
    public Bounds bounds() { return bounds; }

    /**
     * Skips the controller and keeps one stack per distinct material, using a linear scan per
     * state.
     */
    public List<ItemStack> ingredientStacks() {
        List<ItemStack> result = new ArrayList<>();
        cells.forEach((pos, cell) -> {
            if (pos.equals(BlockPos.f_121853_)) return;
            for (BlockState state : cell.states()) addIngredient(result, state);
        });
        return List.copyOf(result);
    }

    /**
     * Uses the unexpanded base pattern, then adds the states of both section templates of every
     * dynamic pattern, so materials for any size are listed; those templates are matched with no
     * modifier replacements.
     */
    public static List<ItemStack> ingredientStacks(DynamicMachine machine, MachineVariables variables, BlockStateResolver resolver) {
        List<ItemStack> result = new ArrayList<>(new BlueprintSceneDefinition(machine, machine.getPattern(),
            variables, resolver).ingredientStacks());
        for (DynamicPattern dynamic : machine.getDynamicPatterns().values()) {
            for (MachinePattern template : new MachinePattern[] { dynamic.getPattern(), dynamic.getPatternEnd() }) {
                if (template == null) continue;
                for (MachinePattern.Part part : template.getParts()) {
                    for (BlockState state : StructureMatcher.acceptedStates(part, variables, resolver, List.of())) {
                        addIngredient(result, state);
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    private static void addIngredient(List<ItemStack> result, BlockState state) {
        ItemStack stack = materialStack(state);
        // Stacks for which m_41619_ holds, and stacks that ItemStack.m_150942_ matches to one
        // already listed, are dropped.
        if (!stack.m_41619_() && result.stream().noneMatch(s -> ItemStack.m_150942_(s, stack))) result.add(stack);
    }

    public static ItemStack materialStack(BlockState state) {
        // A liquid block maps to its fluid's bucket item unless that item is Items.f_41852_, in
        // which case the block item is used.
        if (state.m_60734_() instanceof LiquidBlock) {
            Item bucket = state.m_60819_().m_76152_().m_6859_();
            if (bucket != Items.f_41852_) return new ItemStack(bucket);
        }
        ItemStack stack = new ItemStack(state.m_60734_());
        // Only machine component blocks get property entries; others return the plain block stack.
        if (stack.m_41619_() || !(state.m_60734_() instanceof BlockMachineComponent)) return stack;
        for (Property<?> property : state.m_61147_()) {
            // Only properties named in VARIANT_PROPERTY_NAMES are written into the BlockStateTag,
            // so the stack carries the variant.
            if (BlockMachineComponent.VARIANT_PROPERTY_NAMES.contains(property.m_61708_())) {
                CompoundTag properties = stack.m_41698_("BlockStateTag");
                properties.m_128359_(property.m_61708_(), propertyValue(state, property));
            }
        }
        return stack;
    }

    /**
     * Binds the property's type parameter so the value read from the state can be passed back to
     * m_6940_.
     */
    private static <T extends Comparable<T>> String propertyValue(BlockState state, Property<T> property) {
        return property.m_6940_(state.m_61143_(property));
    }

    /**
     * PreviewCellDecision picks each cell's state for the tick; null picks and states for which
     * m_60795_ holds are left out, and the controller's FORMED property follows the flag when
     * present.
     */
    public Map<BlockPos, BlockState> sampleStates(long tick, boolean formed) {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        cells.forEach((pos, cell) -> {
            BlockState state = PreviewCellDecision.sampleStateForPreview(cell.states(), tick);
            if (state == null || state.m_60795_()) return;
            if (pos.equals(BlockPos.f_121853_) && state.m_61138_(BlockController.FORMED)) {
                state = state.m_61124_(BlockController.FORMED, formed);
            }
            states.put(pos, state);
        });
        return states;
    }

    public static List<BlockPos> visiblePositions(Map<BlockPos, BlockState> states, boolean allLayers, int layer,
                                                  boolean formed, boolean hideComponents) {
        // When formed and hideComponents are both set nothing is shown; otherwise positions are
        // filtered on m_123342_, the coordinate the bounds track as Y.
        if (formed && hideComponents) return List.of();
        return states.keySet().stream().filter(pos -> allLayers || pos.m_123342_() == layer).toList();
    }

    /**
     * Indices outside the upgrade list are ignored, and positions shared by several enabled
     * upgrades appear once.
     */
    public Set<BlockPos> highlightedPositions(Set<Integer> enabled) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (int index : enabled) {
            if (index >= 0 && index < upgrades.size()) positions.addAll(upgrades.get(index).cells().keySet());
        }
        return positions;
    }
}
