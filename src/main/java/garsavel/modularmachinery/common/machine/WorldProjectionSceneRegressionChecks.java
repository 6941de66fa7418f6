/*
 * Builds a detached projection scene from three hand-made cells (the two halves of a chest and a
 * wall banner with a fallback state), drives it through a fixed sequence of update calls with
 * different anchors, facings and two long arguments, and after each step checks the scene's level
 * with require. Cell offsets become absolute positions through world, which delegates to
 * StructureMatcher.toWorldOffset, so the expected positions follow the same mapping the scene is
 * given. The source level's chunk count and live marker are compared before and after, so the
 * scene must leave the source level untouched. checkDefinitionPath then repeats a smaller check on
 * cells produced by a WorldProjectionDefinition, and the pass line is logged only if no check
 * threw.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;

/** Regression checks for the detached world projection (ghost) scene. */
public final class WorldProjectionSceneRegressionChecks {
    private WorldProjectionSceneRegressionChecks() {
    }

    /**
     * The checks are order-dependent: each require after an update relies on the entities and
     * state left by the previous update, so steps cannot be reordered independently.
     */
    public static void run(ServerLevel source, BlockPos liveMarker) {
        BlockState liveBefore = source.m_8055_(liveMarker);
        BlockEntity liveBeforeEntity = source.m_7702_(liveMarker);
        // The nbt section holds one dirt, while preview-nbt holds seven diamonds and coordinates
        // far from any scene position, so later checks can tell which section was loaded and
        // whether embedded coordinates leaked into the entity position.
        StructureNbt chestData = StructureNbt.read(JsonParser.parseString("""
                {"nbt":{"Items":[{"Slot":0,"id":"minecraft:dirt","Count":1}]},
                 "preview-nbt":{"x":12345,"y":678,"z":12345,
                   "Items":[{"Slot":0,"id":"minecraft:diamond","Count":7}]}}
                """).getAsJsonObject());
        StructureNbt bannerData = StructureNbt.read(JsonParser.parseString("""
                {"preview-nbt":{"Patterns":[{"Pattern":"bs","Color":14}]}}
                """).getAsJsonObject());
        BlockState leftChest = Blocks.f_50087_.m_49966_()
                .m_61124_(ChestBlock.f_51478_, Direction.EAST)
                .m_61124_(ChestBlock.f_51479_, ChestType.LEFT);
        BlockState rightChest = leftChest.m_61124_(ChestBlock.f_51479_, ChestType.RIGHT);
        BlockPos chestOffset = new BlockPos(1, -2, 0);
        // The right-half cell is placed one step from chestOffset in the direction ChestBlock
        // derives from leftChest, not at a fixed offset, so it sits wherever the left half's
        // neighbour lookup will search.
        BlockPos neighborOffset = chestOffset.m_121945_(ChestBlock.m_51584_(leftChest));
        BlockPos bannerOffset = new BlockPos(1, 1, 2);
        BlockState wallBanner = Blocks.f_50430_.m_49966_()
                .m_61124_(WallBannerBlock.f_57916_, Direction.WEST);

        // Insertion order is kept, and the map is cleared while the scene is still open.
        Map<BlockPos, WorldProjectionDefinition.Cell> cells = new LinkedHashMap<>();
        cells.put(chestOffset, cell(chestOffset, List.of(leftChest), chestData));
        cells.put(neighborOffset, cell(neighborOffset, List.of(rightChest), null));
        // The banner cell has two states; the update with third argument 40L is expected to show
        // the second state with no block entity, and the one with 80L to restore a banner.
        cells.put(bannerOffset, cell(bannerOffset, List.of(wallBanner, Blocks.f_50069_.m_49966_()), bannerData));

        // The scene is also closed explicitly near the end of this block so its cleared state can
        // be checked; the try statement closes it again on exit.
        try (WorldProjectionScene scene = new WorldProjectionScene(source, liveMarker, cells)) {
            // Recorded before any update so the final isolation check can compare against it.
            int loadedChunks = source.m_7726_().m_8482_();
            cells.clear(); // proves the scene snapshotted its authoritative source data
            BlockPos firstAnchor = new BlockPos(-40001, -100, 25001);
            BlockPos.MutableBlockPos mutableAnchor = firstAnchor.m_122032_();
            scene.update(mutableAnchor, Direction.NORTH, 0L, 100L);
            mutableAnchor.m_122178_(1, 1, 1); // caller-owned instability must not remain effective
            // Expected positions come from the immutable firstAnchor; after the mutable copy was
            // changed, entities only match these positions if the scene did not keep the caller's
            // object.
            BlockPos firstChest = world(firstAnchor, Direction.NORTH, chestOffset);
            BlockPos firstNeighbor = world(firstAnchor, Direction.NORTH, neighborOffset);
            BlueprintPreviewLevel level = scene.level();
            ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(firstChest);
            // The chest must belong to the scene's level and sit at the translated position, not
            // at the 12345/678/12345 written in preview-nbt.
            require(chest != null && chest.m_58904_() == level && chest.m_58899_().equals(firstChest)
                            && chest.m_58903_().m_155262_(chest.m_58900_())
                            && chest.m_58900_().equals(leftChest),
                    "world ghost entity lost absolute position/facing/type or used preview-NBT coordinates");
            // Slot 0 must hold 7 diamonds from preview-nbt rather than the single dirt from the
            // nbt section.
            require(chest.m_8020_(0).m_150930_(Items.f_42415_) && chest.m_8020_(0).m_41613_() == 7,
                    "world ghost did not load preview-NBT or loaded matching NBT as display data");
            require(scene.part(firstChest).selectorTag().equals("ghost"), "translated ghost part metadata missing");
            // Lowers Count to 1 in the tag returned by the part's previewNbt; the next check
            // passes only if the live inventory does not share that tag.
            scene.part(firstChest).previewNbt().m_128437_("Items", 10).m_128728_(0).m_128344_("Count", (byte) 1);
            require(chest.m_8020_(0).m_41613_() == 7, "preview-NBT view mutated detached inventory");

            // Asks the chest block for its combined result at firstChest inside the scene level;
            // the combiner yields true only in the two-entity case with distinct entities both in
            // that level, and false for the single and fallback cases.
            boolean chestIsDouble = ((ChestBlock) leftChest.m_60734_())
                    .m_5641_(leftChest, level, firstChest, true)
                    .m_5649_(new DoubleBlockCombiner.Combiner<ChestBlockEntity, Boolean>() {
                        @Override
                        public Boolean m_6959_(ChestBlockEntity first, ChestBlockEntity second) {
                            return first != second && first.m_58904_() == level && second.m_58904_() == level;
                        }

                        @Override
                        public Boolean m_7693_(ChestBlockEntity second) {
                            return false;
                        }

                        @Override
                        public Boolean m_6502_() {
                            return false;
                        }
                    });
            require(chestIsDouble && level.m_7702_(firstNeighbor) != null,
                    "world ghost double-chest neighbor context incomplete");

            BlockPos firstBanner = world(firstAnchor, Direction.NORTH, bannerOffset);
            BannerBlockEntity banner = (BannerBlockEntity) level.m_7702_(firstBanner);
            require(banner.m_58508_().size() == 2
                            && banner.m_58508_().get(1).getSecond() == DyeColor.RED
                            && banner.m_58900_().m_61143_(WallBannerBlock.f_57916_) == Direction.WEST,
                    "world ghost banner pattern/color/facing lost");

            // Kept so that, after the move, the old chunk object itself can be checked for
            // leftovers.
            LevelChunk firstChunk = level.m_46745_(firstChest);
            // Anchor, facing and third argument are unchanged; the same entity instances must
            // survive while the level time value follows the new 200L.
            scene.update(firstAnchor, Direction.NORTH, 0L, 200L); // same candidate, later clock
            require(level.m_7702_(firstChest) == chest && level.m_7702_(firstBanner) == banner
                            && level.m_46467_() == 200L,
                    "frozen ghost rebuilt each frame or froze its animation clock");

            // Only the third argument changes; the unchanged chest must keep its instance while
            // the banner position drops its entity.
            scene.update(firstAnchor, Direction.NORTH, 40L, 240L); // attempt-local candidate change
            require(level.m_7702_(firstChest) == chest && level.m_7702_(firstBanner) == null
                            && level.m_8055_(firstBanner).m_60713_(Blocks.f_50069_),
                    "candidate update retained stale entity or reset unchanged chest");
            // The state is as at 0L, but the new third argument must yield a new banner instance
            // with both patterns again.
            scene.update(firstAnchor, Direction.NORTH, 80L, 280L); // same cell state, fresh version
            require(level.m_7702_(firstBanner) instanceof BannerBlockEntity fullBanner
                            && fullBanner != banner && fullBanner.m_58508_().size() == 2,
                    "restored candidate lost fresh preview data");

            // Anchor moves by (31, -1, -47) and facing turns from NORTH to SOUTH, so the chest
            // built facing EAST is expected to face WEST at its new position.
            BlockPos secondAnchor = firstAnchor.m_7918_(31, -1, -47);
            scene.update(secondAnchor, Direction.SOUTH, 80L, 300L);
            BlockPos moved = world(secondAnchor, Direction.SOUTH, chestOffset);
            // The old chunk must be empty at firstChest and the moved chest a new instance at the
            // new position that still holds 7 items.
            require(firstChunk.m_8055_(firstChest).m_60795_() && firstChunk.m_7702_(firstChest) == null
                            && level.m_7702_(moved) instanceof ChestBlockEntity movedChest
                            && movedChest != chest
                            && movedChest.m_58899_().equals(moved)
                            && movedChest.m_58900_().m_61143_(ChestBlock.f_51478_) == Direction.WEST
                            && movedChest.m_8020_(0).m_41613_() == 7,
                    "moving/rotating ghost retained old positions/entities or lost NBT");
            // A block write with flag 3 at the moved position must return false and leave the
            // entity in place, and the level's server value must be null.
            require(!level.m_7731_(moved, Blocks.f_50016_.m_49966_(), 3)
                            && level.m_7702_(moved) != null
                            && level.m_7654_() == null,
                    "ghost renderer can write gameplay blocks or reach a server");
            // Same chunk count and identical live block state and entity as captured at the start
            // show no real chunks were generated or touched.
            require(source.m_7726_().m_8482_() == loadedChunks
                            && source.m_8055_(liveMarker).equals(liveBefore)
                            && source.m_7702_(liveMarker) == liveBeforeEntity,
                    "world ghost scene generated real chunks or changed live block entities");
            // After close the level, part lookup and chunk count must all be empty.
            scene.close();
            require(level.m_8055_(moved).m_60795_() && level.m_7702_(moved) == null
                            && scene.part(moved) == null && level.m_7726_().m_8482_() == 0,
                    "cleared world projection retained entity/state/chunk references");
        }
        // Runs after the first scene is closed and reuses chestData, so the definition path is
        // checked against the same diamond preview.
        checkDefinitionPath(source, liveMarker, chestData);
        Modularmachinery.LOG.info("[MMCE][regression] PASS: world ghost scene: detached absolute-position chest/banner preview NBT, double-neighbor context, frozen-candidate/live-animation clock, entity reuse/replacement, moving/rotating/reset cleanup, definition/controller path and real-world/chunk isolation");
    }

    /**
     * Builds a one-part pattern at (1, 0, 0) with chestData, lets WorldProjectionDefinition
     * produce the cells, and requires both the chest and a controller entity at the anchor itself,
     * each facing EAST.
     */
    private static void checkDefinitionPath(ServerLevel source, BlockPos anchor, StructureNbt chestData) {
        MachinePattern pattern = new MachinePattern();
        pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:chest@0", null, chestData));
        DynamicMachine machine = new DynamicMachine("world_ghost_definition", "World ghost", pattern);
        WorldProjectionDefinition projection = new WorldProjectionDefinition(
                machine, pattern, new MachineVariables(), new BlockStateResolver());
        try (WorldProjectionScene scene = new WorldProjectionScene(source, anchor, projection.cells())) {
            scene.update(anchor, Direction.EAST, 0L, 1L);
            BlockPos moved = world(anchor, Direction.EAST, new BlockPos(1, 0, 0));
            require(scene.level().m_7702_(moved) instanceof ChestBlockEntity chest
                            && chest.m_8020_(0).m_150930_(Items.f_42415_)
                            && chest.m_58900_().m_61143_(ChestBlock.f_51478_) == Direction.EAST
                            && scene.level().m_7702_(anchor) instanceof TileController
                            && scene.level().m_8055_(anchor).m_61143_(BlockController.FACING) == Direction.EAST,
                    "real projection definition did not produce detached preview-NBT/controller entities");
        }
    }

    /**
     * Every test cell uses the same block id and the selector tag "ghost", which the part-metadata
     * check relies on, with the given states in order and false for the last flag.
     */
    private static WorldProjectionDefinition.Cell cell(BlockPos offset,
                                                       List<BlockState> states,
                                                       StructureNbt data) {
        return new WorldProjectionDefinition.Cell(new MachinePattern.Part(
                offset.m_123341_(), offset.m_123342_(), offset.m_123343_(), "minecraft:chest", "ghost", data), states, false);
    }

    /**
     * Maps a pattern offset to an absolute position for the given anchor and forward direction,
     * e.g. chestOffset (1, -2, 0) from firstAnchor facing NORTH.
     */
    private static BlockPos world(BlockPos anchor, Direction forward, BlockPos offset) {
        return StructureMatcher.toWorldOffset(
                anchor,
                forward,
                offset.m_123341_(),
                offset.m_123342_(),
                offset.m_123343_());
    }

    /**
     * Throws AssertionError directly, so checks run even when JVM assertions are disabled.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }
}
