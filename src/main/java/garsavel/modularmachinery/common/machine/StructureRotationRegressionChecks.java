/*
 * Runs a server-side regression pass over structure rotation: first pure block-state rotation
 * checks, then four turns of a small three-part machine in a live level, then a dynamic-pattern
 * pass. For each facing, run saves the world at every touched position and clears it. It then
 * drives the builder (fillMissing), the matcher, preview cell decisions, layer selection, the
 * projection scene and the modifier replacements against the same positions, and expects all of
 * them to agree on one rotated layout. Expected positions come from expectedWorld and expected
 * facings from fixed tables, independent of the code under test. Any mismatch throws
 * AssertionError through require, and finally blocks restore the saved states and NBT.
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
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.RailShape;

/**
 * Holds only static checks; run is the entry point and stops at the first failed check.
 */
public final class StructureRotationRegressionChecks {

    private StructureRotationRegressionChecks() {}

    /**
     * Turn order used by every loop: index i means i quarter turns, and expectedWorld's offset
     * table and the *_ROTATED tables share this indexing.
     */
    private static final Direction[] FACINGS = {
            Direction.NORTH, Direction.WEST, Direction.SOUTH, Direction.EAST
    };
    /**
     * Where an EAST-facing template state must end up for each entry of FACINGS; each step turns
     * one quarter counterclockwise seen from above, so EAST becomes NORTH under WEST.
     */
    private static final Direction[] EAST_ROTATED = {
            Direction.EAST, Direction.NORTH, Direction.WEST, Direction.SOUTH
    };
    /**
     * Expected facing of a NORTH-facing template state; it equals FACINGS because NORTH is the
     * unrotated reference.
     */
    private static final Direction[] NORTH_ROTATED = {
            Direction.NORTH, Direction.WEST, Direction.SOUTH, Direction.EAST
    };
    /**
     * Expected facing of a WEST-facing template state, as used for the quartz_stairs@1 exterior
     * upgrade.
     */
    private static final Direction[] WEST_ROTATED = {
            Direction.WEST, Direction.SOUTH, Direction.EAST, Direction.NORTH
    };

    /**
     * Needs room around the anchor, since every offset below is written into the world and
     * restored afterwards. The block API checks run first, so a broken rotateState fails before
     * any world edit.
     */
    public static void run(ServerLevel level, BlockPos anchor) {
        checkBlockApi();
        MachineLoader loader = new MachineLoader();
        // Pinned NBT for the chest part: slot 0 holds 7 items of one kind, and the same compound
        // serves the world and preview copies, so both paths are checked against one expectation.
        StructureNbt data = StructureNbt.read(JsonParser.parseString(
                "{\"nbt\":{\"Items\":[{\"Slot\":0,\"id\":\"minecraft:diamond\",\"Count\":7}]},\n" +
                        " \"preview-nbt\":{\"Items\":[{\"Slot\":0,\"id\":\"minecraft:diamond\",\"Count\":7}]}}\n"
        ).getAsJsonObject());

        MachinePattern pattern = new MachinePattern();
        // The offsets mirror the parts added below, plus one outside the pattern: stair at y 0,
        // chest at y 1, bare furnace at y 2, and the exterior upgrade cell at y -1, which the base
        // pattern never covers.
        BlockPos stairOffset = new BlockPos(2, 0, 1);
        BlockPos chestOffset = new BlockPos(-2, 1, 1);
        BlockPos bareOffset = new BlockPos(0, 2, -2);
        BlockPos outsideOffset = new BlockPos(0, -1, 3);
        pattern.addPart(new MachinePattern.Part(2, 0, 1, "minecraft:quartz_stairs@0"));
        pattern.addPart(new MachinePattern.Part(-2, 1, 1, "minecraft:chest@0", "rotation", data));
        // A bare id with no state suffix, so its orientation is expected to stay unconstrained
        // when matching.
        pattern.addPart(new MachinePattern.Part(0, 2, -2, "minecraft:furnace"));

        DynamicMachine machine = new DynamicMachine("rotation_regression", "Rotation", pattern);
        // overlap lets a chest stand in for the stair cell; exterior requires a stair at a cell
        // outside the base pattern, so it may affect the projection but never formation.
        ModifierReplacement overlap = replacement("minecraft:chest@0", stairOffset);
        ModifierReplacement exterior = replacement("minecraft:quartz_stairs@1", outsideOffset);
        machine.setModifierReplacements(List.of(overlap, exterior));
        // Multiblock upgrade that needs both the stair cell and the exterior cell, reusing
        // exterior's modifiers.
        MultiBlockModifierReplacement multi = new MultiBlockModifierReplacement(
                "rotated-upgrade",
                List.of(new MultiBlockModifierReplacement.Cell(stairOffset, "minecraft:quartz_stairs@0"),
                        new MultiBlockModifierReplacement.Cell(outsideOffset, "minecraft:quartz_stairs@1")),
                exterior.getModifiers(),
                List.of());
        // Built from the same machine, variables and resolver as the builder and matcher, so its
        // cells also carry the replacement candidates checked further down.
        WorldProjectionDefinition definition = new WorldProjectionDefinition(
                machine, pattern, loader.getVariables(), loader.getResolver());
        // Default state of the mod's casing block, passed as the placeholder to each preview
        // decision.
        BlockState placeholder = RegistryBlocks.blockCasing.get().m_49966_();

        // Each turn recomputes the expected world positions; for example stairOffset (2,0,1) lands
        // at anchor+(1,0,-2) for WEST, anchor+(-2,0,-1) for SOUTH and anchor+(-1,0,2) for EAST.
        for (int turn = 0; turn < FACINGS.length; turn++) {
            Direction facing = FACINGS[turn];
            BlockPos stair = expectedWorld(anchor, turn, stairOffset);
            BlockPos chest = expectedWorld(anchor, turn, chestOffset);
            BlockPos bare = expectedWorld(anchor, turn, bareOffset);
            BlockPos outside = expectedWorld(anchor, turn, outsideOffset);
            // Snapshot of every position this turn edits, kept in insertion order, so the finally
            // block can put states and NBT back even when a check throws.
            Map<BlockPos, Saved> before = new LinkedHashMap<>();
            for (BlockPos pos : List.of(anchor, stair, chest, bare, outside)) {
                before.put(pos, save(level, pos));
            }

            try (WorldProjectionScene scene = new WorldProjectionScene(
                    level, anchor, definition.cells())) {
                // Every saved position is reset before the checks, so blocks left from an earlier
                // turn cannot satisfy them. Saved contents are emptied so that nothing drops.
                before.keySet().forEach(pos -> {
                    Clearable.m_18908_(level.m_7702_(pos));
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                });

                // Cross-checks the matcher's offset convention against expectedWorld before any
                // other result is trusted.
                require(StructureMatcher.toWorldOffset(anchor, facing, 2, 0, 1).equals(stair),
                        "coordinate convention: " + facing);
                // With the stair position empty, the decision must be a ghost that carries the
                // stair rotated by the turn; tick 0 selects the first candidate.
                PreviewCellDecision.Decision ghost = PreviewCellDecision.decide(
                        level, stair, definition.cells().get(stairOffset), facing, placeholder, 0L);
                require(ghost.cell() == PreviewCellDecision.PreviewCell.GHOST
                                && ghost.state().m_61143_(StairBlock.f_56841_) == EAST_ROTATED[turn],
                        "stair ghost facing: " + facing);
                // The exterior cell samples its WEST-facing stair rotated by the same quarter
                // turns, although no world block exists there yet.
                require(definition.cells().get(outsideOffset).sample(0L, facing)
                                .m_61143_(StairBlock.f_56841_) == WEST_ROTATED[turn],
                        "external upgrade ghost facing: " + facing);

                // Fills the detached scene level at tick 0; its stair and chest must be rotated,
                // and the chest's entity must hold the pinned item count of 7 in slot 0.
                scene.update(anchor, facing, 0L, 100L);
                require(scene.level().m_8055_(stair).m_61143_(StairBlock.f_56841_)
                                == EAST_ROTATED[turn] &&
                                scene.level().m_7702_(chest) instanceof ChestBlockEntity preview &&
                                preview.m_58900_().m_61143_(ChestBlock.f_51478_) == NORTH_ROTATED[turn] &&
                                preview.m_8020_(0).m_150930_(Items.f_42415_) && preview.m_8020_(0).m_41613_() == 7,
                        "detached entity/state/NBT rotation: " + facing);

                // After the reset all three pattern parts are missing, so the builder must place
                // exactly 3 blocks.
                require(loader.fillMissing(level, anchor, facing, machine) == 3,
                        "builder did not fill base: " + facing);
                // Placed states must be rotated: the pinned stair and chest by their template
                // facing, and the bare furnace by its default facing, which this check expects to
                // be NORTH before rotation.
                require(level.m_8055_(stair).m_61143_(StairBlock.f_56841_) == EAST_ROTATED[turn] &&
                                level.m_8055_(chest).m_61143_(ChestBlock.f_51478_) == NORTH_ROTATED[turn] &&
                                level.m_8055_(bare).m_61143_(FurnaceBlock.f_48683_) == NORTH_ROTATED[turn],
                        "builder placed unrotated pinned/default state: " + facing);
                require(matches(level, anchor, facing, machine, loader),
                        "builder and matcher disagree: " + facing);
                // A second fill returning 0 shows that the builder accepts its own rotated states
                // and NBT instead of rewriting them.
                require(loader.fillMissing(level, anchor, facing, machine) == 0,
                        "builder changed valid rotated state/NBT: " + facing);
                // Layer selection over the bare pattern finds nothing incomplete, while the
                // definition-based overload reports layer -1, where only the exterior upgrade cell
                // is missing.
                require(PreviewLayerSelection.lowestIncomplete(
                                level, anchor, facing, pattern, machine, loader) == null,
                        "base layer completion differs from matching: " + facing);
                require(Objects.equals(PreviewLayerSelection.lowestIncomplete(
                        level, anchor, facing, definition), -1), "external upgrade must affect projection only: " + facing);

                // A formed controller facing this turn's direction is put at the anchor, and the
                // exterior stair is set to its rotated WEST facing, so both upgrades can be
                // checked as active.
                level.m_7731_(anchor, RegistryBlocks.blockController.get().m_49966_()
                        .m_61124_(BlockController.FACING, facing).m_61124_(BlockController.FORMED, true),
                        3);
                level.m_7731_(outside, Blocks.f_50284_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, WEST_ROTATED[turn]), 3);
                require(exterior.matches(level, anchor, facing) &&
                                multi.matches(level, anchor, facing, loader.getResolver()),
                        "rotated single/multiblock upgrade inactive: " + facing);
                // With the upgrade cell filled, the projection has no incomplete layer left.
                require(PreviewLayerSelection.lowestIncomplete(
                                level, anchor, facing, definition) == null,
                        "completed directional projection retained a layer: " + facing);

                // An existing, correctly rotated stair is reported as matched, not as a ghost or a
                // highlight.
                require(PreviewCellDecision.decide(level, stair, definition.cells().get(stairOffset),
                                facing, placeholder, 0L).cell() == PreviewCellDecision.PreviewCell.MATCHED,
                        "correct rotated stair marked wrong: " + facing);
                // Turning the bare furnace to SOUTH must keep the structure valid and leave the
                // builder nothing to repair.
                level.m_7731_(bare, level.m_8055_(bare)
                        .m_61124_(FurnaceBlock.f_48683_, Direction.SOUTH), 3);
                require(matches(level, anchor, facing, machine, loader) &&
                                loader.fillMissing(level, anchor, facing, machine) == 0,
                        "bare block orientation became constrained: " + facing);

                // Setting the stair to the opposite of its expected facing must break formation
                // and the multiblock upgrade, be highlighted in preview, and make layer 0 the
                // lowest incomplete layer in both selection overloads.
                level.m_7731_(stair, level.m_8055_(stair)
                        .m_61124_(StairBlock.f_56841_, EAST_ROTATED[turn].m_122424_()), 3);
                require(!matches(level, anchor, facing, machine, loader) &&
                                !multi.matches(level, anchor, facing, loader.getResolver()),
                        "wrong facing accepted by formation/upgrade: " + facing);
                require(PreviewCellDecision.decide(level, stair, definition.cells().get(stairOffset),
                                facing, placeholder, 0L).cell() == PreviewCellDecision.PreviewCell.HIGHLIGHTED &&
                                Objects.equals(PreviewLayerSelection.lowestIncomplete(
                                        level, anchor, facing, definition), 0) &&
                                Objects.equals(PreviewLayerSelection.lowestIncomplete(
                                        level, anchor, facing, pattern, machine, loader), 0),
                        "wrong facing skipped by ghost/layer checks: " + facing);
                // The builder must repair exactly that one cell, after which the structure matches
                // again.
                require(loader.fillMissing(level, anchor, facing, machine) == 1 &&
                                matches(level, anchor, facing, machine, loader),
                        "builder did not repair wrong orientation: " + facing);

                // Reversing the exterior stair disables both upgrades, but formation still matches
                // because that cell lies outside the base pattern.
                level.m_7731_(outside, level.m_8055_(outside)
                        .m_61124_(StairBlock.f_56841_, WEST_ROTATED[turn].m_122424_()), 3);
                require(!exterior.matches(level, anchor, facing) &&
                                !multi.matches(level, anchor, facing, loader.getResolver()) &&
                                matches(level, anchor, facing, machine, loader),
                        "external upgrade changed formation requirement: " + facing);

                // A NORTH-facing chest rotated by the turn is put on the stair cell to exercise
                // the overlap replacement.
                BlockState chestState = Blocks.f_50087_.m_49966_()
                        .m_61124_(ChestBlock.f_51478_, NORTH_ROTATED[turn]);
                level.m_7731_(stair, chestState, 3);
                // The block entity is captured so the check can tell whether the builder replaced
                // the block instead of accepting it.
                BlockEntity retainedEntity = level.m_7702_(stair);
                require(overlap.matches(level, anchor, facing) &&
                                matches(level, anchor, facing, machine, loader) &&
                                loader.fillMissing(level, anchor, facing, machine) == 0 &&
                                level.m_7702_(stair) == retainedEntity,
                        "valid rotated replacement rebuilt: " + facing);
                require(PreviewCellDecision.decide(level, stair, definition.cells().get(stairOffset),
                                facing, placeholder, 0L).cell() == PreviewCellDecision.PreviewCell.MATCHED,
                        "valid rotated replacement remains highlighted: " + facing);
                // The stair cell switches candidates by tick: tick 39 still shows the first
                // candidate, the stair, and tick 40 shows the chest replacement. Both must be
                // rotated, so rotation keeps the candidate order and the 40-tick switch.
                require(definition.cells().get(stairOffset).sample(40L, facing)
                                .m_61143_(ChestBlock.f_51478_) == NORTH_ROTATED[turn] &&
                                definition.cells().get(stairOffset).sample(39L, facing)
                                .m_61143_(StairBlock.f_56841_) == EAST_ROTATED[turn],
                        "rotation changed candidate order or 40-tick period: " + facing);

                ((ChestBlockEntity) level.m_7702_(chest))
                        .m_6836_(0, new ItemStack(Items.f_42329_));
                // The overwrite of slot 0 just above must make both the full match and the chest
                // cell's own match fail, so rotation does not skip the NBT comparison.
                require(!matches(level, anchor, facing, machine, loader) &&
                                !definition.cells().get(chestOffset).matches(level, chest, facing),
                        "rotation bypassed matching NBT: " + facing);
            } finally {
                // Runs whether or not a check threw, and restores each position in snapshot order.
                before.forEach((pos, saved) -> restore(level, pos, saved));
            }
        }

        // The dynamic check runs after every turn's positions have been restored.
        checkDynamicScene(level, anchor, loader);
        // Rotation must have worked on copies: the resolver still yields an EAST stair for
        // quartz_stairs@0, and the chest cell's first template state still faces NORTH.
        require(BlockStateShim.resolve("minecraft:quartz_stairs@0")
                        .m_61143_(StairBlock.f_56841_) == Direction.EAST &&
                        definition.cells().get(chestOffset).states().get(0)
                                .m_61143_(ChestBlock.f_51478_) == Direction.NORTH,
                "rotation mutated resolver/definition templates");
        Modularmachinery.LOG.info("[MMCE][regression] PASS: source state rotation: four independent direction/coordinate oracles, stairs/axes/rails/connections/banners, world ghosts and NBT entities, builder/matcher/layers, single/multiblock upgrades, alternatives/bare ids, wrong-state rejection and dynamic snapshot isolation");
    }

    /**
     * Checks rotateState on bare block states, with no world involved: each entry of FACINGS is
     * applied to a set of directional states, and the results are compared with the fixed tables.
     */
    private static void checkBlockApi() {
        // An upper-half stair with its boolean flag set, so the check also shows that rotation
        // keeps the properties that are not about direction.
        BlockState stair = Blocks.f_50284_.m_49966_()
                .m_61124_(StairBlock.f_56841_, Direction.EAST)
                .m_61124_(StairBlock.f_56842_, Half.TOP)
                .m_61124_(StairBlock.f_56844_, true);
        // Expected axis of an X-axis pillar per turn: odd turns swap X and Z.
        Direction.Axis[] axes = {
                Direction.Axis.X, Direction.Axis.Z, Direction.Axis.X, Direction.Axis.Z
        };
        // Ascending rails rotate like the stair facing: ASCENDING_EAST follows EAST_ROTATED.
        RailShape[] rails = {
                RailShape.ASCENDING_EAST, RailShape.ASCENDING_NORTH,
                RailShape.ASCENDING_WEST, RailShape.ASCENDING_SOUTH
        };
        // Standing banner rotation counts sixteenths of a full turn; each quarter turn subtracts 4
        // modulo 16, so 0 becomes 12, 8 and then 4.
        int[] bannerAngles = {0, 12, 8, 4};

        for (int i = 0; i < FACINGS.length; i++) {
            BlockState result = StructureMatcher.rotateState(stair, FACINGS[i]);
            require(result.m_61143_(StairBlock.f_56841_) == EAST_ROTATED[i] &&
                            result.m_61143_(StairBlock.f_56842_) == Half.TOP &&
                            result.m_61143_(StairBlock.f_56844_),
                    "stair orientation/other properties: " + FACINGS[i]);
            require(StructureMatcher.rotateState(Blocks.f_49999_.m_49966_()
                            .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), FACINGS[i])
                            .m_61143_(RotatedPillarBlock.f_55923_) == axes[i],
                    "pillar axis: " + FACINGS[i]);
            require(StructureMatcher.rotateState(Blocks.f_50156_.m_49966_()
                            .m_61124_(RailBlock.f_55392_, RailShape.ASCENDING_EAST), FACINGS[i])
                            .m_61143_(RailBlock.f_55392_) == rails[i],
                    "rail shape: " + FACINGS[i]);

            // Iron bars with a single connection set. At turn 0 only NORTH may be connected
            // afterwards, so that connection starts on the north side and must follow
            // NORTH_ROTATED.
            BlockState bars = StructureMatcher.rotateState(Blocks.f_50183_.m_49966_()
                    .m_61124_(IronBarsBlock.f_52309_, true), FACINGS[i]);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // Maps each horizontal direction to its connection property; the default branch is
                // unreachable because only the horizontal plane is iterated.
                BooleanProperty property = switch (dir) {
                    case NORTH -> BlockStateProperties.f_61368_;
                    case WEST -> BlockStateProperties.f_61371_;
                    case SOUTH -> BlockStateProperties.f_61370_;
                    case EAST -> BlockStateProperties.f_61369_;
                    default -> throw new AssertionError("non-horizontal connection");
                };
                require(bars.m_61143_(property) == (dir == NORTH_ROTATED[i]),
                        "connection did not rotate: " + FACINGS[i] + "/" + dir);
            }

            require(StructureMatcher.rotateState(Blocks.f_50414_.m_49966_()
                            .m_61124_(BannerBlock.f_49007_, 0), FACINGS[i])
                            .m_61143_(BannerBlock.f_49007_) == bannerAngles[i],
                    "standing banner angle: " + FACINGS[i]);
            // A state facing UP is left unchanged by horizontal turns.
            require(StructureMatcher.rotateState(Blocks.f_50039_.m_49966_()
                            .m_61124_(BlockStateProperties.f_61372_, Direction.UP), FACINGS[i])
                            .m_61143_(BlockStateProperties.f_61372_) == Direction.UP,
                    "vertical state changed");
            // A state with no directional property comes back equal to its input.
            require(StructureMatcher.rotateState(Blocks.f_50069_.m_49966_(), FACINGS[i])
                            .equals(Blocks.f_50069_.m_49966_()),
                    "non-directional state changed");
        }
        // Edge cases: a null state passes through as null, and a vertical facing leaves a state
        // unchanged.
        require(StructureMatcher.rotateState(null, Direction.NORTH) == null &&
                        StructureMatcher.rotateState(stair, Direction.UP).equals(stair),
                "empty/vertical fallback differs from coordinates");
    }

    /**
     * Repeats the rotation check for a dynamic pattern grown to two segments, then confirms that
     * growing and rotating it left the template pattern untouched.
     */
    private static void checkDynamicScene(ServerLevel level, BlockPos anchor, MachineLoader loader) {
        DynamicMachine machine = new DynamicMachine("dynamic_rotation", "Dynamic",
                new MachinePattern());
        // A line of 1 to 2 stair segments that starts at (4,0,0) and steps by (0,0,2), so size 2
        // covers (4,0,0) and (4,0,2).
        DynamicPattern dynamic = new DynamicPattern("line");
        dynamic.setMinSize(1);
        dynamic.setMaxSize(2);
        dynamic.setStructureSizeOffsetStart(new BlockPos(4, 0, 0));
        dynamic.setStructureSizeOffset(new BlockPos(0, 0, 2));
        dynamic.getPattern().addPart(new MachinePattern.Part(
                0, 0, 0, "minecraft:quartz_stairs@0"));
        machine.addDynamicPattern(dynamic);
        // Size-1 and size-2 projections built from the same machine; only the larger one should
        // include the second segment.
        WorldProjectionDefinition small = new WorldProjectionDefinition(machine,
                BlueprintPreviewState.buildPattern(machine, 1),
                loader.getVariables(), loader.getResolver());
        MachinePattern expanded = BlueprintPreviewState.buildPattern(machine, 2);
        WorldProjectionDefinition large = new WorldProjectionDefinition(machine, expanded,
                loader.getVariables(), loader.getResolver());

        // Same turn order as run; for example, for WEST the second segment (4,0,2) maps to
        // anchor+(2,0,-4).
        for (int i = 0; i < FACINGS.length; i++) {
            Direction facing = FACINGS[i];
            BlockPos first = expectedWorld(anchor, i, new BlockPos(4, 0, 0));
            BlockPos second = expectedWorld(anchor, i, new BlockPos(4, 0, 2));
            Saved beforeFirst = save(level, first);
            Saved beforeSecond = save(level, second);
            try (WorldProjectionScene scene = new WorldProjectionScene(
                    level, anchor, large.cells())) {
                // Contents are emptied before overwriting so nothing drops, then both segment
                // cells get the stair rotated as the matcher expects.
                Clearable.m_18908_(level.m_7702_(first));
                Clearable.m_18908_(level.m_7702_(second));
                level.m_7731_(first, Blocks.f_50284_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, EAST_ROTATED[i]), 3);
                level.m_7731_(second, Blocks.f_50284_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, EAST_ROTATED[i]), 3);
                // With both segments present, matchSize must report 2 and the expanded pattern
                // must match under this facing.
                require(dynamic.matchSize(level, anchor, facing, loader.getVariables(),
                                loader.getResolver()) == 2 &&
                                new StructureMatcher().match(level, anchor, facing, expanded,
                                        loader.getVariables(), loader.getResolver()).matched(),
                        "expanded directional segment does not match: " + facing);
                // The scene snapshot must reproduce the live states at both segments, and the
                // size-1 definition must not contain the second segment.
                scene.update(anchor, facing, 0L, 1L);
                require(scene.level().m_8055_(first).equals(level.m_8055_(first)) &&
                                scene.level().m_8055_(second).equals(level.m_8055_(second)) &&
                                !small.cells().containsKey(new BlockPos(4, 0, 2)),
                        "dynamic size/rotation snapshot mismatch: " + facing);
            } finally {
                restore(level, first, beforeFirst);
                restore(level, second, beforeSecond);
            }
        }
        // The template still holds one part at x 0, so expansion and rotation worked on copies.
        require(dynamic.getPattern().size() == 1 &&
                dynamic.getPattern().getParts().get(0).x() == 0,
                "dynamic rotation modified template");
    }

    // World position of a pattern offset after the given number of quarter turns.
    private static BlockPos expectedWorld(BlockPos anchor, int turn, BlockPos offset) {
        // Each quarter turn maps (x,y,z) to (z,y,-x) and never changes y; for example (-2,1,1) at
        // turn 2 gives (2,1,-1). A turn outside 0..3 throws on the array index.
        return anchor.m_121955_(new BlockPos[]{
                offset,
                new BlockPos(offset.m_123343_(), offset.m_123342_(), -offset.m_123341_()),
                new BlockPos(-offset.m_123341_(), offset.m_123342_(), -offset.m_123343_()),
                new BlockPos(-offset.m_123343_(), offset.m_123342_(), offset.m_123341_())
        }[turn]);
    }

    /**
     * A full formation check that includes the machine's modifier replacements, so an allowed
     * replacement counts as a match.
     */
    private static boolean matches(
            ServerLevel level, BlockPos pos, Direction facing,
            DynamicMachine machine, MachineLoader loader) {
        return new StructureMatcher().match(level, pos, facing, machine.getPattern(),
                loader.getVariables(), loader.getResolver(),
                machine.getModifierReplacements()).matched();
    }

    /**
     * Builds a replacement through the JSON deserializer: a fixed duration modifier plus the given
     * element string and the offset coordinates.
     */
    private static ModifierReplacement replacement(String block, BlockPos offset) {
        JsonObject json = JsonParser.parseString(
                "{\"modifier\":{\"target\":\"modularmachinery:duration\",\"io\":\"input\",\"operation\":1,\"multiplier\":0.5}}\n"
        ).getAsJsonObject();
        json.addProperty("elements", block);
        json.addProperty("x", offset.m_123341_());
        json.addProperty("y", offset.m_123342_());
        json.addProperty("z", offset.m_123343_());
        return ModifierReplacement.deserialize(json);
    }

    /**
     * World snapshot for one position; nbt is null when no block entity was there.
     */
    private record Saved(BlockState state, CompoundTag nbt) {}

    /**
     * Captures the state and, if a block entity is present, its tag.
     */
    private static Saved save(ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        return new Saved(level.m_8055_(pos),
                entity == null ? null : entity.m_187482_());
    }

    private static void restore(ServerLevel level, BlockPos pos, Saved saved) {
        // Current contents are cleared first so that replacing a container drops nothing.
        if (level.m_7702_(pos) instanceof Clearable clearable) {
            clearable.m_6211_();
        }
        level.m_7731_(pos, saved.state(), 3);
        // NBT is loaded only when the snapshot has a tag and the restored position now has a block
        // entity.
        if (saved.nbt() != null && level.m_7702_(pos) != null) {
            level.m_7702_(pos).m_142466_(saved.nbt());
        }
    }

    /**
     * Fails the whole run on the first false check; the message names the aspect and the facing.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
