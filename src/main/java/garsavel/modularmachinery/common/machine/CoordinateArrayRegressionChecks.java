/*
 * Loads one machine definition from inline JSON whose part, modifier and dynamic-pattern
 * coordinates are arrays, then checks expansion counts, duplicate override, bounds and the
 * snapshot round trip. Next, for each horizontal facing, it clears the footprint, builds it with
 * fillMissing, adds modifier and dynamic blocks, and checks matching, restoring the cells in a
 * finally. Last, it confirms that malformed coordinate values and an oversized coordinate product
 * are rejected. Failures throw IllegalStateException.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.modifier.ModifierReplacement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Regression checks for coordinate arrays in machine definitions, including placement in a real world. */
public final class CoordinateArrayRegressionChecks {

    private CoordinateArrayRegressionChecks() {}

    public static void run(ServerLevel world, BlockPos origin) {
        // The first part expands x {2,2,3} × y {-1,1} × z {-2,0}; the repeated 2 gives duplicate
        // positions, leaving 2×2×2 = 8 distinct cells. The second part repeats (2,-1,-2). The
        // template expands to x {0,1} × y {-1,0} = 4 cells and the cap to 2, with omitted axes at
        // 0.
        JsonObject json = JsonParser.parseString("""
            {"registryname":"coordinate_regression","parts":[
              {"x":[2,2,3],"y":[-1,1],"z":[-2,0],"elements":"frame"},
              {"x":2,"y":-1,"z":-2,"elements":"minecraft:diamond_block"}],
             "modifiers":[{"x":[2,3],"y":1,"z":0,"elements":"minecraft:gold_block",
               "modifier":{"target":"modularmachinery:item","io":"output","operation":1,"multiplier":2}}],
             "dynamic-patterns":[{"name":"line","faces":["north","east","south","west"],
               "minSize":2,"maxSize":2,"structure-size-offset-start":{"x":5},
               "structure-size-offset":{"z":3},
               "parts":[{"x":[0,1],"y":[-1,0],"elements":"minecraft:iron_block"}],
               "parts-end":[{"x":[0,1],"elements":"minecraft:gold_block"}]}]}
            """).getAsJsonObject();
        MachineLoader loader = load(json);
        DynamicMachine machine = loader.getMachines().values().iterator().next();
        require(loader.getProblems().isEmpty(), "valid arrays reported a load problem");
        // Still 8, which shows the diamond part replaced an existing cell instead of adding a
        // ninth.
        require(machine.getPattern().size() == 8, "Cartesian product or duplicate position handling failed");
        // The replacing part must sit at index 0, the slot of the position's first occurrence,
        // carrying the later elements.
        require(machine.getPattern().getParts().get(0).equals(new MachinePattern.Part(2, -1, -2, "minecraft:diamond_block")),
                "later declaration did not replace first");
        require(machine.getPattern().getMinY() == -1 && machine.getPattern().getMaxX() == 3, "expanded bounds incorrect");
        // The modifier's x {2,3} yields two replacements.
        require(machine.getModifierReplacements().size() == 2, "modifier coordinates not expanded");

        // Standalone two-value and single-value arrays.
        require(PatternCoordinates.expand(JsonParser.parseString("{\"x\":[-2,5]}").getAsJsonObject())
                .equals(List.of(new BlockPos(-2, 0, 0), new BlockPos(5, 0, 0))), "omitted axes not zero");
        require(PatternCoordinates.expand(JsonParser.parseString("{\"x\":[4]}").getAsJsonObject())
                .equals(List.of(new BlockPos(4, 0, 0))), "single value array failed");
        // A copy with x [0,1], y 0, z 0 covers (0,0,0), the controller cell, and (1,0,0); only the
        // second may survive.
        JsonObject modifier = json.getAsJsonArray("modifiers").get(0).getAsJsonObject().deepCopy();
        modifier.add("x", JsonParser.parseString("[0,1]"));
        modifier.addProperty("y", 0);
        require(ModifierReplacement.deserializeAll(modifier).size() == 1,
                "modifier overwrote controller position");

        DynamicPattern dynamic = machine.getDynamicPatterns().get("line");
        require(dynamic.getPattern().size() == 4 && dynamic.getPatternEnd().size() == 2,
                "dynamic template/cap coordinates not expanded");
        // With size 2: 8 static + 2 × 4 template + 2 cap = 18 cells. The z step is 3, and the cap
        // lands at z 6.
        MachinePattern placed = MachineFormation.effectivePattern(machine, Map.of("line", 2));
        require(placed.size() == 18 && placed.getMaxZ() == 6, "repeated/cap placement incorrect");
        // Rebuilding from the snapshot must reproduce the snapshot itself, the static parts, the
        // placed dynamic pattern and both modifiers.
        MachineLoader restored = MachineLoader.fromSnapshot(loader.snapshot());
        DynamicMachine restoredMachine = restored.getMachines().values().iterator().next();
        require(restored.snapshot().equals(loader.snapshot())
                        && restoredMachine.getPattern().getParts().equals(machine.getPattern().getParts())
                        && MachineFormation.effectivePattern(restoredMachine, Map.of("line", 2)).getParts()
                            .equals(placed.getParts())
                        && restoredMachine.getModifierReplacements().size() == 2,
                "snapshot lost array semantics");

        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
            for (MachinePattern.Part part : placed.getParts()) {
                BlockPos pos = StructureMatcher.toWorldOffset(origin, facing, part.x(), part.y(), part.z());
                previous.put(pos, world.m_8055_(pos));
            }
            // Also records the template's cells at x + 5, z 6, where the cap sits, so they are
            // restored as well; putIfAbsent keeps the state already recorded for cells shared with
            // the placed pattern.
            for (MachinePattern.Part part : dynamic.getPattern().getParts()) {
                BlockPos pos = StructureMatcher.toWorldOffset(origin, facing, part.x() + 5, part.y(), 6);
                previous.putIfAbsent(pos, world.m_8055_(pos));
            }
            // Block entity data, kept only where take returned a tag.
            Map<BlockPos, CompoundTag> tags = new LinkedHashMap<>();
            try {
                previous.keySet().forEach(pos -> {
                    CompoundTag tag = BlockDataSnapshot.take(world, pos);
                    if (tag != null) {
                        tags.put(pos, tag);
                    }
                });
                previous.keySet().forEach(pos -> world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
                // fillMissing places only the 8 static cells, not the dynamic ones. The second
                // call must place nothing.
                require(loader.fillMissing(world, origin, facing, machine) == 8,
                        "builder missed expanded positions: " + facing);
                require(loader.fillMissing(world, origin, facing, machine) == 0,
                        "builder duplicated placements");
                require(matches(world, origin, facing, machine.getPattern(), loader, machine),
                        "built array cannot match");
                // Both modifier cells, (2,1,0) and (3,1,0), are also frame cells of the static
                // pattern, so the checks below need modifier blocks to count as valid there.
                for (ModifierReplacement replacement : machine.getModifierReplacements()) {
                    BlockPos modifierPos = StructureMatcher.toWorldOffset(
                            origin, facing, replacement.getX(), replacement.getY(), replacement.getZ());
                    world.m_7731_(modifierPos, Blocks.f_50074_.m_49966_(), 3);
                    require(replacement.matches(world, origin, facing), "expanded modifier not active");
                }
                // After the modifier blocks are placed, the builder must leave them in place and
                // the static pattern must still match through the modifier replacements.
                require(loader.fillMissing(world, origin, facing, machine) == 0
                                && matches(world, origin, facing, machine.getPattern(), loader, machine),
                        "builder replaced valid array modifiers");

                // instantiate(2) yields the repeated template and cap parts at offsets relative to
                // the controller; each cell gets the state that BlockStateShim resolves from its
                // elements.
                for (MachinePattern.Part part : dynamic.instantiate(2).getParts()) {
                    BlockPos pos = StructureMatcher.toWorldOffset(origin, facing, part.x(), part.y(), part.z());
                    world.m_7731_(pos, BlockStateShim.resolve(part.elements()), 3);
                }
                require(dynamic.matchSize(world, origin, facing, loader.getVariables(), loader.getResolver()) == 2
                                && matches(world, origin, facing, placed, loader, machine),
                        "dynamic array world match failed: " + facing);

                // (6,0,6) is one of the two cap cells. Removing it must make matchSize return -1
                // rather than a smaller size.
                BlockPos missingCap = StructureMatcher.toWorldOffset(origin, facing, 6, 0, 6);
                world.m_7471_(missingCap, false);
                require(dynamic.matchSize(world, origin, facing, loader.getVariables(), loader.getResolver()) == -1,
                        "missing expanded cap accepted");
            } finally {
                previous.forEach((pos, state) -> BlockDataSnapshot.restore(world, pos, state, tags.get(pos)));
            }
        }

        // Invalid coordinates must make loading fail.
        for (String invalid : List.of("[]", "[1,\"2\"]", "[1,null]", "[[1]]", "null", "true", "\"1\"", "1.5",
                "2147483648", "-2147483649")) {
            // Each value replaces the first part's x in a fresh copy, covering empty, mixed, null
            // and nested arrays, non-array scalars, a fraction, and integers one past each end of
            // the int range.
            JsonObject bad = json.deepCopy();
            bad.getAsJsonArray("parts").get(0).getAsJsonObject().add("x", JsonParser.parseString(invalid));
            requireRejected(bad, "invalid static coordinate accepted: " + invalid);
        }
        // An empty y array is put in the template parts and then in the cap parts, so each list's
        // validation is exercised on its own.
        for (String location : List.of("parts", "parts-end")) {
            JsonObject bad = json.deepCopy();
            bad.getAsJsonArray("dynamic-patterns").get(0).getAsJsonObject().getAsJsonArray(location)
                    .get(0).getAsJsonObject().add("y", JsonParser.parseString("[]"));
            requireRejected(bad, "invalid dynamic " + location + " accepted");
        }
        JsonObject badModifier = json.deepCopy();
        badModifier.getAsJsonArray("modifiers").get(0).getAsJsonObject().add("x", JsonParser.parseString("[false]"));
        requireRejected(badModifier, "invalid modifier coordinates accepted");

        // 257 values on each of x and y give a product of 66049; expand must throw
        // JsonParseException for this input.
        JsonObject oversized = new JsonObject();
        JsonArray axis = new JsonArray();
        for (int i = 0; i < 257; i++) {
            axis.add(i);
        }
        oversized.add("x", axis);
        // The copy avoids attaching the same JsonArray instance under two keys.
        oversized.add("y", axis.deepCopy());
        boolean rejected = false;
        try {
            PatternCoordinates.expand(oversized);
        } catch (JsonParseException expected) {
            rejected = true;
        }
        require(rejected, "oversized product not bounded before allocation");
    }

    /**
     * Wraps the machine under machines, next to a frame variable with two alternatives, and loads
     * it through fromSnapshot, the same path that the round-trip check uses.
     */
    private static MachineLoader load(JsonObject machine) {
        JsonObject root = new JsonObject();
        JsonObject variables = new JsonObject();
        JsonObject machines = new JsonObject();
        variables.add("frame", JsonParser.parseString("[\"minecraft:stone\",\"minecraft:iron_block\"]"));
        machines.add("coordinate_regression", machine);
        root.add("variables", variables);
        root.add("machines", machines);
        return MachineLoader.fromSnapshot(root);
    }

    /**
     * Passes the machine's modifier replacements to the matcher, so modifier blocks count as valid
     * at their positions.
     */
    private static boolean matches(ServerLevel world, BlockPos origin, Direction facing,
                                   MachinePattern pattern, MachineLoader loader, DynamicMachine machine) {
        return new StructureMatcher().match(world, origin, facing, pattern,
                loader.getVariables(), loader.getResolver(), machine.getModifierReplacements()).matched();
    }

    /**
     * Only IllegalArgumentException counts as a rejection; any other exception propagates and
     * aborts the run.
     */
    private static void requireRejected(JsonObject json, String failure) {
        boolean rejected = false;
        try {
            load(json);
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        require(rejected, failure);
    }

    private static void require(boolean condition, String failure) {
        if (!condition) {
            throw new IllegalStateException(failure);
        }
    }
}
