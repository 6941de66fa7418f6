package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.item.ItemBlueprint;
import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;
import garsavel.modularmachinery.common.tiles.base.MachineComponentTile;
import garsavel.modularmachinery.common.util.SmartInterfaceType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Formation check + part binding. On success the controller owns its bound-component list and each
 * component knows its controller ({@link MachineComponentTile#setControllerPos}).
 */
public final class MachineFormation {
    /** Typed formation result — readers get WHY a machine did not form, not just {@code false}. */
    public record Attempt(boolean formed, DynamicMachine machine, int boundCount, List<String> report) {}

    private MachineFormation() {
    }

    /**
     * Re-bind components for a controller whose machine is already known, without a structure match.
     * Returns the bound positions.
     */
    public static List<BlockPos> rebind(ServerLevel level, BlockPos controllerPos, Direction facing,
                                        DynamicMachine machine, MachineLoader loader) {
        // When a dynamic pattern is out of range now, the declared pattern is bound instead of
        // failing.
        MachinePattern effective = resolveEffectivePattern(machine, level, controllerPos, facing, loader);
        return bindComponents(level, controllerPos, facing, machine, effective == null ? machine.getPattern() : effective);
    }

    /**
     * Try to form {@code machine} at the controller.
     */
    public static Attempt tryForm(ServerLevel level, BlockPos pos, Direction facing,
                                  DynamicMachine machine, MachineLoader loader) {
        if (machine == null) {
            return new Attempt(false, null, 0, List.of("controller is not bound to a machine definition"));
        }
        // A dedicated controller block only forms the machine it is bound to.
        String requiredMachine = DedicatedControllers.binding(level.m_8055_(pos).m_60734_());
        // Plain controller blocks have no binding and skip both checks, including the blueprint
        // check.
        if (requiredMachine != null) {
            if (!requiredMachine.equals(machine.getRegistryName())) {
                return new Attempt(false, machine, 0,
                        List.of("This controller belongs to machine " + requiredMachine));
            }
            // The blueprint's machine is compared by reference with this definition. The check is
            // skipped when the block entity is not a TileController.
            if (machine.isRequiresBlueprint() && level.m_7702_(pos) instanceof TileController blueprintController
                    && ItemBlueprint.getAssociatedMachine(blueprintController.getBlueprintInventory().getStackInSlot(0))
                    != machine) {
                return new Attempt(false, machine, 0, List.of("This machine requires its matching blueprint"));
            }
        }
        // The static structure is matched first. Dynamic sections are measured only after it
        // matches.
        StructureMatcher.Result result = new StructureMatcher().match(
                level, pos, facing, machine.getPattern(), loader.getVariables(),
                loader.getResolver(), machine.getModifierReplacements());
        if (!result.matched()) {
            return new Attempt(false, machine, 0, result.mismatches());
        }
        // Each dynamic pattern must match a section count inside its declared range; the effective
        // pattern is derived from the matched counts.
        Map<String, Integer> sectionSizes = new LinkedHashMap<>();
        for (DynamicPattern dynamic : machine.getDynamicPatterns().values()) {
            int size = dynamic.matchSize(level, pos, facing, loader.getVariables(), loader.getResolver());
            // The first out-of-range dynamic pattern ends the attempt. The report gives the count
            // and range, e.g. "found 5 section(s), needs 1..4".
            if (!dynamic.accepts(size)) {
                return new Attempt(false, machine, 0, List.of(
                        "dynamic pattern '" + dynamic.getName() + "' found " + size
                                + " section(s), needs " + dynamic.getMinSize() + ".." + dynamic.getMaxSize()));
            }
            sectionSizes.put(dynamic.getName(), size);
        }
        MachinePattern effective = effectivePattern(machine, sectionSizes);
        List<BlockPos> bound = bindComponents(level, pos, facing, machine, effective);
        // bindComponents already stored the bound count. Positions and the effective pattern are
        // stored only when the block entity is a TileController.
        if (level.m_7702_(pos) instanceof TileController controller) {
            controller.setBoundPositions(bound);
            controller.setFormedPattern(effective);
        }
        return new Attempt(true, machine, bound.size(), List.of());
    }

    /**
     * Declared pattern plus every dynamic pattern's sections merged at the matched counts; the
     * declared pattern itself when the machine has no dynamic patterns.
     */
    static MachinePattern effectivePattern(DynamicMachine machine, Map<String, Integer> sectionSizes) {
        MachinePattern base = machine.getPattern();
        if (machine.getDynamicPatterns().isEmpty()) {
            return base;
        }
        // Parts are copied into a new pattern, so merging sections never changes the machine's
        // declared pattern.
        MachinePattern effective = new MachinePattern();
        for (MachinePattern.Part part : base.getParts()) {
            effective.addPart(part);
        }
        for (DynamicPattern dynamic : machine.getDynamicPatterns().values()) {
            Integer size = sectionSizes.get(dynamic.getName());
            // Dynamic patterns missing from the map add no sections.
            if (size != null) {
                dynamic.mergeSectionsInto(effective, size);
            }
        }
        return effective;
    }

    /**
     * The effective pattern for section counts measured from the world now, or null while a dynamic
     * pattern is outside its declared range.
     */
    public static MachinePattern resolveEffectivePattern(DynamicMachine machine, ServerLevel level, BlockPos pos,
                                                         Direction facing, MachineLoader loader) {
        Map<String, Integer> sizes = resolveSizes(machine, level, pos, facing, loader);
        return sizes == null ? null : effectivePattern(machine, sizes);
    }

    /** Measured section counts, or null while any dynamic pattern sits outside its range. */
    private static Map<String, Integer> resolveSizes(DynamicMachine machine, ServerLevel level, BlockPos pos,
                                                     Direction facing, MachineLoader loader) {
        Map<String, Integer> sizes = new LinkedHashMap<>();
        for (DynamicPattern dynamic : machine.getDynamicPatterns().values()) {
            int size = dynamic.matchSize(level, pos, facing, loader.getVariables(), loader.getResolver());
            // This is the same range rule as tryForm, without a report.
            if (!dynamic.accepts(size)) {
                return null;
            }
            sizes.put(dynamic.getName(), size);
        }
        return sizes;
    }

    /**
     * Binds a {@link TileSmartInterface} to a machine: keeps an existing type the machine still
     * supports, drops data of unsupported types, or assigns the lowest type not yet assigned (the
     * machine's first type when all are taken).
     */
    static void checkAndAddSmartInterface(DynamicMachine machine, TileSmartInterface tile, Set<String> filteredTypes) {
        // Machines without smart interface types leave the tile untouched.
        if (machine.smartInterfaceTypesIsEmpty()) {
            return;
        }

        TileSmartInterface.SmartInterfaceProvider provider = tile.provideComponent();
        // Only the data at index 0 is examined.
        TileSmartInterface.Data data = provider.getMachineData(0);
        Map<String, SmartInterfaceType> map = machine.getFilteredType(filteredTypes);
        if (data != null) {
            String type = data.getKey();
            // A type present in map is claimed. A type the machine supports but map lacks is kept
            // as well, so two interfaces can end up holding the same type.
            if (map.containsKey(type)) {
                filteredTypes.add(type);
            } else {
                // Keep a type this machine still supports; otherwise drop the stale data.
                if (machine.hasSmartInterfaceType(type)) {
                    filteredTypes.add(type);
                } else {
                    provider.removeMachineData(type);
                }
            }
            return;
        }

        SmartInterfaceType lowestType;
        if (map.isEmpty()) {
            // When every type is taken, the machine's first type is reused and then shared.
            lowestType = machine.getFirstSmartInterfaceType().orElse(null);
        } else {
            // sorted() uses the natural order of SmartInterfaceType, so "lowest" means least in
            // that order.
            lowestType = map.values().stream().sorted().findFirst().orElse(null);
        }
        if (lowestType == null) {
            return;
        }
        provider.addMachineData(machine.getRegistryName(), machine.getLocalizedName(), lowestType, true);
        filteredTypes.add(lowestType.getType());
    }

    /** Walks every pattern part, links components to the controller, prunes stale bindings nearby. */
    private static List<BlockPos> bindComponents(ServerLevel level, BlockPos controllerPos, Direction facing,
                                                 DynamicMachine machine, MachinePattern pattern) {
        List<BlockPos> componentPositions = new ArrayList<>();
        int bound = 0;
        Set<String> filteredTypes = new HashSet<>();
        // Parts are visited in pattern order, so earlier smart interfaces receive the lower types.
        for (MachinePattern.Part part : pattern.getParts()) {
            BlockPos worldPos = StructureMatcher.toWorldOffset(controllerPos, facing, part.x(), part.y(), part.z());
            BlockEntity entity = level.m_7702_(worldPos);
            if (entity instanceof MachineComponentTile component) {
                // This overwrites whatever controller the component pointed at before.
                component.setControllerPos(controllerPos);
                componentPositions.add(worldPos);
                bound++;
                if (entity instanceof TileSmartInterface smart) {
                    checkAndAddSmartInterface(machine, smart, filteredTypes);
                }
            }
        }
        // Unbind components around the controller that still point at it but are no longer bound.
        unbindStale(level, controllerPos, widestPattern(machine), componentPositions);
        if (level.m_7702_(controllerPos) instanceof TileController ctrl) {
            ctrl.setBoundComponentCount(bound);
        }
        return componentPositions;
    }

    /**
     * Bounded scan (pattern reach + 1 in every direction): clear {@code controllerPos} from any
     * component in that cube that is not in {@code stillBound}.
     */
    private static void unbindStale(ServerLevel level, BlockPos controllerPos, MachinePattern pattern, List<BlockPos> stillBound) {
        // Parts reaching at most 2 along any axis give reach 3, a 7×7×7 cube of 343 positions.
        // Each position is checked against stillBound by list scan.
        int reach = reach(pattern);
        for (BlockPos p : BlockPos.m_121940_(controllerPos.m_7918_(-reach, -reach, -reach), controllerPos.m_7918_(reach, reach, reach))) {
            if (stillBound.contains(p)) {
                continue;
            }
            BlockEntity entity = level.m_7702_(p);
            // Only components pointing at this controller are cleared. Those bound to another
            // controller are left alone.
            if (entity instanceof MachineComponentTile component && controllerPos.equals(component.getControllerPos())) {
                component.setControllerPos(null);
            }
        }
    }

    /** Declared pattern with every dynamic pattern merged at its largest accepted section count. */
    private static MachinePattern widestPattern(DynamicMachine machine) {
        Map<String, Integer> maxSizes = new LinkedHashMap<>();
        for (DynamicPattern dynamic : machine.getDynamicPatterns().values()) {
            maxSizes.put(dynamic.getName(), dynamic.getMaxSize());
        }
        return effectivePattern(machine, maxSizes);
    }

    private static int reach(MachinePattern pattern) {
        int max = 0;
        for (MachinePattern.Part part : pattern.getParts()) {
            max = Math.max(max, Math.max(Math.abs(part.x()), Math.max(Math.abs(part.y()), Math.abs(part.z()))));
        }
        // This adds one block of margin around the farthest part.
        return max + 1;
    }
}
