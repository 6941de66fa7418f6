/*
 * Builds a small scene in a BlueprintPreviewLevel over a live server level and asserts that chest
 * and banner block entities load and resolve against that scene. It also asserts that the preview
 * never reads from or writes to the live world. The live block state, block entity, spawn value,
 * one game rule and the loaded chunk count are recorded first and compared at the end. The scene
 * maps stay owned here and are edited between checks, and the preview sees each edit at once. The
 * finally block clears the preview's chunk cache even when a check fails.
 */
package garsavel.modularmachinery.common.machine;

import com.mojang.datafixers.util.Pair;

import garsavel.modularmachinery.Modularmachinery;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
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
import net.minecraft.world.level.material.Fluids;

public final class BlueprintPreviewLevelRegressionChecks {
    private BlueprintPreviewLevelRegressionChecks() {}

    public static void run(ServerLevel level, BlockPos worldOrigin) {
        BlockState liveState = level.m_8055_(worldOrigin);
        BlockEntity liveEntity = level.m_7702_(worldOrigin);
        int liveSpawnX = level.m_6106_().m_6789_();
        boolean liveRule = level.m_46469_().m_46207_(GameRules.f_46136_);
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        Map<BlockPos, BlockEntity> entities = new HashMap<>();
        BlueprintPreviewLevel preview = new BlueprintPreviewLevel(level, worldOrigin, states, entities);
        try {
            // Baseline for the final check that preview chunk lookups never load real chunks.
            int loadedChunks = level.m_7726_().m_8482_();

            require(preview.f_46443_ && preview.m_7654_() == null, "preview linked to gameplay server");
            // The preview must hold its own level data and game rules, so later writes through it
            // cannot reach the live level.
            require(preview.getLevelData() != level.m_6106_() && preview.m_46469_() != level.m_46469_(), "mutable world data shared");

            BlockState westChest = Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.EAST)
                    .m_61124_(ChestBlock.f_51479_, ChestType.LEFT);
            BlockState eastChest = westChest.m_61124_(ChestBlock.f_51479_, ChestType.RIGHT);
            // Negative x, y and z exercise chunk and position arithmetic below zero.
            BlockPos astralPos = new BlockPos(-35, -129, -4);
            // The neighbour is derived from the left half's state through ChestBlock.m_51584_, so
            // the right half sits where the chest block will look for it.
            BlockPos neighPos = astralPos.m_121945_(ChestBlock.m_51584_(westChest));
            states.put(astralPos, westChest);
            states.put(neighPos, eastChest);

            CompoundTag chestNbt = new CompoundTag();
            ListTag items = new ListTag();
            CompoundTag pattern = new ItemStack(Items.f_42415_, 7).m_41739_(new CompoundTag());
            pattern.m_128344_("Slot", (byte) 0);
            items.add(pattern);
            chestNbt.m_128365_("Items", items);
            // The tag holds one stack of 7 in slot 0. The cast assumes createBlockEntity returns a
            // chest entity for this state.
            ChestBlockEntity chestEntity = (ChestBlockEntity) preview.createBlockEntity(astralPos, westChest, chestNbt);
            entities.put(astralPos, chestEntity);
            entities.put(neighPos, preview.createBlockEntity(neighPos, eastChest, null));
            require(chestEntity.m_58904_() == preview && chestEntity.m_58900_().m_61143_(ChestBlock.f_51478_) == Direction.EAST,
                    "chest renderer would lose its world/facing");
            require(chestEntity.m_8020_(0).m_150930_(Items.f_42415_) && chestEntity.m_8020_(0).m_41613_() == 7,
                    "preview chest inventory NBT lost");
            // Editing the caller's tag after creation must leave the already loaded slot count at
            // 7.
            chestNbt.m_128437_("Items", 10).m_128728_(0).m_128344_("Count", (byte) 1);
            require(chestEntity.m_8020_(0).m_41613_() == 7, "preview entity retained mutable pattern NBT");
            // Only the two-entity branch can yield true, and only for two distinct entities. The
            // single and fallback branches yield false, so the check fails unless the neighbour
            // was resolved through the preview's states and entities.
            boolean combinedOpenedByThisBlock = ((ChestBlock) westChest.m_60734_())
                    .m_5641_(westChest, preview, astralPos, true)
                    .m_5649_(new DoubleBlockCombiner.Combiner<ChestBlockEntity, Boolean>() {
                        @Override
                        public Boolean m_6959_(ChestBlockEntity first, ChestBlockEntity second) {
                            return first != second;
                        }

                        @Override
                        public Boolean m_7693_(ChestBlockEntity single) {
                            return false;
                        }

                        @Override
                        public Boolean m_6502_() {
                            return false;
                        }
                    });
            require(combinedOpenedByThisBlock, "double chest neighbor resolution did not use preview states/entities");

            BlockPos bannerPos = astralPos.m_6630_(2);
            BlockState bannerState = Blocks.f_50430_.m_49966_().m_61124_(WallBannerBlock.f_57916_, Direction.WEST);
            states.put(bannerPos, bannerState);
            CompoundTag bannerNbt = new CompoundTag();
            CompoundTag patternNbt = new CompoundTag();
            patternNbt.m_128359_("Pattern", "bs");
            patternNbt.m_128405_("Color", DyeColor.RED.m_41060_());
            ListTag patterns = new ListTag();
            patterns.add(patternNbt);
            bannerNbt.m_128365_("Patterns", patterns);
            BannerBlockEntity banner = (BannerBlockEntity) preview.createBlockEntity(bannerPos, bannerState, bannerNbt);
            entities.put(bannerPos, banner);
            require(banner.m_58904_() == preview && banner.m_58900_().m_60713_(Blocks.f_50430_)
                    && banner.m_58900_().m_61143_(WallBannerBlock.f_57916_) == Direction.WEST,
                    "wall banner orientation lost");
            // The check expects two pattern entries, with the red one that was added here at index
            // 1.
            require(banner.m_58508_().size() == 2 && banner.m_58508_().get(1).getSecond() == DyeColor.RED,
                    "banner pattern/color NBT lost");
            preview.setPreviewTime(12345L);
            // The banner's level is the preview, so its clock must read back the time just set.
            require(banner.m_58904_().m_46467_() == 12345L, "banner animation has no scene clock");

            // This chunk is now cached and is reused by the later checks for stale data.
            LevelChunk chunk = preview.m_46745_(astralPos);
            require(chunk.m_62953_() == preview && chunk.m_8055_(astralPos).equals(westChest)
                            && chunk.m_7702_(neighPos) == entities.get(neighPos),
                    "chunk reads escaped scene");
            // worldOrigin has no scene entry yet, so the preview must answer with its fallback
            // state and no entity rather than what the live level holds there.
            require(preview.m_8055_(worldOrigin).m_60795_() && preview.m_7702_(worldOrigin) == null,
                    "missing position read live world");
            states.put(worldOrigin, Blocks.f_50074_.m_49966_());
            // Putting a state into the scene map changes only the preview; the live level must
            // still hold the recorded state.
            require(preview.m_8055_(worldOrigin).m_60713_(Blocks.f_50074_) && level.m_8055_(worldOrigin).equals(liveState),
                    "scene overrode real world");
            require(!preview.m_7731_(astralPos, Blocks.f_50016_.m_49966_(), 3)
                            && !preview.m_46961_(astralPos, true) && !preview.m_7471_(astralPos, false),
                    "renderer mutated scene blocks");
            // Writes through the chunk, plus the preview's removal and entity-setting calls, must
            // leave the map-backed scene exactly as it was.
            chunk.m_6978_(astralPos, Blocks.f_50016_.m_49966_(), false);
            preview.m_46747_(astralPos);
            preview.m_151523_(new ChestBlockEntity(astralPos, westChest));
            require(chunk.m_8055_(astralPos).equals(westChest) && preview.m_7702_(astralPos) == chestEntity,
                    "chunk/entity writes changed scene");
            preview.m_186460_(astralPos, Blocks.f_50087_, 1);
            preview.m_186469_(astralPos, Fluids.f_76193_, 1);
            // Both ticks were scheduled just above, so a count of zero shows that they were
            // discarded.
            require(preview.m_183326_().m_183574_() == 0 && preview.m_183324_().m_183574_() == 0,
                    "preview scheduled gameplay ticks");
            // Changing the spawn value and flipping a rule through the preview must leave the live
            // level's values as recorded.
            preview.getLevelData().m_6395_(liveSpawnX + 1000);
            preview.m_46469_().m_46170_(GameRules.f_46136_).m_46246_(!liveRule, null);
            require(level.m_6106_().m_6789_() == liveSpawnX && level.m_46469_().m_46207_(GameRules.f_46136_) == liveRule,
                    "renderer changed real world metadata");

            states.put(astralPos, Blocks.f_50069_.m_49966_());
            entities.remove(astralPos);
            // The chunk fetched earlier reads the maps on each call, so the swapped state and the
            // removed entity must show through it straight away.
            require(chunk.m_8055_(astralPos).m_60713_(Blocks.f_50069_) && chunk.m_7702_(astralPos) == null,
                    "cached chunk retained previous candidate");
            // The scene sits at positions relative to the world origin; any real chunk load would
            // raise the live count.
            require(level.m_7726_().m_8482_() == loadedChunks, "preview generated real chunks at relative positions");
            require(level.m_8055_(worldOrigin).equals(liveState) && level.m_7702_(worldOrigin) == liveEntity, "real state/entity changed");
            require(preview.m_6907_().isEmpty() && preview.m_6815_(1) == null, "preview exposes live entities");
        } finally {
            // Runs on both pass and failure, so no cached preview chunk outlives the check.
            preview.close();
        }
        // Reached only when every require passed, because a failed check throws out of the try.
        Modularmachinery.LOG.info("[MMCE][regression] PASS: blueprint isolated Level/chunks/metadata/ticks, negative positions, world-aware chest facing/double neighbor lookup/inventory NBT, wall banner patterns/color/clock, live-world isolation/candidate refresh");
    }

    private static void require(boolean condition, String failure) {
        // AssertionError is an Error rather than an Exception, so callers that catch Exception do
        // not swallow a failed check.
        if (!condition) throw new AssertionError(failure);
    }
}
