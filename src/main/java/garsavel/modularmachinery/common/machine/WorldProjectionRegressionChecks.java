/*
 * Runs an in-world regression check of how a machine's world projection is built and judged, and
 * throws an AssertionError on the first mismatch. run builds a two-part machine with single-block
 * modifier replacements and one multi-block replacement, and captures a WorldProjectionDefinition
 * from it. For each horizontal facing it snapshots the affected blocks, then steps the world
 * through placements. After each step it checks PreviewCellDecision, PreviewLayerSelection and
 * StructureMatcher results. In a finally block it restores the snapshot. It then checks a cell in
 * an unloaded chunk, and checkDynamicDefinition checks dynamic-size projections and that a
 * captured definition stays unchanged.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.modifier.ModifierReplacement;
import garsavel.modularmachinery.common.modifier.MultiBlockModifierReplacement;
import garsavel.modularmachinery.common.registry.RegistryBlocks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class WorldProjectionRegressionChecks {

    private WorldProjectionRegressionChecks() {
    }

    /**
     * Needs a server level where the cells around origin can be overwritten for each facing; they
     * are restored afterwards, and the run then also adds a dynamic pattern to its own machine.
     */
    public static void run(ServerLevel level, BlockPos origin) {
        MachineLoader loader = new MachineLoader();
        MachinePattern base = new MachinePattern();
        // The JSON carries both the gameplay NBT and the preview NBT, so the checks below can tell
        // whether a projection cell keeps both.
        StructureNbt nbt = StructureNbt.read(JsonParser.parseString(
                "{\"nbt\":{\"inventory\":{}},\"preview-nbt\":{\"CustomName\":\"preview\"}}\n")
                .getAsJsonObject());
        MachinePattern.Part lowerPart = new MachinePattern.Part(1, -1, 0, "minecraft:stone");
        MachinePattern.Part upperPart = new MachinePattern.Part(
                1, 1, 0, "modularmachinery:blockinputbus", "red", nbt);
        base.addPart(lowerPart);
        base.addPart(upperPart);

        DynamicMachine machine = new DynamicMachine("world_projection_scope", "Projection scope", base);
        BlockPos external = new BlockPos(-2, -3, 1);
        BlockPos lower = new BlockPos(1, -1, 0);
        BlockPos upper = new BlockPos(1, 1, 0);
        // Two replacements share the exterior position and one overlaps the lower base part,
        // covering both merging alternatives and adding them to an existing cell.
        machine.setModifierReplacements(List.of(
                replacement("minecraft:gold_block", external),
                replacement("minecraft:diamond_block", external),
                replacement("minecraft:emerald_block", lower)));
        BlockPos multiOnly = new BlockPos(2, -4, -1);
        // The multi-block replacement reuses the first replacement's modifiers; its cell must
        // never appear in the projection.
        machine.addMultiBlockModifierReplacement(new MultiBlockModifierReplacement(
                "not-in-source-world-preview",
                List.of(new MultiBlockModifierReplacement.Cell(
                        multiOnly, "minecraft:glass")),
                machine.getModifierReplacements().get(0).getModifiers(),
                List.of()));
        WorldProjectionDefinition projection = new WorldProjectionDefinition(
                machine, base, loader.getVariables(), loader.getResolver());
        // Four cells are expected: the controller key, the exterior position, and the lower and
        // upper base parts; the multi-block cell must be absent.
        require(projection.cells().size() == 4
                        && projection.cells().containsKey(BlockPos.f_121853_)
                        && !projection.cells().containsKey(multiOnly),
                "controller/exterior single-upgrade scope differs from source");
        // Alternatives must be kept in declaration order: the exterior keeps both replacement
        // states, and the lower cell keeps its base state followed by the overlapping replacement.
        require(projection.cells().get(external).states().equals(List.of(
                        Blocks.f_50074_.m_49966_(), Blocks.f_50090_.m_49966_()))
                        && projection.cells().get(lower).states().equals(List.of(
                        Blocks.f_50069_.m_49966_(), Blocks.f_50268_.m_49966_())),
                "exterior or overlapping alternatives were overwritten");
        require(projection.cells().get(upper).part().equals(upperPart)
                        && projection.cells().get(upper).part().previewNbt()
                        .m_128461_("CustomName").equals("preview"),
                "projection lost selector/NBT/preview-NBT metadata");
        // Building the projection must not add the exterior y = -3 replacement to the gameplay
        // pattern, which still has two parts.
        require(base.size() == 2 && !base.getParts().stream().anyMatch(p -> p.y() == -3),
                "projection added exterior upgrades to the gameplay pattern");
        // Passed to every decision below; the unloaded-cell check at the end requires that an
        // exterior ghost shows its own candidate state instead of this placeholder.
        BlockState placeholder = RegistryBlocks.blockCasing.get().m_49966_();

        for (Direction facing : Direction.Plane.HORIZONTAL) {
            Map<BlockPos, BlockState> before = new LinkedHashMap<>();
            Map<BlockPos, CompoundTag> beforeData = new LinkedHashMap<>();
            // Records the state and any block data of every projection cell at its world position
            // for this facing, so the finally block can put the world back.
            projection.cells().keySet().forEach(pos -> {
                BlockPos world = world(origin, facing, pos);
                before.put(world, level.m_8055_(world));
                CompoundTag tag = BlockDataSnapshot.take(level, world);
                if (tag != null) {
                    beforeData.put(world, tag);
                }
            });
            try {
                // Writes one state to every recorded position, so each facing starts from the same
                // empty layout.
                before.keySet().forEach(pos -> level.m_7731_(
                        pos, Blocks.f_50016_.m_49966_(), 3));
                WorldProjectionDefinition.Cell controllerCell =
                        projection.cells().get(BlockPos.f_121853_);
                // Tick 0 must sample the plain controller and tick 40 the factory controller,
                // which shows that ghost sampling cycles through the controller alternatives over
                // time.
                for (long tick : new long[]{0, 40}) {
                    PreviewCellDecision.Decision ghost = PreviewCellDecision.decide(
                            level, origin, controllerCell, facing, placeholder, tick);
                    require(ghost.cell() == PreviewCellDecision.PreviewCell.GHOST
                                    && ghost.state().m_61143_(BlockController.FACING) == facing
                                    && ghost.state().m_60713_(tick == 0
                                    ? RegistryBlocks.blockController.get()
                                    : RegistryBlocks.blockFactoryController.get()),
                            "controller ghost type/facing wrong");
                }

                // The lower cell gets its first alternative and the upper cell gets the input bus,
                // which completes the gameplay base without the exterior upgrade.
                level.m_7731_(world(origin, facing, lower), Blocks.f_50069_.m_49966_(),
                        3);
                level.m_7731_(world(origin, facing, upper),
                        RegistryBlocks.itemInputBus.get().m_49966_(), 3);
                // Formation matching must succeed with the exterior cell still empty, because a
                // single upgrade is optional for gameplay.
                require(new StructureMatcher().match(level, origin, facing, base,
                                loader.getVariables(), loader.getResolver(),
                                machine.getModifierReplacements()).matched(),
                        "optional exterior upgrade became required for formation");
                // The projection does count the exterior cell, so the lowest incomplete layer is y
                // = -3, below the base.
                require(Integer.valueOf(-3).equals(PreviewLayerSelection.lowestIncomplete(
                                level, origin, facing, projection)),
                        "exterior upgrade below base not included in projection progression");
                // With the tick at 40 the empty exterior cell must ghost its second alternative.
                PreviewCellDecision.Decision outside = PreviewCellDecision.decide(
                        level, world(origin, facing, external),
                        projection.cells().get(external), facing, placeholder, 40);
                require(outside.cell() == PreviewCellDecision.PreviewCell.GHOST
                        && outside.state().m_60713_(Blocks.f_50090_),
                        "exterior upgrade lost captured candidate");
                // Filling the exterior cell with its first alternative moves the lowest incomplete
                // layer up to the controller's y = 0.
                level.m_7731_(world(origin, facing, external), Blocks.f_50074_.m_49966_(),
                        3);
                require(Integer.valueOf(0).equals(PreviewLayerSelection.lowestIncomplete(
                                level, origin, facing, projection)),
                        "missing controller did not keep its layer incomplete");

                // Each controller type, formed or not, must complete the projection and make the
                // controller cell MATCHED; 2 types × 2 formed values gives four placements per
                // facing.
                for (BlockController block : List.of(
                        RegistryBlocks.blockController.get(),
                        RegistryBlocks.blockFactoryController.get())) {
                    for (boolean formed : new boolean[]{false, true}) {
                        level.m_7731_(origin, block.m_49966_()
                                        .m_61124_(BlockController.FACING, facing)
                                        .m_61124_(BlockController.FORMED, formed),
                                3);
                        require(PreviewLayerSelection.lowestIncomplete(
                                        level, origin, facing, projection) == null
                                        && PreviewCellDecision.decide(level, origin, controllerCell,
                                        facing, placeholder, 40).cell()
                                        == PreviewCellDecision.PreviewCell.MATCHED,
                                "controller type/formed property kept a completed projection alive: "
                                        + facing);
                    }
                }
                // A controller facing the opposite way must leave layer 0 incomplete.
                level.m_7731_(origin, RegistryBlocks.blockController.get().m_49966_()
                                .m_61124_(BlockController.FACING, facing.m_122424_()),
                        3);
                require(Integer.valueOf(0).equals(PreviewLayerSelection.lowestIncomplete(
                                level, origin, facing, projection)),
                        "controller facing mismatch incorrectly accepted");
                // Puts back a correctly facing controller so the following layer checks start from
                // a complete upper part.
                level.m_7731_(origin, RegistryBlocks.blockController.get().m_49966_()
                                .m_61124_(BlockController.FACING, facing),
                        3);

                // Removing the lower block must make y = -1 the lowest incomplete layer again.
                level.m_7471_(world(origin, facing, lower), false);
                require(Integer.valueOf(-1).equals(PreviewLayerSelection.lowestIncomplete(
                                level, origin, facing, projection)),
                        "broken lower base layer did not return");
                // The overlapping replacement, the lower cell's second alternative, must also
                // complete the layer.
                level.m_7731_(world(origin, facing, lower), Blocks.f_50268_.m_49966_(),
                        3);
                require(PreviewLayerSelection.lowestIncomplete(
                                level, origin, facing, projection) == null,
                        "overlapping base upgrade not accepted");

                // Puts a block into the exterior cell that neither of its alternatives allows.
                level.m_7731_(world(origin, facing, external), Blocks.f_50493_.m_49966_(),
                        3);
                PreviewCellDecision.Decision wrong = PreviewCellDecision.decide(
                        level, world(origin, facing, external),
                        projection.cells().get(external), facing, placeholder, 40);
                // A wrong block must be highlighted, show the expected alternative for tick 40,
                // and make y = -3 incomplete again.
                require(wrong.highlight()
                                && wrong.state().m_60713_(Blocks.f_50090_)
                                && Integer.valueOf(-3).equals(
                                PreviewLayerSelection.lowestIncomplete(
                                        level, origin, facing, projection)),
                        "wrong exterior block lost its highlight/expected state/lower layer");
                // The second exterior alternative must complete the projection just as the first
                // did.
                level.m_7731_(world(origin, facing, external), Blocks.f_50090_.m_49966_(),
                        3);
                require(PreviewLayerSelection.lowestIncomplete(
                                level, origin, facing, projection) == null,
                        "second exterior alternative did not finish the layer");

                // This NBT requires an inventory entry that the placed input bus lacks, so the
                // cell built with it must fail even though its block and selector fit.
                StructureNbt badNbt = StructureNbt.read(JsonParser.parseString(
                        "{\"nbt\":{\"inventory\":{\"missing\":1}}}").getAsJsonObject());
                WorldProjectionDefinition.Cell badCell =
                        new WorldProjectionDefinition.Cell(
                                new MachinePattern.Part(1, 1, 0, upperPart.elements(),
                                        "red", badNbt),
                                projection.cells().get(upper).states(), false);
                // Both direct matching and the preview decision must treat the NBT mismatch as a
                // wrong cell.
                require(!badCell.matches(level, world(origin, facing, upper), facing)
                                && PreviewCellDecision.decide(level, world(origin, facing, upper),
                                badCell, facing, placeholder, 0).highlight(),
                        "projection matching ignored base-part NBT");
            } finally {
                // States are written back first and block data is loaded afterwards, so the data
                // lands on the restored blocks even when a check failed.
                before.forEach((pos, state) -> level.m_7731_(pos, state, 3));
                beforeData.forEach((pos, tag) -> BlockDataSnapshot.load(level, pos, tag));
            }
        }

        // An offset of a million blocks on x and z is expected to be outside any loaded chunk, and
        // the next line confirms that.
        BlockPos unloaded = origin.m_7918_(1_000_000, 0, 1_000_000);
        require(!level.m_46749_(unloaded), "unloaded projection fixture unexpectedly loaded");
        PreviewCellDecision.Decision outside = PreviewCellDecision.decide(
                level, unloaded, projection.cells().get(external), Direction.NORTH,
                placeholder, 40);
        // The decision for an unloaded cell must be an unhighlighted ghost of the captured
        // exterior alternative, and asking for it must not load the chunk.
        require(outside.cell() == PreviewCellDecision.PreviewCell.GHOST
                        && !outside.highlight()
                        && outside.state().m_60713_(Blocks.f_50090_)
                        && !level.m_46749_(unloaded),
                "unloaded exterior cell loaded a chunk or used a casing placeholder");
        checkDynamicDefinition(machine, loader);
        Modularmachinery.LOG.info("[MMCE][regression] PASS: source world projection scope: "
                + "controller/exterior single upgrades, merged/frozen alternatives, four "
                + "facings/controller types/formed states, NBT, layer completion/rollback, "
                + "unloaded cells, dynamic expansion, gameplay isolation and multi-upgrade exclusion");

    }

    /**
     * Adds a dynamic pattern to machine, so it must run after every check that relies on machine
     * having only its original parts and replacements.
     */
    private static void checkDynamicDefinition(DynamicMachine machine, MachineLoader loader) {
        // Size 1 to 2; the first repeat starts at (3,0,0) and each further repeat moves by
        // (0,1,0), so size 2 adds (3,0,0) + (0,1,0) = (3,1,0).
        DynamicPattern dynamic = new DynamicPattern("projection_size");
        dynamic.setMinSize(1);
        dynamic.setMaxSize(2);
        dynamic.setStructureSizeOffsetStart(new BlockPos(3, 0, 0));
        dynamic.setStructureSizeOffset(new BlockPos(0, 1, 0));
        dynamic.getPattern().addPart(new MachinePattern.Part(0, 0, 0, "minecraft:glass"));
        machine.addDynamicPattern(dynamic);
        // The two definitions are built from patterns expanded to size 1 and size 2 through
        // BlueprintPreviewState.buildPattern.
        WorldProjectionDefinition small = new WorldProjectionDefinition(
                machine, BlueprintPreviewState.buildPattern(machine, 1),
                loader.getVariables(), loader.getResolver());
        WorldProjectionDefinition large = new WorldProjectionDefinition(
                machine, BlueprintPreviewState.buildPattern(machine, 2),
                loader.getVariables(), loader.getResolver());
        // Size 1 adds one dynamic cell to the four earlier cells (5), and size 2 adds (3,1,0) as
        // well (6). The source pattern and the dynamic template must keep their sizes of 2 and 1.
        require(small.cells().size() == 5 && large.cells().size() == 6
                        && !small.cells().containsKey(new BlockPos(3, 1, 0))
                        && large.cells().get(new BlockPos(3, 1, 0)).states().get(0)
                        .m_60713_(Blocks.f_50058_)
                        && machine.getPattern().size() == 2
                        && dynamic.getPattern().size() == 1,
                "projection dynamic size changed source templates or an earlier projection");
        // Clearing the machine's replacements after capture must not remove the exterior cell from
        // the definition built earlier.
        machine.setModifierReplacements(List.of());
        require(small.cells().containsKey(new BlockPos(-2, -3, 1)),
                "live modifier changes mutated a captured projection");
    }

    private static ModifierReplacement replacement(String block, BlockPos pos) {
        // Template JSON with a fixed modifier; only the block selector and the coordinates are
        // replaced for each call.
        JsonObject json = JsonParser.parseString("""
                {"elements":"minecraft:stone","x":0,"y":0,"z":0,
                 "modifier":{"target":"modularmachinery:duration","io":"input",
                 "operation":1,"multiplier":0.5}}
                """).getAsJsonObject();
        // Overwrites the template's elements and zero coordinates, so each replacement gets its
        // own block and position.
        json.addProperty("elements", block);
        json.addProperty("x", pos.m_123341_());
        json.addProperty("y", pos.m_123342_());
        json.addProperty("z", pos.m_123343_());
        return ModifierReplacement.deserialize(json);
    }

    /**
     * Turns a pattern-relative offset into a world position for the given facing, using the same
     * transform as StructureMatcher.
     */
    private static BlockPos world(BlockPos origin, Direction facing, BlockPos pos) {
        return StructureMatcher.toWorldOffset(origin, facing,
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * Throws AssertionError directly, so the checks run even when JVM assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
