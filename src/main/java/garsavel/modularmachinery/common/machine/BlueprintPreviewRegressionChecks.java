/*
 * Exercises the blueprint and JEI preview classes with hand-built fixtures and stops at the first
 * failure: require throws AssertionError on any false condition, so nothing after a failure runs,
 * and each pass log line is written only after every assertion before it has held. run() first
 * checks ray picking against an in-memory BlockGetter. It then builds one shared scene from a
 * one-part pattern, a single-cell replacement and a two-cell multi-block replacement. That scene
 * and its shared and external positions go to the material, panel, refresh, ingredient-index and
 * interaction checks. The camera, controls, machine-info and layer checks build their own
 * fixtures, and all checks run in the fixed order written in run().
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.block.prop.ItemBusSize;
import garsavel.modularmachinery.common.modifier.ModifierReplacement;
import garsavel.modularmachinery.common.modifier.MultiBlockModifierReplacement;
import garsavel.modularmachinery.common.registry.RegistryBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Regression assertions for the blueprint and JEI structure previews.
public final class BlueprintPreviewRegressionChecks {

    /**
     * Holds only static checks; the private constructor keeps instances from being created.
     */
    private BlueprintPreviewRegressionChecks() {}

    /**
     * Runs every check in sequence and returns normally only if all of them pass; the first failed
     * condition surfaces as an AssertionError carrying the message given to require.
     */
    public static void run() {
        // Insertion order matters: keySet() yields back before front. The second pick lists front
        // first, so the two picks together show the nearest hit does not depend on candidate
        // order.
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // Minimal world view over the blocks map. Any position absent from the map reads as the
        // default state of Blocks.f_50016_, and m_7702_ gives null everywhere. m_6425_ takes its
        // fluid from the block state, so a fluid block placed in the map also reports its fluid.
        // The view reads the map live, so later put and clear calls change what the picker sees.
        BlockGetter view = new BlockGetter() {
            @Override
            public BlockEntity m_7702_(BlockPos pos) { return null; }
            @Override
            public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }
            @Override
            public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
            @Override
            public int m_141928_() { return 1 << 12; }
            @Override
            public int m_141937_() { return -(1 << 11); }
        };
        // back and front differ only along z, so a ray through the screen point both project to
        // decides purely by depth order.
        BlockPos back = BlockPos.f_121853_;
        BlockPos front = new BlockPos(0, 0, 2);
        blocks.put(back, Blocks.f_50069_.m_49966_());
        blocks.put(front, Blocks.f_50058_.m_49966_());
        // With an identity matrix the screen point equals the model x and y, so the ray at (0.5,
        // 0.5) crosses both blocks, and front (z = 2) must be returned as the nearest.
        require(front.equals(BlueprintRayPicker.pick(new Matrix4f(), 0.5d, 0.5d, view, blocks.keySet())), "nearest visible shape");
        require(front.equals(BlueprintRayPicker.pick(new Matrix4f(), 0.5d, 0.5d, view, List.of(front, back))), "iteration order changes hit");
        // rotateY(π) sends (x, z) to (−x, −z): the column now projects to screen x −0.5, and
        // front's z of 2 becomes −2. The depth order flips, so back must be returned.
        require(back.equals(BlueprintRayPicker.pick(new Matrix4f().rotateY((float) Math.PI), -0.5d, 0.5d, view, blocks.keySet())), "rotated depth order");
        // Screen x 1.1 falls outside the unit-wide column both blocks occupy, so the ray meets no
        // shape and pick must return null rather than the closest block.
        require(BlueprintRayPicker.pick(new Matrix4f(), 1.1d, 0.5d, view, blocks.keySet()) == null, "empty space selected");
        // Front becomes Blocks.f_50404_, which has a partial shape. The next two picks require
        // that its upper half is open, so y 0.75 reaches back, while its lower half still blocks,
        // so y 0.25 hits front.
        blocks.put(front, Blocks.f_50404_.m_49966_());
        require(back.equals(BlueprintRayPicker.pick(new Matrix4f(), 0.5d, 0.75d, view, blocks.keySet())), "empty upper half of slab occludes back block");
        require(front.equals(BlueprintRayPicker.pick(new Matrix4f(), 0.5d, 0.25d, view, blocks.keySet())), "lower slab shape not selected");
        // The candidate collection limits both hits and occlusion: with only back listed, front's
        // shape at y 0.25 no longer hides it.
        require(back.equals(BlueprintRayPicker.pick(new Matrix4f(), 0.5d, 0.25d, view, List.of(back))), "excluded layer still picked");
        // An empty candidate collection selects nothing, even where the view holds blocks.
        require(BlueprintRayPicker.pick(new Matrix4f(), 0.5d, 0.25d, view, List.of()) == null, "hidden component still picked");

        // A negative model offset plus GUI scale/pan: the transformed block center must be picked
        // for multiple yaw rotations.
        blocks.clear();
        // All three coordinates are off the origin and x and y are negative, so the inverse
        // transform must handle signs; after clear() the map holds only this block.
        BlockPos negative = new BlockPos(-7, -3, 2);
        blocks.put(negative, Blocks.f_50069_.m_49966_());
        for (int angle : new int[] { 0, 45, 90, 135, 180, 270 }) {
            // Mirrors a GUI render transform: panel anchor at (173, 102, 100), 17-pixel blocks
            // with y and z flipped, a fixed pitch of 0.45 rad, the tested yaw, and finally a shift
            // of (7, 3, −2). That shift moves the block's corner (−7, −3, 2) to (0, 0, 0).
            Matrix4f transform = new Matrix4f()
                    .translate(173f, 102f, 100f).scale(17f, -17f, -17f)
                    .rotateX(0.45f).rotateY((float) Math.toRadians(angle))
                    .translate(7f, 3f, -2f);
            // (−6.5, −2.5, 2.5) is the block centre, its corner plus 0.5 on each axis; the
            // projected x and y are the screen point the picker must map back to this block.
            Vector3f center = transform.transformPosition(new Vector3f(-6.5f, -2.5f, 2.5f));
            require(negative.equals(BlueprintRayPicker.pick(transform, center.x, center.y, view, blocks.keySet())),
                    "GUI scale, pan, pitch, negative offsets and yaw " + angle);
            // JEI uses local recipe coordinates, so the panel offset and scale must be removed
            // before ray picking.
            for (float outerScale : new float[] { 0.75f, 1f, 2f }) {
                // Simulates JEI drawing the recipe inside a panel offset by (341, 227, 12) and
                // scaled in x and y by outerScale. JOML's mul changes its receiver, so screen is
                // built on a copy and panel stays unchanged for relativeTransform.
                Matrix4f panel = new Matrix4f().translate(341f, 227f, 12f).scale(outerScale, outerScale, 1f);
                Matrix4f screen = new Matrix4f(panel).mul(transform);
                // relativeTransform must strip the panel part from screen, leaving a matrix under
                // which the local coordinates center.x and center.y still hit the block.
                Matrix4f relative = BlueprintRayPicker.relativeTransform(screen, panel);
                require(negative.equals(BlueprintRayPicker.pick(relative, center.x, center.y, view, blocks.keySet())),
                        "JEI local picking changed with recipe offset/scale, yaw " + angle);
                // Prove the fixture would fail if the conversion were omitted, rather than
                // accepting raw screen coordinates by construction.
                require(BlueprintRayPicker.pick(screen, center.x, center.y, view, blocks.keySet()) == null,
                        "JEI coordinate regression fixture does not distinguish raw screen coordinates");
                // absolute is where the block centre lands in full screen space. Picking there
                // with screen itself must still succeed, which also shows relativeTransform left
                // screen unchanged.
                Vector3f absolute = screen.transformPosition(new Vector3f(-6.5f, -2.5f, 2.5f));
                require(negative.equals(BlueprintRayPicker.pick(screen, absolute.x, absolute.y, view, blocks.keySet())),
                        "relative picking conversion mutated the rendered transform");
            }
        }
        // Under the identity matrix, the screen point (−6.5, −2.5) is the block's x, y centre. The
        // fluid block Blocks.f_49990_ replaces the solid one there and must still be picked.
        blocks.put(negative, Blocks.f_49990_.m_49966_());
        require(negative.equals(BlueprintRayPicker.pick(new Matrix4f(), -6.5d, -2.5d, view, blocks.keySet())), "fluid outline fallback did not select the visible water cell");
        // This is the same default state the view returns for empty positions, so the cell stays a
        // candidate with nothing to hit, and pick must return null.
        blocks.put(negative, Blocks.f_50016_.m_49966_());
        require(BlueprintRayPicker.pick(new Matrix4f(), -6.5d, -2.5d, view, blocks.keySet()) == null, "air selected");

        // Shared scene fixture: a single pattern part at (1, 0, 0). The single replacement and the
        // first cell of the multi-block replacement both target that same cell.
        MachinePattern pattern = new MachinePattern();
        pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:stone"));
        DynamicMachine machine = new DynamicMachine("blueprint_scene_regression", "Blueprint", pattern);
        // The JSON gives the replacement's block, its cell (1, 0, 0), a description and one
        // modifier with target, io, operation and multiplier fields; deserialize builds the
        // replacement from that object.
        ModifierReplacement single = ModifierReplacement.deserialize(JsonParser.parseString("""
                {"elements":"minecraft:gold_block","x":1,"y":0,"z":0,"description":"Single upgrade",
                 "modifier":{"target":"modularmachinery:duration","io":"input","operation":1,"multiplier":0.5}}
                """).getAsJsonObject());
        machine.setModifierReplacements(List.of(single));
        // shared coincides with the pattern part and the single replacement; external lies outside
        // the pattern, so only the multi-block replacement puts a cell there.
        BlockPos shared = new BlockPos(1, 0, 0);
        BlockPos external = new BlockPos(-4, 2, 1);
        // The multi-block replacement reuses the single replacement's modifiers and adds one
        // description line, which the upgrade check below looks for.
        machine.addMultiBlockModifierReplacement(new MultiBlockModifierReplacement("Multi upgrade",
                List.of(new MultiBlockModifierReplacement.Cell(shared, "minecraft:diamond_block"),
                        new MultiBlockModifierReplacement.Cell(external, "minecraft:emerald_block")),
                single.getModifiers(), List.of("A two-cell condition")));
        // Built from the same machine and pattern objects; the next assertion checks that both
        // still hold exactly one part afterwards.
        BlueprintSceneDefinition scene = new BlueprintSceneDefinition(machine, pattern, new MachineVariables(), new BlockStateResolver());

        // Preview construction must not mutate gameplay machine/template data.
        require(pattern.size() == 1 && machine.getPattern().size() == 1, "preview changed gameplay pattern");
        // The scene must add cells at BlockPos.f_121853_ and at external, even though the pattern
        // lists only (1, 0, 0).
        require(scene.cells().containsKey(BlockPos.f_121853_) && scene.cells().containsKey(external), "missing controller/external upgrade cells");
        // The shared cell keeps its base state and both replacement blocks as candidates, three
        // states in all, rather than one replacing another.
        require(scene.cells().get(shared).states().containsAll(List.of(Blocks.f_50069_.m_49966_(), Blocks.f_50074_.m_49966_(), Blocks.f_50090_.m_49966_())), "replacement candidates lost");
        // Upgrades are indexed: 0 is the single replacement and 1 is the two-cell multi-block one,
        // whose cells and descriptions must survive.
        require(scene.upgrades().size() == 2
                && scene.upgrades().get(1).cells().size() == 2
                && scene.upgrades().get(1).descriptions().contains("A two-cell condition"), "multi-cell upgrade details lost");
        // Highlights are the union over enabled indices. {0, 1} covers shared and external;
        // dropping 0 keeps shared, because index 1 also covers it; an empty set yields nothing.
        Set<Integer> enabled = new LinkedHashSet<>(List.of(0, 1));
        require(scene.highlightedPositions(enabled).equals(Set.of(shared, external)), "overlay union wrong");
        enabled.remove(0);
        require(scene.highlightedPositions(enabled).contains(shared), "overlapping overlay disappeared");
        enabled.clear();
        require(scene.highlightedPositions(enabled).isEmpty(), "disabled overlay persisted");

        // Only controller materials distinguish formed/unformed in this fixture. Texture switching
        // must not mutate the candidate sets or ordinary controller visibility.
        Map<BlockPos, BlockState> unformed = scene.sampleStates(0, false);
        Map<BlockPos, BlockState> formed = scene.sampleStates(0, true);
        // BlockController.FORMED must be false in the unformed sample and true in the formed one.
        // The stored candidates must stay unformed, so formed mode is applied per sample.
        require(!unformed.get(BlockPos.f_121853_).m_61143_(BlockController.FORMED)
                && formed.get(BlockPos.f_121853_).m_61143_(BlockController.FORMED), "controller formed texture state not simulated");
        require(scene.cells().get(BlockPos.f_121853_).states().stream()
                .noneMatch(s -> s.m_61143_(BlockController.FORMED)), "simulation mutated controller candidates");
        // visiblePositions is probed with three argument combinations. The first call must return
        // nothing for the formed sample, controller included. The second, with the fourth argument
        // false, must show external again. The third, with the second argument false and layer 2,
        // must keep only external, which sits at y = 2.
        require(BlueprintSceneDefinition.visiblePositions(formed, true, 0, true, true).isEmpty(),
                "hide-components includes ordinary controller model");
        require(BlueprintSceneDefinition.visiblePositions(unformed, true, 0, false, true).contains(external),
                "unformed did not restore hidden components");
        require(BlueprintSceneDefinition.visiblePositions(formed, false, 2, true, false).equals(List.of(external)),
                "layer filtering wrong");
        // Pins the candidate period at 40 ticks: tick 39 must match the tick-0 sample, and tick 40
        // must not.
        require(scene.sampleStates(39, false).equals(unformed), "candidate cycling too fast");
        require(!scene.sampleStates(40, false).equals(unformed), "candidate cycle stopped");
        // The resolver turns the element string into accepted states. The first state's item stack
        // must carry BlockStateTag with casing set to vent.
        BlockState vent = new BlockStateResolver().resolveAccepted("modularmachinery:blockcasing@1").get(0);
        require(BlueprintSceneDefinition.materialStack(vent).m_41737_("BlockStateTag") != null
                && BlueprintSceneDefinition.materialStack(vent).m_41737_("BlockStateTag").m_128461_("casing").equals("vent"),
                "upgrade icon lost casing variant");
        // For the item input bus, the stack's BlockStateTag must contain the size key, so bus
        // tiers stay distinct as items.
        BlockState bus = RegistryBlocks.itemInputBus.get().m_49966_();
        require(BlueprintSceneDefinition.materialStack(bus).m_41737_("BlockStateTag") != null
                && BlueprintSceneDefinition.materialStack(bus).m_41737_("BlockStateTag").m_128441_("size"),
                "material icon lost bus size");

        // The helpers reuse the scene and the shared and external positions built above. Each one
        // throws on its first failed condition, so later helpers run only if the earlier ones
        // passed.
        checkMaterials(scene, external);
        checkMaterialPanel(scene, shared, external);
        checkMaterialRefreshLifecycle(scene, shared, external);
        checkIngredientIndex(scene);
        checkPreviewControls();
        checkPreviewInteraction(scene, shared, external);
        checkPreviewCamera();
        checkMachineInfo();
        checkLayerNavigation();
        Modularmachinery.LOG.info("[MMCE][regression] PASS: blueprint shape ray picking/occlusion/rotations/slabs/negative offsets, optional scene isolation, controller formed texture, hidden components/layers, upgrade entries/overlapping overlays, 40-tick cycling");
    }

    /**
     * Checks BlueprintMaterials.summarize with a synthetic state map, then material stacks for bus
     * tiers and fluids, then summaries of the shared scene's samples.
     */
    private static void checkMaterials(BlueprintSceneDefinition scene, BlockPos external) {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        // 72 cells of one block exceed a 64-item stack, so the summary must hold the full count in
        // a single entry.
        for (int i = 1; i <= 72; i++) states.put(new BlockPos(i, 0, 0), Blocks.f_50069_.m_49966_());
        states.put(new BlockPos(1, 1, 0), Blocks.f_50074_.m_49966_());
        states.put(new BlockPos(2, 1, 0), Blocks.f_50074_.m_49966_());
        states.put(new BlockPos(3, 1, 0), Blocks.f_50058_.m_49966_());
        states.put(BlockPos.f_121853_, RegistryBlocks.blockController.get().m_49966_());
        // Every stone cell returns the same pick stack; aggregation must not modify it.
        ItemStack shared = new ItemStack(Items.f_41905_, 32);
        // The pick function returns the same shared stack for every Blocks.f_50069_ cell and a
        // fresh materialStack for every other cell.
        List<ItemStack> summary = BlueprintMaterials.summarize(states,
                (pos, state) -> state.m_60713_(Blocks.f_50069_) ? shared : BlueprintSceneDefinition.materialStack(state));
        // Expected order: the controller item first, then descending counts, with 72 for the
        // Items.f_41905_ entry, 2 for Items.f_41912_ and 1 for the last entry, four entries in
        // all.
        require(summary.size() == 4 && summary.get(0).m_150930_(RegistryBlocks.blockController.get().m_5456_()),
                "controller not first");
        require(summary.get(1).m_150930_(Items.f_41905_) && summary.get(1).m_41613_() == 72,
                "large material count truncated or pick count multiplied");
        require(summary.get(2).m_150930_(Items.f_41912_) && summary.get(2).m_41613_() == 2,
                "descending material counts wrong");
        require(shared.m_41613_() == 32, "aggregation modified pick stack");

        // Distinct tier block states may share an item, so NBT must separate material requirements.
        BlockState bus = RegistryBlocks.itemInputBus.get().m_49966_();
        // Both entries use the same bus block with different ItemBusSize values. Map.of has no
        // fixed iteration order, so only the entry count and the mismatch between the two stacks
        // are checked.
        Map<BlockPos, BlockState> tiers = Map.of(BlockPos.f_121853_, bus.m_61124_(ItemBusSize.createProperty(), ItemBusSize.TINY),
                new BlockPos(1, 0, 0), bus.m_61124_(ItemBusSize.createProperty(), ItemBusSize.NORMAL));
        List<ItemStack> tierSummary = BlueprintMaterials.summarize(tiers,
                (pos, state) -> BlueprintSceneDefinition.materialStack(state));
        require(tierSummary.size() == 2 && !ItemStack.m_150942_(tierSummary.get(0), tierSummary.get(1)), "different bus tiers merged");

        // Fluid blocks map to the bucket items Items.f_42447_ and Items.f_42448_. Blocks.f_50398_
        // with BlockStateProperties.f_61362_ set to true must still give its own item,
        // Items.f_41914_.
        require(BlueprintSceneDefinition.materialStack(Blocks.f_49990_.m_49966_()).m_150930_(Items.f_42447_), "water bucket missing");
        require(BlueprintSceneDefinition.materialStack(Blocks.f_49991_.m_49966_()).m_150930_(Items.f_42448_), "lava bucket missing");
        require(BlueprintSceneDefinition.materialStack(Blocks.f_50398_.m_49966_()
                .m_61124_(BlockStateProperties.f_61362_, true)).m_150930_(Items.f_41914_), "waterlogged block mistaken for bucket");

        // Material summaries follow the sampled visual state rather than separate candidate totals.
        for (long tick : new long[] { 0, 39, 40, 80 }) {
            Map<BlockPos, BlockState> sampled = scene.sampleStates(tick, false);
            List<ItemStack> materials = BlueprintMaterials.summarize(sampled,
                    (pos, state) -> BlueprintSceneDefinition.materialStack(state));
            // One material per sampled cell: the counts must add up to the number of cells, not
            // the number of candidates.
            require(materials.stream().mapToInt(ItemStack::m_41613_).sum() == sampled.size(), "counted every candidate instead of one per cell");
            // External upgrade cells are part of the material list even where a filtered layer
            // does not draw them.
            require(materials.stream().anyMatch(stack -> stack.m_150930_(Items.f_42110_)),
                    "external upgrade material omitted");
            // Passes when Items.f_41912_ is absent or the shared cell's sampled state is not
            // Blocks.f_50069_, so that item may only come from the candidate actually shown.
            require(materials.stream().noneMatch(stack -> stack.m_150930_(Items.f_41912_))
                    || !sampled.get(new BlockPos(1, 0, 0)).m_60713_(Blocks.f_50069_),
                    "inactive replacement added to materials");
            // Filtering at external's y leaves exactly one visible cell. The next condition, a
            // total above 1, therefore proves the summary ignores layer filtering.
            require(BlueprintSceneDefinition.visiblePositions(sampled, false, external.m_123342_(), false, false).size() == 1,
                    "test's filtered layer changed");
            require(materials.stream().mapToInt(ItemStack::m_41613_).sum() > 1,
                    "material list incorrectly restricted to visible layer");
        }
        // The first summary entry (the controller) follows the sampled candidate.
        require(!ItemStack.m_150942_(BlueprintMaterials.summarize(scene.sampleStates(0, false),
                        (pos, state) -> BlueprintSceneDefinition.materialStack(state)).get(0),
                BlueprintMaterials.summarize(scene.sampleStates(40, false),
                        (pos, state) -> BlueprintSceneDefinition.materialStack(state)).get(0)),
                "material summary did not cycle controller candidate");
        Modularmachinery.LOG.info("[MMCE][regression] PASS: blueprint material counts >64, controller/count ordering, immutable picks, tier NBT separation, fluid buckets/waterlogged blocks, sampled alternatives/40-tick refresh, full-scene external upgrades/layers");
    }

    /**
     * Checks ingredientStacks and bounds for the shared scene, then for a pattern with many block
     * kinds, then for an empty pattern.
     */
    private static void checkIngredientIndex(BlueprintSceneDefinition upgrades) {
        // The JEI index lists every distinct material of every form of the complete structure,
        // including inactive alternatives.
        List<ItemStack> upgradeItems = upgrades.ingredientStacks();
        // Four distinct items: the pattern part's, the single replacement's and the two
        // multi-block cells'. The next check makes sure the controller item is not among them.
        require(upgradeItems.size() == 4
                        && upgradeItems.stream().anyMatch(s -> s.m_150930_(Items.f_41905_))
                        && upgradeItems.stream().anyMatch(s -> s.m_150930_(Items.f_41912_))
                        && upgradeItems.stream().anyMatch(s -> s.m_150930_(Items.f_41959_))
                        && upgradeItems.stream().anyMatch(s -> s.m_150930_(Items.f_42110_)),
                "JEI index lost inactive alternatives or external multi-block upgrade materials");
        // Neither controller block item may appear, even though the controller cell is part of the
        // scene.
        require(upgradeItems.stream().noneMatch(s -> s.m_150930_(RegistryBlocks.blockController.get().m_5456_())
                        || s.m_150930_(RegistryBlocks.blockFactoryController.get().m_5456_())),
                "origin controller indexed as input");
        // Bounds read min x, y, z then max x, y, z. Here x spans −4 (external) to 1 (shared), y
        // spans 0 to 2 and z spans 0 to 1. layerCount is 2 − 0 + 1 = 3, and clampLayer pins 99 to
        // 2 and −99 to 0.
        require(upgrades.bounds().equals(new BlueprintSceneDefinition.Bounds(-4, 0, 0, 1, 2, 1))
                        && upgrades.bounds().layerCount() == 3
                        && upgrades.bounds().clampLayer(99) == 2
                        && upgrades.bounds().clampLayer(-99) == 0,
                "exterior upgrades missing from JEI bounds/layers");

        // A deliberately complex, negative-origin structure covers facing, container placement
        // state, fluid levels, slabs and every configured bus size in one scene.
        MachinePattern pattern = new MachinePattern();
        // Every part sits on layer y = −3 at z = −2, with x from 4 to 12, which gives the off-axis
        // bounds checked further down.
        pattern.addPart(new MachinePattern.Part(4, -3, -2, "minecraft:oak_stairs"));
        pattern.addPart(new MachinePattern.Part(5, -3, -2, "minecraft:oak_stairs"));
        pattern.addPart(new MachinePattern.Part(6, -3, -2, "minecraft:water"));
        pattern.addPart(new MachinePattern.Part(7, -3, -2, "minecraft:lava"));
        pattern.addPart(new MachinePattern.Part(8, -3, -2, "modularmachinery:blockcasing@1"));
        // The bus element is the block's registry name as a string; the tier check below requires
        // all seven size states to come out of it.
        pattern.addPart(new MachinePattern.Part(9, -3, -2,
                BuiltInRegistries.f_256975_.m_7981_((Block) RegistryBlocks.itemInputBus.get()).toString()));
        // The air part must contribute no ingredient.
        pattern.addPart(new MachinePattern.Part(10, -3, -2, "minecraft:air"));
        pattern.addPart(new MachinePattern.Part(11, -3, -2, "minecraft:chest"));
        pattern.addPart(new MachinePattern.Part(12, -3, -2, "minecraft:oak_slab"));
        DynamicMachine machine = new DynamicMachine("jei_scene_index_regression", "JEI scene", pattern);
        BlueprintSceneDefinition definition = new BlueprintSceneDefinition(
                machine, pattern, new MachineVariables(), new BlockStateResolver());

        // Expected 13 stacks: one for the two stair parts together, one each for water, lava,
        // casing, chest and slab, plus seven bus sizes, so 6 + 7 = 13. Each stack has count 1 and
        // none is empty.
        List<ItemStack> inputs = definition.ingredientStacks();
        require(inputs.size() == 13 && inputs.stream().allMatch(s -> !s.m_41619_() && s.m_41613_() == 1),
                "JEI alternatives include air, repeated orientations/positions or wrong stack counts");
        // States that differ in facing or fluid level must collapse: Items.f_42008_,
        // Items.f_42447_ and Items.f_42448_ each appear exactly once.
        require(inputs.stream().filter(s -> s.m_150930_(Items.f_42008_)).count() == 1
                        && inputs.stream().filter(s -> s.m_150930_(Items.f_42447_)).count() == 1
                        && inputs.stream().filter(s -> s.m_150930_(Items.f_42448_)).count() == 1,
                "JEI stair orientation or fluid level alternatives did not deduplicate");
        // Items.f_42009_ and Items.f_41914_ must each appear once, with m_41783_ returning null,
        // so placement-only state of those parts does not become an item variant.
        require(inputs.stream().filter(s -> s.m_150930_(Items.f_42009_)).count() == 1
                        && inputs.stream().filter(s -> s.m_150930_(Items.f_41914_)).count() == 1
                        && inputs.stream().filter(s -> s.m_150930_(Items.f_42009_) || s.m_150930_(Items.f_41914_))
                                .allMatch(s -> s.m_41783_() == null),
                "vanilla placement type mistaken for an item variant");
        require(inputs.stream().filter(s -> s.m_150930_(RegistryBlocks.blockCasing.get().m_5456_()))
                        .anyMatch(s -> s.m_41737_("BlockStateTag") != null
                                && s.m_41737_("BlockStateTag").m_128461_("casing").equals("vent")),
                "JEI casing variant lost");
        // Each bus stack's BlockStateTag must hold exactly one key, size. Its values are gathered
        // to compare against the seven expected lowercase names.
        Set<String> tiers = new HashSet<>();
        for (ItemStack stack : inputs) {
            if (stack.m_150930_(RegistryBlocks.itemInputBus.get().m_5456_())) {
                CompoundTag properties = stack.m_41737_("BlockStateTag");
                require(properties != null && properties.m_128431_().equals(Set.of("size")),
                        "JEI bus input retained facing or other placement properties");
                tiers.add(properties.m_128461_("size"));
            }
        }
        require(tiers.equals(Set.of("tiny", "small", "normal", "reinforced", "big", "huge", "ludicrous")),
                "JEI bus tiers collapsed or enum names were serialized in uppercase");

        // Exposed stacks are copies; mutating them must not change scene data.
        inputs.get(0).m_41764_(32);
        inputs.get(0).m_41784_().m_128359_("test", "mutated");
        require(definition.ingredientStacks().stream().allMatch(s -> s.m_41613_() == 1
                        && (s.m_41783_() == null || !s.m_41783_().m_128441_("test"))),
                "JEI ingredient mutation changed shared scene data");

        // Off-axis machines keep the absolute origin in their bounds; empty machines still expose
        // one layer.
        require(definition.bounds().equals(new BlueprintSceneDefinition.Bounds(0, -3, -2, 12, 0, 0))
                        && definition.bounds().layerCount() == 4
                        && definition.bounds().clampLayer(-99) == -3,
                "origin omitted from off-axis pattern bounds or negative layer lost");
        // With no parts, the bounds still cover one layer, clampLayer(1) gives 0, and there are no
        // ingredients.
        MachinePattern empty = new MachinePattern();
        BlueprintSceneDefinition emptyDefinition = new BlueprintSceneDefinition(
                new DynamicMachine("empty_preview_regression", "Empty", empty),
                empty, new MachineVariables(), new BlockStateResolver());
        require(emptyDefinition.bounds().layerCount() == 1
                        && emptyDefinition.bounds().clampLayer(1) == 0
                        && emptyDefinition.ingredientStacks().isEmpty(),
                "controller-only scene has invalid bounds/ingredients");
        Modularmachinery.LOG.info("[MMCE][regression] PASS: JEI shared-scene ingredient index: all replacement/multi-block alternatives, bucket/orientation/chest/slab deduplication, seven lowercase bus tiers, casing variants, controller/air exclusion, immutable index picks, exterior/origin/negative/empty bounds and layer limits");
    }

    /**
     * Checks BlueprintPreviewState on a machine with one dynamic pattern, then a shared size over
     * two dynamic patterns, a zero-minimum pattern and a plain machine.
     */
    private static void checkPreviewControls() {
        MachineVariables variables = new MachineVariables();
        BlockStateResolver resolver = new BlockStateResolver();
        MachinePattern base = new MachinePattern();
        // Two static template cells overlap the dynamic segment and cap positions; the preview
        // shows the dynamic parts there without changing the template.
        base.addPart(new MachinePattern.Part(1, -1, 0, "minecraft:stone"));
        base.addPart(new MachinePattern.Part(1, -2, 0, "minecraft:gold_block"));
        base.addPart(new MachinePattern.Part(4, 0, 0, "minecraft:iron_block"));
        DynamicMachine machine = new DynamicMachine("jei_preview_controls_regression", "Controls", base);
        // The checks require this layout: section i sits at (1, −1, 0) + i·(0, −1, 0) for each i
        // below the size, and the cap sits one step further. Size 1 puts the section at (1, −1, 0)
        // and the cap at (1, −2, 0), over both static cells. Size 3 gives sections down to (1, −3,
        // 0) and the cap at (1, −4, 0).
        DynamicPattern dynamic = new DynamicPattern("column");
        dynamic.setMinSize(1);
        dynamic.setMaxSize(3);
        dynamic.setStructureSizeOffsetStart(new BlockPos(1, -1, 0));
        dynamic.setStructureSizeOffset(new BlockPos(0, -1, 0));
        dynamic.getPattern().addPart(new MachinePattern.Part(0, 0, 0, "minecraft:emerald_block"));
        MachinePattern cap = new MachinePattern();
        cap.addPart(new MachinePattern.Part(0, 0, 0, "minecraft:diamond_block"));
        dynamic.setPatternEnd(cap);
        machine.addDynamicPattern(dynamic);

        // Defaults: the size starts at the minimum of 1, the layer at −2 (the lowest y of that
        // layout), cycling on and unformed.
        BlueprintPreviewState state = new BlueprintPreviewState(machine, variables, resolver);
        require(state.dynamicSize() == 1 && state.layer() == -2 && state.cycling() && !state.formed(), "JEI preview defaults");
        // updateClock records 39 as the drawn tick. The snapshot requested at 40 must still report
        // 39, the phase actually on screen, and keep size 1.
        state.updateClock(39);
        Map<BlockPos, BlockState> frozen = state.definition().sampleStates(state.cycleTick(), state.formed());
        BlueprintPreviewState.ProjectionSnapshot projected = state.projectionSnapshot(40);
        require(projected.sampleTick() == 39 && projected.dynamicSize() == 1,
                "projection click resampled the next candidate phase or lost dynamic size");
        require(frozen.get(new BlockPos(1, -1, 0)).m_60713_(Blocks.f_50268_)
                && frozen.get(new BlockPos(1, -2, 0)).m_60713_(Blocks.f_50090_),
                "minimum segment/cap layout");

        // Pausing at 40 must keep 39 as the cycle tick, so the paused frame is the last one shown.
        state.toggleCycle(40);
        // The in-world projection captures a scene snapshot. Advancing the real clock after
        // the click must never resample or reinterpret that overlay.
        state.updateClock(240);
        require(state.projectionSnapshot(240).sampleTick() == 39,
                "paused projection captured the live world clock");
        require(!state.cycling() && state.cycleTick() == 39
                && frozen.equals(state.definition().sampleStates(state.cycleTick(), state.formed())),
                "pause at cycle boundary changed the last displayed candidate");
        // Formed mode applies to the paused sample too: the controller state must carry FORMED.
        state.toggleFormed();
        require(state.definition().sampleStates(state.cycleTick(), state.formed())
                .get(BlockPos.f_121853_).m_61143_(BlockController.FORMED), "JEI formed mode did not reach controller state");

        // changeSize takes a delta. Adding Integer.MAX_VALUE to 1 would overflow an int, yet the
        // result must clamp to the maximum of 3 and report a change.
        require(state.changeSize(Integer.MAX_VALUE) && state.dynamicSize() == 3, "size overflow/upper clamp");
        Map<BlockPos, BlockState> large = state.definition().sampleStates(state.cycleTick(), state.formed());
        require(large.get(new BlockPos(1, -3, 0)).m_60713_(Blocks.f_50268_)
                && large.get(new BlockPos(1, -4, 0)).m_60713_(Blocks.f_50090_)
                && large.get(new BlockPos(4, 0, 0)).m_60713_(Blocks.f_50075_),
                "expanded segment/cap/static wall layout");
        require(state.formed() && !state.cycling() && state.cycleTick() == 39, "resize lost formed or frozen mode");
        // Rebuilding from the snapshot's size of 1 must put the cap at y −2 and nothing lower,
        // even though the live state is now at size 3.
        MachinePattern projectedPattern = BlueprintPreviewState.buildPattern(machine, projected.dynamicSize());
        require(projected.sampleTick() == 39
                        && projectedPattern.getParts().stream()
                                .anyMatch(p -> p.y() == -2 && p.elements().equals("minecraft:diamond_block"))
                        && projectedPattern.getParts().stream().noneMatch(p -> p.y() < -2),
                "resizing the source panel changed a captured projection's section/cap layout");

        // At the maximum, a further +1 returns false and keeps the same definition object, so a
        // no-op causes no rebuild.
        BlueprintSceneDefinition unchanged = state.definition();
        require(!state.changeSize(1) && unchanged == state.definition(), "upper-bound click rebuilt the scene");

        // Layer −4 is only valid at size 3. Shrinking to 2 moves the cap to (1, −3, 0) and must
        // clamp the layer up to −3; dropping to size 1 clamps it to −2.
        state.setLayer(-4);
        require(state.changeSize(-1) && state.dynamicSize() == 2 && state.layer() == -3
                && state.definition().sampleStates(39, true).get(new BlockPos(1, -3, 0)).m_60713_(Blocks.f_50090_),
                "shrink left an old cap or invalid layer");
        require(state.changeSize(Integer.MIN_VALUE) && state.dynamicSize() == 1 && state.layer() == -2,
                "size underflow/lower clamp or negative-layer clamp");
        // At the minimum, −1 is refused. The template objects keep their own parts: base still has
        // three, including the gold block at y −2 that the cap covered, and the dynamic pattern
        // still has one.
        require(!state.changeSize(-1) && base.size() == 3
                        && base.getParts().stream().anyMatch(p -> p.y() == -2 && p.elements().equals("minecraft:gold_block"))
                        && dynamic.getPattern().size() == 1,
                "preview resize mutated gameplay templates");
        // Resuming at 240 and drawing at 280 makes 280 the live cycle tick. The old snapshot stays
        // at 39, while a new one reads 280.
        state.toggleCycle(240);
        state.updateClock(280);
        require(state.cycling() && state.cycleTick() == 280 && state.formed(), "resume did not advance world clock or lost formed mode");
        require(projected.sampleTick() == 39
                        && state.projectionSnapshot(280).sampleTick() == 280,
                "resuming the source changed an old projection or failed to refresh a new projection");

        state.toggleFormed();
        require(!state.definition().sampleStates(state.cycleTick(), state.formed())
                .get(BlockPos.f_121853_).m_61143_(BlockController.FORMED), "JEI unformed mode did not restore controller state");

        // Multiple dynamic blocks use one shared size. It follows the maximum minimum and is clamped
        // independently by each expander's own range, without changing machine data.
        DynamicMachine multiple = new DynamicMachine("jei_multi_size_regression", "Multiple sizes", base);
        multiple.addDynamicPattern(dynamic);
        DynamicPattern fixed = new DynamicPattern("fixed");
        fixed.setMinSize(2);
        fixed.setMaxSize(2);
        fixed.setStructureSizeOffsetStart(new BlockPos(8, 0, 0));
        fixed.setStructureSizeOffset(new BlockPos(1, 0, 0));
        fixed.getPattern().addPart(new MachinePattern.Part(0, 0, 0, "minecraft:glass"));
        multiple.addDynamicPattern(fixed);
        BlueprintPreviewState multi = new BlueprintPreviewState(multiple, variables, resolver);
        require(multi.dynamicSize() == 2 && multi.definition().cells().containsKey(new BlockPos(1, -3, 0)),
                "source panel's shared maximum-of-minimums size not applied");
        multi.changeSize(1);
        Map<BlockPos, BlockState> multiStates = multi.definition().sampleStates(0, false);
        require(multi.dynamicSize() == 3
                        && multiStates.containsKey(new BlockPos(1, -4, 0))
                        && multiStates.get(new BlockPos(9, 0, 0)).m_60713_(Blocks.f_50058_)
                        && !multiStates.containsKey(new BlockPos(10, 0, 0)),
                "per-segment maximum clamp ignored");

        // A dynamic pattern with a zero minimum starts without its repeating section. It can still
        // grow by one section.
        DynamicMachine zeroMachine = new DynamicMachine("jei_zero_size_regression", "Zero-size", new MachinePattern());
        // Starts at size 0 with no water section at (1, 0, 0). After +1 the section sits there,
        // with the lava cap one step on at (2, 0, 0).
        DynamicPattern zero = new DynamicPattern("optional");
        zero.setMinSize(0);
        zero.setMaxSize(2);
        zero.setStructureSizeOffsetStart(new BlockPos(1, 0, 0));
        zero.setStructureSizeOffset(new BlockPos(1, 0, 0));
        zero.getPattern().addPart(new MachinePattern.Part(0, 0, 0, "minecraft:water"));
        MachinePattern zeroCap = new MachinePattern();
        zeroCap.addPart(new MachinePattern.Part(0, 0, 0, "minecraft:lava"));
        zero.setPatternEnd(zeroCap);
        zeroMachine.addDynamicPattern(zero);
        BlueprintPreviewState zeroState = new BlueprintPreviewState(zeroMachine, variables, resolver);
        require(zeroState.dynamicSize() == 0 && zeroState.definition().ingredientStacks().stream()
                        .noneMatch(s -> s.m_150930_(Items.f_42447_)),
                "zero-length preview contains a repeating section");
        // JEI must expose stable alternatives even when the selected size hides one branch. In
        // particular a zero-minimum dynamic template and cap are valid materials but absent at size 0.
        List<ItemStack> stableIndex = BlueprintSceneDefinition.ingredientStacks(zeroMachine, variables, resolver);
        require(stableIndex.size() == 2
                        && stableIndex.stream().anyMatch(s -> s.m_150930_(Items.f_42447_))
                        && stableIndex.stream().anyMatch(s -> s.m_150930_(Items.f_42448_)),
                "JEI index omitted zero-minimum template or cap");
        zeroState.changeSize(1);
        require(zeroState.definition().sampleStates(0, false).get(new BlockPos(1, 0, 0)).m_60713_(Blocks.f_49990_)
                && zeroState.definition().sampleStates(0, false).get(new BlockPos(2, 0, 0)).m_60713_(Blocks.f_49991_),
                "zero-to-one segment expansion/cap layout");

        // The index remains complete across controls. Resize/cycling changes preview states but not
        // which alternatives are knowable.
        List<ItemStack> allIndex = BlueprintSceneDefinition.ingredientStacks(machine, variables, resolver);
        require(allIndex.stream().anyMatch(s -> s.m_150930_(Items.f_41905_))
                        && allIndex.stream().anyMatch(s -> s.m_150930_(Items.f_41912_))
                        && allIndex.stream().anyMatch(s -> s.m_150930_(Items.f_42110_))
                        && allIndex.stream().anyMatch(s -> s.m_150930_(Items.f_41959_)),
                "stable index depends on currently displayed overlaps/size");

        // A machine with no parts and no dynamic pattern has size 0, refuses resizing and stays on
        // layer 0; buildPattern with a null machine returns null.
        DynamicMachine plain = new DynamicMachine("jei_plain_size_regression", "Plain", new MachinePattern());
        BlueprintPreviewState plainState = new BlueprintPreviewState(plain, variables, resolver);
        require(plainState.dynamicSize() == 0 && !plainState.changeSize(1)
                        && plainState.layer() == 0 && BlueprintPreviewState.buildPattern(null, 0) == null,
                "non-dynamic/empty preview bounds");
        // Pausing before any updateClock must keep the tick passed to toggleCycle, 79. The clock
        // update to 80, the formed toggle and the resize rebuild must not overwrite it.
        BlueprintPreviewState beforeFirstFrame = new BlueprintPreviewState(machine, variables, resolver);
        beforeFirstFrame.toggleCycle(79);
        beforeFirstFrame.updateClock(80);
        beforeFirstFrame.toggleFormed();
        beforeFirstFrame.changeSize(1);
        require(beforeFirstFrame.cycleTick() == 79 && !beforeFirstFrame.cycling() && beforeFirstFrame.formed()
                        && beforeFirstFrame.dynamicSize() == 2,
                "pause before first draw lost its real clock/formed mode on rebuild");
        // Separate preview states do not share controls.
        require(state.cycling() && !state.formed() && state.dynamicSize() == 1, "separate blueprint/JEI controls shared pause/formed/dynamic state");
        // A snapshot taken before the world phase is first drawn falls back to the current phase,
        // not to an uninitialized sentinel that accidentally starts at zero.
        BlueprintPreviewState undisplayed = new BlueprintPreviewState(plain, variables, resolver);
        // The first snapshot, taken before any draw, uses the tick passed to it. After
        // updateClock(80), a later request at 120 reports the drawn 80.
        require(undisplayed.projectionSnapshot(79).sampleTick() == 79,
                "projection before first draw used an uninitialized clock");
        undisplayed.updateClock(80);
        require(undisplayed.projectionSnapshot(120).sampleTick() == 80
                        && projected.sampleTick() == 39,
                "new projection retained another panel's candidate tick or advanced beyond its last draw");
        // Tick zero is a real captured tick, not an unset marker.
        BlueprintPreviewState atZero = new BlueprintPreviewState(plain, variables, resolver);
        // With no updateClock at all, the request at 40 must return the 0 from the first request,
        // not its own argument.
        require(atZero.projectionSnapshot(0).sampleTick() == 0
                        && atZero.projectionSnapshot(40).sampleTick() == 0,
                "tick zero treated as an unset or live-cycling snapshot");
        Modularmachinery.LOG.info("[MMCE][regression] PASS: world projection snapshots: last displayed phase at boundary, paused/unrendered/tick-zero capture, independent panels, immutable size/cap and tick after resize/resume");
        Modularmachinery.LOG.info("[MMCE][regression] PASS: blueprint/JEI preview controls: formed/unformed, pause before first frame/at cycle boundary/resume, resize while frozen/formed, segment/cap replacement, negative-layer clamp, size overflow/bounds, source template isolation, shared/per-segment sizes, zero-minimum/stable ingredient index");
    }

    /**
     * Checks BlueprintPreviewInteraction's click-versus-drag rules, button ownership, gesture
     * cancelling, selection and upgrade highlights.
     */
    private static void checkPreviewInteraction(BlueprintSceneDefinition scene, BlockPos shared, BlockPos external) {
        BlueprintPreviewInteraction interaction = new BlueprintPreviewInteraction();
        // A release without a press must not select.
        require(!interaction.release(20d, 30d), "release without press selects a cell");
        // A press-to-release move of (3, 4) still counts as a click, while the later release 6
        // units away on x, with no drag event, does not; the tolerance lies between those two
        // moves.
        interaction.press(20d, 30d);
        interaction.drag(23d, 34d);
        require(interaction.release(23d, 34d) && !interaction.pressed(), "small click jitter rejected");
        // The drag reaches 10 units out before coming back, so the gesture stays a drag even
        // though release happens at the press point.
        interaction.press(20d, 30d);
        interaction.drag(30d, 30d);
        interaction.drag(20d, 30d);
        // A drag that returns to its press point is still a drag, not a click.
        require(!interaction.release(20d, 30d), "drag returning to its origin was mistaken for a click");
        interaction.press(20d, 30d);
        require(!interaction.release(26d, 30d), "release displacement ignored without a drag event");
        interaction.press(20d, 30d);
        interaction.cancel();
        require(!interaction.pressed() && !interaction.release(20d, 30d), "canceled/outside-panel gesture selected a block");

        // The first pressed button owns the gesture; the other button cannot end or replace it.
        interaction.press(20d, 30d, 1);
        require(interaction.pressedButton() == 1 && !interaction.release(20d, 30d, 0) && interaction.pressed(),
                "left release terminated a right-button pan");
        interaction.press(20d, 30d, 0);
        require(interaction.pressedButton() == 1, "second mouse button replaced the active gesture");
        // Releasing the owning button within the jitter tolerance counts as a click and resets
        // pressedButton to −1, the value for no gesture.
        require(interaction.release(23d, 34d, 1) && interaction.pressedButton() == -1, "right click jitter rejected");
        interaction.press(20d, 30d, 1);
        interaction.drag(40d, 30d);
        interaction.drag(20d, 30d);
        require(!interaction.release(20d, 30d, 1), "right drag returning to its origin selected a block");
        // Cancel must leave no active gesture.
        interaction.press(20d, 30d, 1);
        interaction.cancel();
        require(interaction.pressedButton() == -1 && !interaction.release(20d, 30d, 1),
                "canceled right pan remained active");
        // Only buttons 0 and 1 start gestures.
        interaction.press(20d, 30d, 2);
        // Other buttons do not start a gesture.
        require(!interaction.pressed(), "unsupported mouse button started a camera gesture");

        // Leaving the viewport or losing the physical button press cancels the held gesture.
        for (int button : new int[] { 0, 1 }) {
            for (boolean inside : new boolean[] { false, true }) {
                for (boolean held : new boolean[] { false, true }) {
                    interaction.press(20d, 30d, button);
                    interaction.validateGesture(inside, held);
                    require(interaction.pressed() == (inside && held), "viewport/physical release guard failed for button " + button);
                    interaction.validateGesture(true, true);
                    // Every canceled combination must also have destroyed the origin. Re-entering
                    // at the same point must not select or toggle anything.
                    require(interaction.release(20d, 30d, button) == (inside && held),
                            "canceled gesture selected after re-entry");
                }
            }
        }
        // select must copy the position: moving the mutable to (90, 90, 90) afterwards must leave
        // the selection at external.
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(external.m_123341_(), external.m_123342_(), external.m_123343_());
        interaction.select(mutable, scene);
        mutable.m_122178_(90, 90, 90);
        // The mutable ray result is only a temporary container. Selection cannot alias it.
        require(external.equals(interaction.selected()), "selection retained a mutable ray position");
        interaction.retain(scene);
        // Retaining a scene that still contains the cell keeps the selection.
        require(external.equals(interaction.selected()), "unchanged scene discarded its selection");
        // Enables upgrades 0 and 1. A gesture cancelled by validateGesture(false, false) must then
        // leave the selection and both upgrades intact.
        interaction.toggleUpgrade(0, scene);
        interaction.toggleUpgrade(1, scene);
        interaction.press(20d, 30d, 1);
        interaction.validateGesture(false, false);
        require(external.equals(interaction.selected()) && interaction.upgradeEnabled(0) && interaction.upgradeEnabled(1),
                "canceling a lost gesture discarded persistent selection/upgrades");

        // Overlapping upgrades remain independent until explicitly disabled.
        require(interaction.highlightedPositions(scene, List.of(shared, external)).equals(Set.of(shared, external)),
                "single/multi-block upgrade overlay union wrong");
        // Disabling upgrade 0 keeps shared lit, because upgrade 1 also covers it.
        interaction.toggleUpgrade(0, scene);
        require(interaction.upgradeEnabled(1)
                && interaction.highlightedPositions(scene, List.of(shared, external)).contains(shared),
                "disabling one upgrade removed another's overlapping position");
        // Filtering the visible positions changes which cells are highlighted without forgetting
        // the enabled upgrades.
        require(interaction.highlightedPositions(scene, List.of(external)).equals(Set.of(external))
                        && interaction.highlightedPositions(scene, List.of()).isEmpty()
                        && interaction.upgradeEnabled(1),
                "filtered/hidden layers leaked overlays or cleared enabled upgrades");
        // Indices −1 and 99 have no upgrade; toggling them must change nothing, and both must
        // report disabled.
        interaction.toggleUpgrade(-1, scene);
        interaction.toggleUpgrade(99, scene);
        require(!interaction.upgradeEnabled(-1) && !interaction.upgradeEnabled(99) && interaction.upgradeEnabled(1),
                "invalid upgrade index corrupted highlight state");
        // Independent JEI entries must not share selection or highlights.
        BlueprintPreviewInteraction otherPanel = new BlueprintPreviewInteraction();
        require(otherPanel.selected() == null && !otherPanel.upgradeEnabled(1), "JEI entries shared selection/highlight state");
        // Empty-space and stale cells both deselect rather than leaving the previous material visible.
        interaction.select(null, scene);
        require(interaction.selected() == null, "empty-space click did not deselect");
        interaction.select(new BlockPos(90, 90, 90), scene);
        require(interaction.selected() == null, "nonexistent cell selected");

        // Rebuilding a smaller preview deletes both the removed selected cell and its now-invalid
        // index-based upgrade highlight in the same retain operation.
        interaction.select(external, scene);
        MachinePattern smallerPattern = new MachinePattern();
        smallerPattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:stone"));
        DynamicMachine smaller = new DynamicMachine("selection_resize_regression", "Small", smallerPattern);
        BlueprintSceneDefinition smallerScene = new BlueprintSceneDefinition(smaller, smallerPattern,
                new MachineVariables(), new BlockStateResolver());
        interaction.retain(smallerScene);
        require(interaction.selected() == null && !interaction.upgradeEnabled(1),
                "removed cells/upgrades survived scene rebuild");
        interaction.select(shared, smallerScene);
        interaction.retain(smallerScene);
        require(shared.equals(interaction.selected()), "surviving selection cleared by scene rebuild");

        Modularmachinery.LOG.info("[MMCE][regression] PASS: blueprint/JEI preview interaction: local/screen ray transforms at multiple offsets/scales/rotations, fluid picking, click jitter/drag-return/release/cancel, stable/immutable/deselected/removed selection, multi-upgrade overlap and visible-layer filtering, invalid-index cleanup, independent entries and both-button viewport/physical-release guards");
    }

    /**
     * Checks BlueprintMaterialState: snapshots taken on select, alternative paging, summary
     * paging, and how retain and refreshSelection treat the selection.
     */
    private static void checkMaterialPanel(BlueprintSceneDefinition scene, BlockPos shared, BlockPos external) {
        BlueprintMaterialState panel = new BlueprintMaterialState();
        require(panel.primary().m_41619_() && panel.material(0).m_41619_() && panel.alternative(0).m_41619_(),
                "new panel has stale materials");

        ItemStack clicked = new ItemStack(Items.f_41905_, 32);
        ItemStack variant = new ItemStack(Items.f_41905_);
        variant.m_41784_().m_128405_("variant", 2);
        // The candidates are the clicked item, a same-item variant tagged variant = 2, three other
        // items, one item twice, and ItemStack.f_41583_. Without the clicked stack, the duplicate
        // and ItemStack.f_41583_, five alternatives remain. With the three-slot window implied by
        // alternative(2) and alternative(3) below, the maximum scroll is 5 − 3 = 2.
        List<ItemStack> candidates = new ArrayList<>(List.of(clicked, variant,
                new ItemStack(Items.f_41912_), new ItemStack(Items.f_41959_), new ItemStack(Items.f_42110_),
                new ItemStack(Items.f_41904_), new ItemStack(Items.f_41904_), ItemStack.f_41583_));
        BlockPos.MutableBlockPos mutable = shared.m_122032_();
        // select must copy the position and stacks. After the mutable, the clicked count and the
        // variant tag change, the panel must still show shared, a count-1 primary and variant 2.
        panel.select(mutable, clicked, candidates);
        // The panel keeps its own copies of the clicked position and stacks.
        mutable.m_122178_(90, 90, 90);
        clicked.m_41764_(64);
        variant.m_41784_().m_128405_("variant", 3);
        require(shared.equals(panel.selected()) && panel.primary().m_41613_() == 1
                        && panel.primary().m_150930_(Items.f_41905_),
                "main material did not snapshot the immutable click position/count");
        require(panel.alternative(0).m_41783_().m_128451_("variant") == 2 && panel.maxAlternativeScroll() == 2,
                "alternatives lost NBT variants, deduplication or snapshot isolation");
        // Writing through the returned stacks must not reach the panel.
        panel.primary().m_41764_(99);
        panel.alternative(0).m_41784_().m_128405_("variant", 99);
        // Returned stacks are copies; mutating them must not change the panel.
        require(panel.primary().m_41613_() == 1 && panel.alternative(0).m_41783_().m_128451_("variant") == 2,
                "material view exposed mutable snapshots");

        // Scrolling by the int extremes clamps to 2 and 0 without overflow. At scroll 2, slot 2 is
        // the fifth alternative, Items.f_41904_, and slots −1 and 3 lie outside the window.
        panel.scrollAlternatives(Integer.MAX_VALUE);
        require(panel.alternativeScroll() == 2 && panel.alternative(2).m_150930_(Items.f_41904_), "last alternative page inaccessible");
        panel.scrollAlternatives(Integer.MIN_VALUE);
        require(panel.alternativeScroll() == 0 && panel.alternative(-1).m_41619_() && panel.alternative(3).m_41619_(),
                "alternative scrolling escaped bounds");

        Map<BlockPos, BlockState> sampled = new LinkedHashMap<>();
        // 28 summary entries, made distinct by a variant tag equal to x. With nine slots per row
        // and two visible rows (slots 0 to 17), that gives ceil(28 / 9) = 4 rows, so the maximum
        // scroll is 4 − 2 = 2. At scroll 2, slot 9 is entry 2 × 9 + 9 = 27, and slot 10 would be
        // entry 28, which does not exist.
        for (int i = 0; i < 28; i++) sampled.put(new BlockPos(i, 0, 0), Blocks.f_50069_.m_49966_());
        panel.updateSummary(sampled, (pos, state) -> {
            ItemStack stack = new ItemStack(Items.f_41905_);
            stack.m_41784_().m_128405_("variant", pos.m_123341_());
            return stack;
        });
        require(panel.maxMaterialScroll() == 2 && panel.material(17).m_41783_().m_128451_("variant") == 17,
                "two-row summary pagination wrong");
        panel.scrollMaterials(Integer.MAX_VALUE);
        require(panel.materialScroll() == 2 && panel.material(9).m_41783_().m_128451_("variant") == 27
                        && panel.material(10).m_41619_(), "partial last summary row incorrect");
        // Further scrolling stays clamped. scrollMaterialTo takes a fraction, and 1.5 and −1 clamp
        // to the last and first rows.
        panel.scrollMaterials(1);
        require(panel.materialScroll() == 2, "summary scroll overflowed end");
        panel.scrollMaterials(Integer.MIN_VALUE);
        require(panel.materialScroll() == 0, "summary scroll overflowed beginning");
        panel.scrollMaterialTo(1.5d);
        require(panel.materialScroll() == 2, "scrollbar did not reach last row");
        panel.scrollMaterialTo(-1d);
        require(panel.materialScroll() == 0, "scrollbar did not clamp first row");
        // Slots outside the visible page are empty.
        require(panel.material(-1).m_41619_() && panel.material(18).m_41619_(), "invisible summary index exposed a material");
        // Mutating a returned summary slot does not change the panel.
        panel.material(0).m_41784_().m_128405_("variant", 99);
        require(panel.material(0).m_41783_().m_128451_("variant") == 0, "summary slot mutation changed source");

        // Material cycling deliberately preserves the captured click.
        for (int tick : new int[] { 0, 40, 80 }) {
            panel.updateSummary(scene.sampleStates(tick, true), (pos, state) -> BlueprintSceneDefinition.materialStack(state));
            require(panel.primary().m_150930_(Items.f_41905_)
                            && panel.alternative(0).m_41783_().m_128451_("variant") == 2,
                    "cycling/formed summary changed captured selected materials");
            require(panel.materialScroll() == 0, "shorter summary retained an unreachable scroll row");
        }
        // Retaining a scene that still contains the cell keeps the selection but clears old totals.
        panel.retain(scene);
        require(shared.equals(panel.selected()) && panel.primary().m_150930_(Items.f_41905_) && panel.material(0).m_41619_(),
                "scene rebuild lost surviving selection or retained old totals");
        // refreshSelection keeps the current primary when it is among the new candidates, here
        // Items.f_41905_, and replaces the alternatives with the remaining one, leaving nothing to
        // scroll.
        panel.refreshSelection(new ItemStack(Items.f_41912_), List.of(new ItemStack(Items.f_41905_), new ItemStack(Items.f_41912_)));
        require(panel.primary().m_150930_(Items.f_41905_) && panel.alternative(0).m_150930_(Items.f_41912_)
                        && panel.maxAlternativeScroll() == 0, "scene rebuild changed an accepted primary or retained old alternatives");
        // When the current primary is not among the candidates, the stack passed first becomes the
        // primary.
        panel.refreshSelection(new ItemStack(Items.f_41959_), List.of(new ItemStack(Items.f_41959_), new ItemStack(Items.f_41904_)));
        require(shared.equals(panel.selected()) && panel.primary().m_150930_(Items.f_41959_)
                        && panel.alternative(0).m_150930_(Items.f_41904_),
                "replacement cell retained an unaccepted primary material");

        // Empty-space selection clears every slot.
        panel.select(null, ItemStack.f_41583_, candidates);
        require(panel.selected() == null && panel.primary().m_41619_() && panel.alternative(0).m_41619_(),
                "deselect left material slots");
        // The smaller scene lacks external, so retain clears the selection, primary and
        // alternatives.
        panel.select(external, new ItemStack(Items.f_42110_), List.of(new ItemStack(Items.f_42110_)));
        MachinePattern smallerPattern = new MachinePattern();
        smallerPattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:stone"));
        panel.retain(new BlueprintSceneDefinition(new DynamicMachine("material_resize_regression", "Small", smallerPattern),
                smallerPattern, new MachineVariables(), new BlockStateResolver()));
        require(panel.selected() == null && panel.primary().m_41619_() && panel.maxAlternativeScroll() == 0,
                "removed cell retained material selection");
        require(new BlueprintMaterialState().primary().m_41619_(), "independent material panels shared selection");
        Modularmachinery.LOG.info("[MMCE][regression] PASS: JEI material panel: clicked candidate/NBT snapshots, deduplicated alternatives, immutable views, row/scrollbar boundaries and partial rows, cycling/formed totals preserve selection, resize retains valid cells, refreshes replacement candidates and clears removed cells, empty/independent panels");
    }

    /**
     * Drives BlueprintMaterialState.update with MaterialSourceFixture, whose revision and lookup
     * counters show when the panel refreshes and how many material stacks it requests.
     */
    private static void checkMaterialRefreshLifecycle(
            BlueprintSceneDefinition definition, BlockPos shared, BlockPos external) {
        MaterialSourceFixture source = new MaterialSourceFixture(definition);
        // Each sample call raises revision by one; this first call makes it 1.
        source.sample(0L, false);
        BlueprintMaterialState panel = new BlueprintMaterialState();
        require(panel.update(source), "initial scene did not populate its material summary");
        // The primary comes from the source's candidate at shared in the tick-0, unformed sample.
        panel.select(source, shared);
        require(panel.primary().m_150930_(Items.f_41905_),
                "shared material source did not capture the displayed candidate");

        // An update without a new revision must not look up materials again.
        int lookups = source.lookups;
        require(!panel.update(source) && source.lookups == lookups,
                "unchanged scene repeated material pick hooks");

        // A candidate cycle refreshes the totals but keeps the captured main material.
        source.sample(40L, false);
        require(panel.update(source) && panel.primary().m_150930_(Items.f_41905_),
                "candidate cycle changed the captured main material");
        lookups = source.lookups;

        // Switching formed mode in the same candidate phase still refreshes the totals.
        source.sample(40L, true);
        require(panel.update(source) && source.lookups > lookups
                        && panel.primary().m_150930_(Items.f_41905_),
                "formed change in the same candidate phase did not refresh totals or changed selection");

        // A changed material tag with a new revision refreshes the totals without rewriting the
        // captured primary.
        source.materialVersion = 1;
        source.revision += 1L;
        require(panel.update(source)
                        && panel.material(0).m_41783_().m_128451_("material_version") == 1
                        && !panel.primary().m_41782_(),
                "same-phase resource/model material change left stale totals or rewrote snapshot");
        require(!panel.update(source), "resource revision caused a refresh on every frame");

        // A new source may reuse a revision number already seen; it must still refresh.
        MaterialSourceFixture rebuilt = new MaterialSourceFixture(definition);
        rebuilt.sample(80L, true);
        require(panel.update(rebuilt) && panel.primary().m_150930_(Items.f_41905_),
                "new scene with an already-used revision skipped refresh or replaced an accepted primary");

        // Invalidating forces the next update to refresh while keeping the selection.
        lookups = rebuilt.lookups;
        // invalidate makes the next update refresh even though rebuilt's revision has not moved.
        panel.invalidate();
        require(panel.update(rebuilt) && rebuilt.lookups > lookups
                        && panel.primary().m_150930_(Items.f_41905_),
                "invalidating a closed scene lost selection or did not force refresh");

        // Independent panels do not share selection or refresh state.
        BlueprintMaterialState independent = new BlueprintMaterialState();
        require(independent.update(rebuilt) && independent.selected() == null
                        && panel.primary().m_150930_(Items.f_41905_),
                "independent blueprint/JEI material caches shared selection or refresh state");

        // A rebuilt scene with another block at the selected cell replaces the primary and clears
        // the old alternatives.
        MachinePattern replacement = new MachinePattern();
        replacement.addPart(new MachinePattern.Part(shared.m_123341_(), shared.m_123342_(), shared.m_123343_(), "minecraft:emerald_block"));
        BlueprintSceneDefinition replaced = new BlueprintSceneDefinition(
                new DynamicMachine("material_refresh_replacement", "Replaced", replacement), replacement,
                new MachineVariables(), new BlockStateResolver());
        panel.retain(replaced);
        MaterialSourceFixture resized = new MaterialSourceFixture(replaced);
        resized.sample(80L, true);
        require(panel.update(resized) && panel.primary().m_150930_(Items.f_42110_) && panel.alternative(0).m_41619_(),
                "resize retained an unaccepted clicked material or stale alternatives");
        // Selecting a cell the source does not contain clears the selection.
        panel.select(resized, external);
        require(panel.selected() == null && panel.primary().m_41619_(),
                "material source accepted a nonexistent selected cell");

        // An external cell is selectable; switching to a source without it clears the selection.
        panel.select(source, external);
        require(external.equals(panel.selected()), "external upgrade material not selectable");
        require(panel.update(resized)
                        && panel.selected() == null && panel.primary().m_41619_(),
                "switching sources left a removed selected cell");
        Modularmachinery.LOG.info("[MMCE][regression] PASS: blueprint/JEI material refresh: revision caching and no repeated pick hooks, cycle/formed/same-phase resource updates preserve clicked snapshots, same-revision scene replacement, invalidation, accepted/replaced/removed cells and independent caches");
    }

    /**
     * Test source over a scene definition. sample swaps in a new state map and bumps revision, and
     * every material stack request goes through materialStack, so lookups counts it.
     */
    private static final class MaterialSourceFixture implements BlueprintMaterialState.Source {
        private final BlueprintSceneDefinition definition;
        /**
         * Empty until the first sample, so every position reads as Blocks.f_50016_'s default
         * state.
         */
        private Map<BlockPos, BlockState> states = Map.of();
        /**
         * Starts at 0 and only grows, either through sample or through direct increments in the
         * checks.
         */
        private long revision;
        /**
         * Incremented by every materialStack call; the checks compare it before and after update
         * to see whether the panel requested stacks again.
         */
        private int lookups;
        /**
         * At 0 stacks stay untagged; above 0, each non-empty stack gets this value as its
         * material_version tag.
         */
        private int materialVersion;

        private MaterialSourceFixture(BlueprintSceneDefinition definition) {
            this.definition = definition;
        }

        /**
         * Replaces the whole state map and raises revision, which is how the panel learns a new
         * sample is in place.
         */
        private void sample(long tick, boolean formed) {
            states = definition.sampleStates(tick, formed);
            revision++;
        }

        @Override
        public BlueprintSceneDefinition definition() {
            return definition;
        }

        @Override
        public long revision() {
            return revision;
        }

        /**
         * Reads the current sample, falling back to Blocks.f_50016_'s default state for positions
         * the sample lacks.
         */
        @Override
        public BlockState m_8055_(BlockPos pos) {
            return states.getOrDefault(pos, Blocks.f_50016_.m_49966_());
        }

        /**
         * Counts every call, including those made from materialStacks, and returns a fresh stack
         * from BlueprintSceneDefinition.materialStack.
         */
        @Override
        public ItemStack materialStack(BlockPos pos, BlockState state) {
            lookups++;
            ItemStack stack = BlueprintSceneDefinition.materialStack(state);
            // Empty stacks are left untagged so they stay empty.
            if (!stack.m_41619_() && materialVersion > 0) {
                // Changes the stack's tag without changing its registry item identity.
                stack.m_41784_().m_128405_("material_version", materialVersion);
            }
            return stack;
        }

        /**
         * Unknown positions give an empty list; otherwise each of the cell's candidate states
         * becomes a stack through materialStack, one lookup per state.
         */
        @Override
        public List<ItemStack> materialStacks(BlockPos pos) {
            BlueprintSceneDefinition.Cell cell = definition.cells().get(pos);
            return cell == null ? List.of() : cell.states().stream()
                    .map(state -> materialStack(pos, state))
                    .toList();
        }
    }

    /**
     * Checks BlueprintPreviewCamera by rebuilding the render matrix with cameraMatrix and
     * comparing it with a hand-built one, then checking pans, recentring, bounds changes and
     * limits.
     */
    private static void checkPreviewCamera() {
        // Inclusive sizes are 4 − (−7) + 1 = 12, 8 − (−3) + 1 = 12 and 6 − (−2) + 1 = 9; the same
        // 12, 12 and 9 feed the reference scale below.
        BlueprintSceneDefinition.Bounds bounds = new BlueprintSceneDefinition.Bounds(-7, -3, -2, 4, 8, 6);
        BlockPos target = new BlockPos(-7, -3, 2);
        // Only target is solid, so a successful pick must land on it.
        BlockGetter view = new BlockGetter() {
            @Override
            public BlockEntity m_7702_(BlockPos pos) {
                return null;
            }

            @Override
            public BlockState m_8055_(BlockPos pos) {
                return target.equals(pos) ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
            }

            @Override
            public FluidState m_6425_(BlockPos pos) {
                return m_8055_(pos).m_60819_();
            }

            @Override
            public int m_141928_() {
                return 1 << 12;
            }

            @Override
            public int m_141937_() {
                return -(1 << 11);
            }
        };
        // The centre of target: (−7, −3, 2) plus 0.5 on each axis.
        Vector3f point = new Vector3f(-6.5f, -2.5f, 2.5f);

        // The default camera reproduces the fixed framing of both viewports.
        for (int sceneSpan : new int[] { 85, 96 }) {
            float anchorX = sceneSpan == 85 ? 90f : 303f;
            float anchorY = sceneSpan == 85 ? 74f : 229f;
            Matrix4f original = new Matrix4f().translate(anchorX, anchorY, 100f);
            double x = 12d, y = 12d, z = 9d;
            // Reference scale: the span divided by the bounds diagonal √(12² + 12² + 9²) = √369 ≈
            // 19.21, giving about 4.42 for 85 and 5.00 for 96.
            float oldScale = (float) (sceneSpan / Math.sqrt(x * x + y * y + z * z));
            // 25° pitch and 135° yaw, then a translation by minus the bounds centre, where each
            // axis is (min + max + 1) / 2: x (−7 + 4 + 1) / 2 = −1, y (−3 + 8 + 1) / 2 = 3, z (−2
            // + 6 + 1) / 2 = 2.5, hence (1, −3, −2.5).
            original.scale(oldScale, -oldScale, -oldScale)
                    .rotateX((float) Math.toRadians(25))
                    .rotateY((float) Math.toRadians(135))
                    .translate(1, -3, -2.5f);
            // Matrix4f.equals with a delta compares element by element within 0.0001, so a new
            // camera must reproduce the reference framing.
            require(original.equals(cameraMatrix(new BlueprintPreviewCamera(sceneSpan), bounds, anchorX, anchorY), 0.0001f),
                    "shared camera changed the default framing/orientation for viewport " + sceneSpan);
            for (int yaw : new int[] { 0, 45, 90, 135, 180, 270 }) {
                for (int pitch : new int[] { -80, 0, 25, 80 }) {
                    for (double zoomDelta : new double[] { -100, 0, 100 }) {
                        BlueprintPreviewCamera camera = new BlueprintPreviewCamera(sceneSpan);
                        // rotate takes deltas, so subtracting the current yaw and pitch sets the
                        // absolute angles; zoom deltas of −100, 0 and 100 vary the zoom.
                        camera.rotate(yaw - camera.yaw(), pitch - camera.pitch());
                        camera.zoomBy(zoomDelta);
                        Matrix4f before = cameraMatrix(camera, bounds, anchorX, anchorY);
                        Vector3f initial = before.transformPosition(new Vector3f(point));
                        // Pan works in screen units: (17, −11) must move the projected point by
                        // +17 in x and −11 in y, within 0.003, and leave its depth unchanged at
                        // every tested angle and zoom.
                        camera.pan(17d, -11d, bounds);
                        Matrix4f after = cameraMatrix(camera, bounds, anchorX, anchorY);
                        Vector3f moved = after.transformPosition(new Vector3f(point));
                        require(Math.abs(moved.x - initial.x - 17f) < 0.003
                                && Math.abs(moved.y - initial.y + 11f) < 0.003
                                && Math.abs(moved.z - initial.z) < 0.003,
                                "right pan changed direction, distance or depth at yaw=" + yaw + ", pitch=" + pitch + ", zoom=" + camera.zoom());
                        // Picking at the moved screen point with the new matrix must still find
                        // target.
                        require(target.equals(BlueprintRayPicker.pick(after, moved.x, moved.y, view, List.of(target))),
                                "ray selection no longer follows a panned camera");
                        // Rotation/zoom must keep the moved world center fixed instead of collapsing
                        // back to the structure's geometric center.
                        Vector3f pannedCenter = camera.center(bounds);
                        camera.rotate(37d, 4d);
                        camera.zoomBy(1d);
                        require(camera.center(bounds).distance(pannedCenter) < 0.0001f,
                                "rotating/zooming moved the displaced world center");
                        float savedYaw = camera.yaw();
                        float savedPitch = camera.pitch();
                        float savedZoom = camera.zoom();
                        // resetCenter touches only the centre: angles and zoom stay, and the
                        // centre must match a fresh camera's for the same bounds.
                        camera.resetCenter();
                        require(camera.yaw() == savedYaw && camera.pitch() == savedPitch && camera.zoom() == savedZoom,
                                "resetCenter discarded the chosen rotation/zoom");
                        require(camera.center(bounds).distance(new BlueprintPreviewCamera().center(bounds)) < 0.0001f,
                                "resetCenter did not restore the structure's center");
                    }
                }
            }
        }

        // A fresh camera; center is its undisplaced centre, reused at the end to check that other
        // cameras are unaffected.
        BlueprintPreviewCamera camera = new BlueprintPreviewCamera();
        Vector3f center = camera.center(bounds);
        camera.pan(12d, 9d, bounds);
        camera.pan(-12d, -9d, bounds);
        require(camera.center(bounds).distance(center) < 0.0001f, "opposite pan did not return to the original center");

        // The pan is kept as an offset: against larger bounds (max z 20), the centre is shifted
        // from those bounds' default centre by the same vector.
        camera.pan(12d, 9d, bounds);
        Vector3f offset = camera.center(bounds).sub(center);
        BlueprintSceneDefinition.Bounds larger = new BlueprintSceneDefinition.Bounds(-7, -3, -2, 4, 8, 20);
        // Changing the bounds keeps the camera's center offset.
        Vector3f resizedOffset = camera.center(larger).sub(new BlueprintPreviewCamera().center(larger));
        require(resizedOffset.distance(offset) < 0.0001f, "resizing discarded the camera center offset");

        // Yaw wraps into [0, 360) however large the delta; pitch clamps at ±89.9, and zoom clamps
        // at 3.0 and 0.3.
        camera.rotate(720_000d, 1000d);
        camera.zoomBy(1000d);
        require(camera.yaw() >= 0 && camera.yaw() < 360 && camera.pitch() == 89.9f && camera.zoom() == 3.0f,
                "camera rotation/zoom exceeded bounds");
        camera.rotate(0d, -2000d);
        camera.zoomBy(-2000d);
        require(camera.pitch() == -89.9f && camera.zoom() == 0.3f, "negative camera limits wrong");
        // Separate cameras never share center state.
        require(new BlueprintPreviewCamera().center(bounds).distance(center) < 0.0001f,
                "independent entries shared a camera center");
        Modularmachinery.LOG.info("[MMCE][regression] PASS: blueprint/JEI preview camera: both viewport framings/default transforms, world-center pan and ray picking at 6 yaw/4 pitch/3 zoom settings in both viewports, rotation/zoom preserve displaced center, recenter preserves angles/zoom, opposite drags, resize and bounds");
    }

    /**
     * Rebuilds the render transform the same way as the reference matrix: anchor at z 100, scale
     * with y and z negated, the camera rotation, then a shift by minus the camera centre.
     */
    private static Matrix4f cameraMatrix(BlueprintPreviewCamera camera, BlueprintSceneDefinition.Bounds bounds, float x, float y) {
        float scale = camera.scale(bounds);
        Vector3f center = camera.center(bounds);
        return new Matrix4f().translate(x, y, 100f)
                .scale(scale, -scale, -scale)
                .rotate(camera.rotation())
                .translate(-center.x, -center.y, -center.z);
    }

    /**
     * Checks BlueprintMachineInfo.tooltip arguments for a plain machine, then for one with every
     * optional feature set.
     */
    private static void checkMachineInfo() {
        MachinePattern pattern = new MachinePattern();
        // The parts and the origin span x −2..2, y −3..1 and z −4..6, giving sizes 5, 5 and 11,
        // and the controller stands 0 − (−3) = 3 above the lowest layer.
        pattern.addPart(new MachinePattern.Part(-2, -3, -4, "minecraft:stone"));
        pattern.addPart(new MachinePattern.Part(2, 1, 6, "minecraft:gold_block"));
        DynamicMachine machine = new DynamicMachine("preview_machine_info_regression", "Info", pattern);
        BlueprintSceneDefinition initial = new BlueprintSceneDefinition(
                machine, pattern, new MachineVariables(), new BlockStateResolver());
        Map<String, Object[]> defaults = infoArguments(machine, initial);
        // Arrays.equals compares elements with equals, so types matter: dimensions and controller
        // height are Long values, while the later parallelism and thread values are Integer.
        require(Arrays.equals(defaults.get("xyz.1"), new Object[] { 5L, 5L, 11L })
                && Arrays.equals(defaults.get("controller_y_pos"), new Object[] { 3L }),
                "basic machine dimensions/controller height wrong");
        require(!defaults.containsKey("internal_parallelism")
                && !defaults.containsKey("max_parallelism")
                && !defaults.containsKey("core_threads")
                && !defaults.containsKey("dynamic_pattern")
                && !defaults.containsKey("requires_blueprint"),
                "default machine displays inapplicable source info");
        // By default only max_threads is shown, equal to the machine's own getMaxThreads().
        require(Arrays.equals(defaults.get("max_threads"), new Object[] { machine.getMaxThreads() }),
                "factory-capable machine lost its thread count");

        // Sets every optional feature, including a zero thread count that must still be shown and
        // two core thread presets, one of them empty.
        machine.setInternalParallelism(8);
        machine.setMaxParallelism(64);
        machine.setMaxThreads(0);
        machine.addCoreThreadPreset("core_a", List.of("recipe_a"));
        machine.addCoreThreadPreset("core_b", List.of());
        machine.setRequiresBlueprint(true);
        // The outer cell (−8, −9, 7) and the size-1 tail section at (0, 0, 8) widen the span to x
        // −8..2, y −9..1 and z −4..8, giving sizes 11, 11 and 13. controller_y_pos must stay 3,
        // the value from the pattern, not 9 from the outer cell.
        machine.addMultiBlockModifierReplacement(new MultiBlockModifierReplacement("Outer",
                List.of(new MultiBlockModifierReplacement.Cell(new BlockPos(-8, -9, 7), "minecraft:emerald_block")),
                List.of(), List.of()));
        DynamicPattern dynamic = new DynamicPattern("tail");
        dynamic.setMinSize(1);
        dynamic.setMaxSize(3);
        dynamic.setStructureSizeOffsetStart(new BlockPos(0, 0, 8));
        dynamic.setStructureSizeOffset(new BlockPos(0, 0, 1));
        dynamic.getPattern().addPart(new MachinePattern.Part(0, 0, 0, "minecraft:stone"));
        machine.addDynamicPattern(dynamic);
        BlueprintPreviewState state = new BlueprintPreviewState(
                machine, new MachineVariables(), new BlockStateResolver());
        Map<String, Object[]> small = infoArguments(machine, state.definition());
        require(Arrays.equals(small.get("xyz.1"), new Object[] { 11L, 11L, 13L })
                && Arrays.equals(small.get("controller_y_pos"), new Object[] { 3L }),
                "optional/dynamic bounds ignored or optional cells changed controller height");
        require(Arrays.equals(small.get("internal_parallelism"), new Object[] { 8 })
                && Arrays.equals(small.get("max_parallelism"), new Object[] { 64 })
                && Arrays.equals(small.get("max_threads"), new Object[] { 0 })
                && Arrays.equals(small.get("core_threads"), new Object[] { 2 })
                && small.containsKey("dynamic_pattern")
                && small.containsKey("requires_blueprint"),
                "configured machine info lost batching, zero dynamic threads, core thread count or feature flags");
        // changeSize is a delta, so 1 + 2 = 3 sections reach z 10, and the z size becomes 10 −
        // (−4) + 1 = 15.
        state.changeSize(2);
        Map<String, Object[]> large = infoArguments(machine, state.definition());
        require(Arrays.equals(large.get("xyz.1"), new Object[] { 11L, 11L, 15L }),
                "machine info dimensions did not follow expanded dynamic size");
        // Preview work must leave the pattern's two parts and the machine's settings as they were.
        require(pattern.size() == 2 && machine.getInternalParallelism() == 8 && machine.getMaxThreads() == 0,
                "preview info changed gameplay definitions");
        Modularmachinery.LOG.info("[MMCE][regression] PASS: blueprint/JEI machine info: current dynamic/optional dimensions, original controller height, default field omission, configured parallelism, factory/core thread counts and blueprint/dynamic flags");
    }

    /**
     * Maps each tooltip line whose TranslatableContents key starts with
     * gui.preview.button.machine_info to its argument array, keyed by the part after that prefix
     * and its dot. Other lines are skipped, and a repeated key keeps the last line's arguments.
     */
    private static Map<String, Object[]> infoArguments(DynamicMachine machine, BlueprintSceneDefinition definition) {
        Map<String, Object[]> values = new LinkedHashMap<>();
        for (Component line : BlueprintMachineInfo.tooltip(machine, definition)) {
            if (line.m_214077_() instanceof TranslatableContents translated
                    && translated.m_237508_().startsWith("gui.preview.button.machine_info")) {
                values.put(translated.m_237508_()
                        .replace("gui.preview.button.machine_info.", ""), translated.m_237523_());
            }
        }
        return values;
    }

    /**
     * Checks BlueprintLayerRange: the top of the scrollbar is the highest layer, fractions outside
     * 0..1 clamp, and arithmetic on extreme int ranges does not overflow.
     */
    private static void checkLayerNavigation() {
        // Ranges that are all negative, span zero, are all positive, and hold a single layer at 0
        // and at −7.
        for (BlueprintLayerRange range : List.of(
                new BlueprintLayerRange(-12, -3), new BlueprintLayerRange(-4, 6),
                new BlueprintLayerRange(2, 17), new BlueprintLayerRange(0, 0),
                new BlueprintLayerRange(-7, -7))) {
            // Fraction 0 is the top and maps to max, fraction 1 is the bottom and maps to min; −2
            // and 3 clamp to those ends.
            require(range.atFraction(0d) == range.max() && range.atFraction(1d) == range.min(), "layer scrollbar endpoints reversed");
            require(range.atFraction(-2d) == range.max() && range.atFraction(3d) == range.min(), "drag outside scrollbar wraps layer");
            require(range.step(range.max(), 1) == range.max() && range.step(range.min(), -1) == range.min(), "layer arrows exceed bounds");
            // For every layer the fraction must round-trip exactly and a higher layer must sit at
            // a smaller fraction; stepping up or down must never move the wrong way.
            for (int y = range.min(); y <= range.max(); y++) {
                // Dragging to a layer's fraction must return exactly that layer, including negative
                // and non-centered coordinate ranges.
                require(range.atFraction(range.fraction(y)) == y, "drag thumb cannot recover a relative Y layer");
                require(range.step(y, 1) >= y && range.step(y, -1) <= y, "layer arrows/wheel move in the wrong direction");
                if (y < range.max()) require(range.fraction(y + 1) < range.fraction(y), "higher layer moves thumb down");
            }
        }
        // Spans the whole int range: the count is 2³² = 4,294,967,296, which needs a long because
        // max − min + 1 overflows an int, and steps past either end clamp.
        BlueprintLayerRange wide = new BlueprintLayerRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
        require(wide.count() == 4_294_967_296L && wide.atFraction(0) == Integer.MAX_VALUE
                && wide.atFraction(1) == Integer.MIN_VALUE, "wide layer coordinates overflow");
        require(wide.step(Integer.MAX_VALUE - 1, 8) == Integer.MAX_VALUE
                && wide.step(Integer.MIN_VALUE + 1, -8) == Integer.MIN_VALUE, "layer stepping overflow");
        // Non-finite scroll fractions stay within the range ends.
        require(wide.atFraction(Double.POSITIVE_INFINITY) == Integer.MIN_VALUE
                && wide.atFraction(Double.NEGATIVE_INFINITY) == Integer.MAX_VALUE
                && wide.atFraction(Double.NaN) == Integer.MAX_VALUE, "invalid scroll coordinates escape bounds");
        // A range shrunk to −2..3 clamps an old layer of −12 to −2 and 17 to 3.
        BlueprintLayerRange resized = new BlueprintLayerRange(-2, 3);
        require(resized.clamp(-12) == -2 && resized.clamp(17) == 3, "resize does not clamp old layer");
        // Two separate ranges each clamp within their own limits: 2 + 1 = 3 lies inside 1..5, and
        // −4 − 1 = −5 lies inside −6..−2.
        require(new BlueprintLayerRange(1, 5).step(2, 1) == 3 && new BlueprintLayerRange(-6, -2).step(-4, -1) == -5,
                "separate previews share layer ranges");
        Modularmachinery.LOG.info("[MMCE][regression] PASS: blueprint/JEI layer scrollbar: top-high/bottom-low, negative/positive/single layers, bidirectional arrows/wheel, drag round trips and endpoints, outside drags, overflow, resize and independent ranges");
    }

    /**
     * Throws AssertionError directly, so the checks fail even when the JVM runs without -ea,
     * unlike an assert statement.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new AssertionError(message);
        }
    }
}
