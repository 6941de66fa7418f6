/*
 * Exercises the dedicated controller blocks end to end on a live server level and throws an
 * AssertionError at the first broken expectation. The run method temporarily replaces the machine
 * loader's machines and the recipe map with two fixtures that share one three-cell pattern, places
 * each matching controller in all four horizontal facings, and checks binding, blueprints,
 * projection, recipe processing, loot, harvesting and missing definitions. Blocks, block-entity
 * data, machines and recipes are put back in a finally block, after which checkEditor and
 * checkGeneratedModels run against the restored state. checkEditor writes the machine's JSON
 * source file and always writes the original text back and reloads.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.block.BlockMachineComponent;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.item.ItemBlueprint;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.PktMachineEditorControllerSettings;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.registry.ControllerResourcePack;
import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.registry.RegistryItems;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class DedicatedControllerRegressionChecks {

    private DedicatedControllerRegressionChecks() {
    }

    /**
     * Overwrites the pattern cells around origin and, at an offset of (4, 0, 4), one more cell;
     * the caller must accept that these blocks are briefly replaced. Any failed check throws an
     * AssertionError, which is not an Exception, but the finally block still restores the world
     * and registries before it propagates.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // Without at least one entry, the get(0) fallback below would fail.
        require(!DedicatedControllers.entries().isEmpty(), "startup definitions registered no controllers");
        // A factory entry is preferred, so the factory tile and FactoryTicker path get exercised
        // whenever one is registered; otherwise the first entry is used.
        DedicatedControllers.Entry preferred = DedicatedControllers.entries().stream()
                .filter(DedicatedControllers.Entry::factory)
                .findFirst()
                .orElse(DedicatedControllers.entries().get(0));
        String name = preferred.definition().name();
        MachineLoader loader = MachineReloadListener.getLoader();
        // Copied before the loader's live map is cleared, so the finally block can put back
        // exactly the prior machines in their prior order.
        LinkedHashMap<ResourceLocation, DynamicMachine> machinesBefore = new LinkedHashMap<>(loader.getMachines());
        Map<String, List<MachineRecipe>> recipes = MachineReloadListener.getRecipeLoader().getByMachine();
        // recipes is the loader's live map and is mutated below; this copy is what gets restored.
        LinkedHashMap<String, List<MachineRecipe>> recipesBefore = new LinkedHashMap<>(recipes);

        MachinePattern pattern = new MachinePattern();
        pattern.addPart(new MachinePattern.Part(1, 0, 0, "modularmachinery:blockinputbus"));
        pattern.addPart(new MachinePattern.Part(2, 0, 0, "modularmachinery:blockoutputbus"));
        // The fixture takes the chosen entry's name, so that entry's controller binds to it.
        DynamicMachine machine = new DynamicMachine(name, "Dedicated test", pattern);
        // The decoy has the identical pattern, so every check that tells the two machines apart
        // can only rely on the controller's fixed name.
        DynamicMachine other = new DynamicMachine("dedicated_wrong_identity", "Other", pattern);
        // One input unit and one output unit, which lets the later count require exactly one
        // emitted item from one supplied item.
        MachineRecipe recipe = new MachineRecipe(
                name,
                "dedicated_identity_recipe",
                2,
                List.of(
                        new RequirementItem(IOType.INPUT, "minecraft:iron_ingot", 1),
                        new RequirementItem(IOType.OUTPUT, "minecraft:gold_nugget", 1)),
                null, false, 1, "");

        // Holds the first state seen at each touched cell; the x = 0 to 2 cells of the four
        // facings can share positions, and only the earliest state is the true original.
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        // Block-entity data per cell, taken only on the first visit, handed to
        // BlockDataSnapshot.restore alongside the state.
        Map<BlockPos, CompoundTag> tags = new LinkedHashMap<>();
        try {
            // Leaves only the two fixtures loaded, so formation and discovery cannot match any
            // other definition.
            loader.getMachines().clear();
            loader.getMachines().put(new ResourceLocation("modularmachinery", other.getRegistryName()), other);
            loader.getMachines().put(new ResourceLocation("modularmachinery", name), machine);
            recipes.put(name, List.of(recipe));

            // Incremented once per facing of each matching entry.
            int tested = 0;
            for (DedicatedControllers.Entry entry : DedicatedControllers.entries()) {
                if (!entry.definition().name().equals(name)) {
                    continue;
                }
                // For each facing, x from 0 to 2 covers the controller cell and the two bus cells
                // of the pattern, rotated by toWorldOffset.
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                    for (int x = 0; x <= 2; x++) {
                        BlockPos pos = StructureMatcher.toWorldOffset(origin, facing, x, 0, 0);
                        // On the first visit the block entity's data is kept and its contents
                        // emptied, so that replacing it drops nothing.
                        CompoundTag tag = before.containsKey(pos) ? null : BlockDataSnapshot.take(level, pos);
                        if (tag != null) {
                            tags.put(pos, tag);
                        }
                        // putIfAbsent keeps the pre-test state even when a later facing revisits a
                        // cell that an earlier facing already overwrote.
                        before.putIfAbsent(pos, level.m_8055_(pos));
                        // Every cell is cleared to the same default state before placement, so no
                        // leftover from the previous facing affects the next one.
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                    }
                    // The controller is placed with the facing under test, which the later rotated
                    // offsets depend on.
                    BlockState state = entry.block().get().m_49966_().m_61124_(BlockController.FACING, facing);
                    level.m_7731_(origin, state, 3);
                    TileController tile = (TileController) level.m_7702_(origin);
                    // The block entity must exist, its type must be valid for the placed state,
                    // and it must be a factory tile exactly when the entry is a factory one.
                    require(tile != null
                            && tile.m_58903_().m_155262_(state)
                            && (tile instanceof TileFactoryController) == entry.factory(),
                            "block entity type/factory mismatch");
                    // The name must be bound on placement alone, before any blueprint or
                    // formation.
                    require(name.equals(tile.getMachineName()), "placement must bind without a blueprint");
                    // The state must be in both block tags, one tool stack must be accepted for it
                    // and the other refused; the message ties these to generated tool tags.
                    require(state.m_204336_(BlockTags.f_144282_)
                            && state.m_204336_(BlockTags.f_144286_)
                            && new ItemStack(Items.f_42427_).m_41735_(state)
                            && !new ItemStack(Items.f_42422_).m_41735_(state), "generated tool tags absent");

                    // Both ways of renaming must leave the fixed name: the setter, and loading a
                    // saved tag whose machineName was replaced by the decoy's.
                    tile.setMachineName(other.getRegistryName());
                    require(name.equals(tile.getMachineName()), "setMachineName changed a fixed identity");
                    CompoundTag nbt = tile.m_187482_();
                    nbt.m_128359_("machineName", other.getRegistryName());
                    tile.m_142466_(nbt);
                    require(name.equals(tile.getMachineName()), "saved NBT changed a fixed identity");

                    // A blueprint bound to the decoy must be refused by slot 0 of the blueprint
                    // inventory.
                    ItemStack wrong = new ItemStack(RegistryItems.BLUEPRINT.get());
                    ItemBlueprint.setAssociatedMachine(wrong, other);
                    require(!tile.getBlueprintInventory().isItemValid(0, wrong), "foreign blueprint accepted");
                    // Fails on identity alone, since the decoy has the same pattern.
                    require(!MachineFormation.tryForm(level, origin, facing, other, loader).formed(), "foreign machine formed");
                    // The bus block entities read further down are cast to TileItemBus, so the bus
                    // cells must hold buses by then; fillMissing is the only call in this method
                    // that can put blocks there after the cells were cleared.
                    loader.fillMissing(level, origin, facing, machine);
                    // With a blueprint required and slot 0 empty, formation must fail; with the
                    // matching blueprint inserted it must succeed.
                    machine.setRequiresBlueprint(true);
                    require(!MachineFormation.tryForm(level, origin, facing, machine, loader).formed(), "required blueprint bypassed");
                    ItemStack correct = new ItemStack(RegistryItems.BLUEPRINT.get());
                    ItemBlueprint.setAssociatedMachine(correct, machine);
                    ((IItemHandlerModifiable) tile.getBlueprintInventory()).setStackInSlot(0, correct);
                    require(MachineFormation.tryForm(level, origin, facing, machine, loader).formed(), "correct blueprint refused");
                    // The requirement is switched off and the slot emptied before ticking, so the
                    // tick tests automatic discovery without any blueprint.
                    machine.setRequiresBlueprint(false);
                    ((IItemHandlerModifiable) tile.getBlueprintInventory()).setStackInSlot(0, ItemStack.f_41583_);
                    tick(level, origin, tile);

                    // Both fixtures match the placed structure, so this proves discovery keeps the
                    // controller's own machine.
                    require(tile.isFormed() && name.equals(tile.getMachineName()), "automatic discovery selected another equal structure");
                    WorldProjectionDefinition projection =
                            new WorldProjectionDefinition(machine, pattern, loader.getVariables(), loader.getResolver());
                    // The cell at the fixed key, which the messages call the origin, must match
                    // the placed controller for its own machine and be rejected for the decoy's
                    // projection.
                    require(projection.cells().get(BlockPos.f_121853_).matches(level, origin, facing),
                            "dedicated origin marked as a projection error");
                    WorldProjectionDefinition otherProjection =
                            new WorldProjectionDefinition(other, pattern, loader.getVariables(), loader.getResolver());
                    require(!otherProjection.cells().get(BlockPos.f_121853_).matches(level, origin, facing),
                            "other machine's dedicated origin accepted");
                    BlueprintSceneDefinition blueprint =
                            new BlueprintSceneDefinition(machine, pattern, loader.getVariables(), loader.getResolver());
                    // The first preview state at that cell must be the block whose item is the
                    // non-factory stack for this name.
                    require(blueprint.cells().get(BlockPos.f_121853_).states().get(0).m_60734_().m_5456_() == DedicatedControllers.stack(name, false).m_41720_(),
                            "preview dedicated identity");

                    BlockPos inputPos = StructureMatcher.toWorldOffset(origin, facing, 1, 0, 0);
                    BlockPos outputPos = StructureMatcher.toWorldOffset(origin, facing, 2, 0, 0);
                    IItemHandlerModifiable input = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(inputPos)).getInventory();
                    IItemHandler output = ((TileItemBus) level.m_7702_(outputPos)).getInventory();
                    input.setStackInSlot(0, new ItemStack(Items.f_42416_));
                    // Fifteen ticks are more than one run needs; with a single input item, any
                    // second run would have no input, so exactly one output is expected.
                    for (int i = 0; i < 15; i++) {
                        tick(level, origin, tile);
                    }
                    // Summed over every output slot, because the bus may place the result in any
                    // slot.
                    int emitted = 0;
                    for (int i = 0; i < output.getSlots(); i++) {
                        if (output.getStackInSlot(i).m_150930_(Items.f_42587_)) {
                            emitted += output.getStackInSlot(i).m_41613_();
                        }
                    }
                    // Requires both that one unit came out and that the single input was consumed.
                    require(emitted == 1 && input.getStackInSlot(0).m_41619_(), "dedicated recipe did not run exactly once");

                    // A fresh owner each facing, so a value left over from an earlier facing
                    // cannot satisfy the checks.
                    UUID owner = UUID.randomUUID();
                    tile.setOwner(owner);
                    // Loot is computed with the tile passed in, so the owner stored on the tile
                    // must reach the single dropped stack's tag under "owner".
                    List<ItemStack> drops = Block.m_49869_(level.m_8055_(origin), level, origin, tile);
                    require(drops.size() == 1 && drops.get(0).m_150930_(entry.item().get()) && owner.equals(drops.get(0).m_41783_().m_128342_("owner")),
                            "dedicated loot identity/owner lost");
                    // The clone stack must carry the same item and owner as the loot.
                    ItemStack clone = entry.block().get().getCloneItemStack(state, null, level, origin, null);
                    require(clone.m_150930_(entry.item().get()) && owner.equals(clone.m_41783_().m_128342_("owner")),
                            "clone identity/owner lost");

                    // A survival-mode fake player holding a tool, so the harvest follows the
                    // normal breaking path, not a creative one.
                    FakePlayer miner = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ControllerMiner"));
                    miner.f_8941_.m_143473_(GameType.SURVIVAL);
                    miner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
                    ((IItemHandlerModifiable) tile.getBlueprintInventory()).setStackInSlot(0, correct);
                    // Searches a box reaching 3 blocks beyond the origin block on each side for
                    // dropped items.
                    AABB box = new AABB(origin).m_82400_(3.0);
                    // Remember item entities already present so only the harvest's drops are counted
                    HashSet<UUID> previousDrops = new HashSet<>();
                    level.m_45976_(ItemEntity.class, box).forEach(e -> previousDrops.add(e.m_20148_()));
                    // The break call must succeed and leave the origin cleared.
                    require(miner.f_8941_.m_9280_(origin) && level.m_8055_(origin).m_60795_(), "survival harvest refused");
                    int harvested = 0;
                    int blueprints = 0;
                    for (ItemEntity entity : level.m_45976_(ItemEntity.class, box)) {
                        if (previousDrops.contains(entity.m_20148_())) {
                            continue;
                        }
                        ItemStack dropped = entity.m_32055_();
                        if (dropped.m_150930_(entry.item().get())) {
                            harvested += dropped.m_41613_();
                            require(dropped.m_41782_() && owner.equals(dropped.m_41783_().m_128342_("owner")),
                                    "harvest lost owner");
                        }
                        if (dropped.m_150930_(RegistryItems.BLUEPRINT.get())) {
                            blueprints += dropped.m_41613_();
                        }
                        // Counted drops are discarded so they stay out of the world.
                        entity.m_146870_();
                    }
                    // The correct blueprint was put back into slot 0 before breaking, so both the
                    // controller and that blueprint must drop exactly once.
                    require(harvested == 1 && blueprints == 1,
                            "survival loot/blueprint must each drop once: " + harvested + "/" + blueprints);

                    // With the definition gone, a tick must keep the bound name and the registry
                    // stack for that name must still exist.
                    loader.getMachines().remove(new ResourceLocation("modularmachinery", name));
                    tick(level, origin, tile);
                    require(name.equals(tile.getMachineName()) && !DedicatedControllers.stack(name, entry.factory()).m_41619_(),
                            "removed definition erased registry identity");
                    // The definition is put back so the next facing starts with the fixture
                    // loaded.
                    loader.getMachines().put(new ResourceLocation("modularmachinery", name), machine);
                    tested++;
                }
            }
            // Each matching entry contributes four, one per horizontal facing.
            require(tested >= 4, "no dedicated controllers exercised");
            // Runs at a separate spot, four blocks away on both horizontal axes.
            checkLegacyHarvest(level, origin.m_7918_(4, 0, 4));
            Modularmachinery.LOG.info("[MMC][dedicated-controller-regression] PASS: {} orientation/type combinations, fixed binding, blueprints, projection, real recipes, tools, loot, survival harvest, blueprint recovery, owner, missing definitions", tested);
        } finally {
            // Restore the world blocks, machines and recipes touched by the checks
            before.forEach((pos, state) -> BlockDataSnapshot.restore(level, pos, state, tags.get(pos)));
            // Runs even after a failed check, so the registry is never left holding the two
            // fixtures.
            loader.getMachines().clear();
            loader.getMachines().putAll(machinesBefore);
            recipes.clear();
            recipes.putAll(recipesBefore);
        }
        // Runs after the restore, against the real machine definition for this name, which must
        // have a JSON source file.
        checkEditor(level, name);
        checkGeneratedModels();
    }

    /**
     * Places the plain controller, the factory controller and the casing in turn at pos, breaks
     * each with a survival fake player, and requires exactly one drop of that block's own item.
     * The original state and block data are restored afterwards, even on failure.
     */
    private static void checkLegacyHarvest(ServerLevel level, BlockPos pos) {
        // Taken before any placement, so restore returns the cell to its state before the test.
        BlockState original = level.m_8055_(pos);
        CompoundTag originalData = BlockDataSnapshot.take(level, pos);
        FakePlayer miner = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LegacyControllerMiner"));
        miner.f_8941_.m_143473_(GameType.SURVIVAL);
        miner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42427_));
        try {
            // The same cell is reused; each placement replaces the block broken in the previous
            // iteration.
            for (BlockMachineComponent block : List.of(
                    (BlockMachineComponent) RegistryBlocks.blockController.get(),
                    (BlockMachineComponent) RegistryBlocks.blockFactoryController.get(),
                    (BlockMachineComponent) RegistryBlocks.blockCasing.get())) {
                level.m_7731_(pos, block.m_49966_(), 3);
                AABB box = new AABB(pos).m_82400_(3.0);
                HashSet<UUID> previous = new HashSet<>();
                level.m_45976_(ItemEntity.class, box).forEach(e -> previous.add(e.m_20148_()));
                // The held stack must be accepted for the placed state and the break call must
                // succeed.
                require(miner.m_21205_().m_41735_(level.m_8055_(pos)) && miner.f_8941_.m_9280_(pos),
                        "legacy stone-pickaxe harvest refused");
                int count = 0;
                for (ItemEntity entity : level.m_45976_(ItemEntity.class, box)) {
                    if (previous.contains(entity.m_20148_())) {
                        continue;
                    }
                    if (entity.m_32055_().m_150930_(block.m_5456_())) {
                        count += entity.m_32055_().m_41613_();
                    }
                    entity.m_146870_();
                }
                // Only items of the block's own item type are counted; other new drops are
                // discarded uncounted.
                require(count == 1, "legacy component did not drop once: " + block);
            }
        } finally {
            // Runs whether or not a check failed.
            BlockDataSnapshot.restore(level, pos, original, originalData);
        }
    }

    /**
     * Sends one controller settings edit for name through the full packet path and checks that it
     * changes only the color and has-factory fields, refreshes lookups and the client snapshot,
     * and that a replayed, malformed, stale or unauthorised request leaves the file unchanged. The
     * file is written back and reloaded in the finally block.
     */
    private static void checkEditor(ServerLevel level, String name) throws Exception {
        MachineLoader loader = MachineReloadListener.getLoader();
        String source = loader.getSourcePath(name);
        require(source != null, "dedicated fixture needs a JSON source");
        Path file = Path.of(source);
        String original = Files.readString(file);
        // Inverting the current flag guarantees the save changes has-factory, so the JSON
        // comparison can see the edit.
        boolean changedFactory = !loader.findByName(name).isHasFactory();
        // Fake player that passes every permission check
        class OperatorPlayer extends FakePlayer {
            OperatorPlayer(ServerLevel level, GameProfile profile) {
                super(level, profile);
            }

            @Override
            public boolean m_20310_(int permissionLevel) {
                return true;
            }
        }
        // Overrides the permission check to always pass, so a failed save can only come from the
        // request itself.
        OperatorPlayer player =
                new OperatorPlayer(level, new GameProfile(UUID.randomUUID(), "ControllerEditTest"));
        MenuMachineEditor menu =
                new MenuMachineEditor(9, player.m_150109_(), PktMachineEditorRequest.snapshot());
        // The player carries the editor menu built with 9; the valid requests use 9 too, and one
        // rejected request differs only by using 10.
        player.f_36096_ = menu;
        try {
            // The revision is computed from the menu's current snapshot, which the valid request
            // must carry.
            PktMachineEditorRequest request = new PktMachineEditorRequest(
                    9,
                    UUID.randomUUID(),
                    EditorSaveState.revision(menu.snapshot()),
                    new PktMachineEditorControllerSettings(name, 0xE85D5D, changedFactory));
            // Encoded and decoded, so the request that gets processed is the decoded copy, not the
            // one built here.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            PktMachineEditorRequest decoded;
            try {
                PktMachineEditorRequest.encode(request, buffer);
                decoded = PktMachineEditorRequest.decode(buffer);
                // Checked before release, since the buffer cannot be read afterwards.
                require(buffer.readableBytes() == 0, "settings codec remainder");
            } finally {
                buffer.release();
            }
            // Relies on PktMachineEditorRequest equality to compare every field.
            require(decoded.equals(request), "settings codec mismatch");

            // Processed as the operator player, whose open menu has the matching 9.
            PktMachineEditorRequest.Reply result = PktMachineEditorRequest.process(player, decoded);
            require(result.result().success(), "settings save failed: " + result.result().message());
            JsonObject actual = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject expected = JsonParser.parseString(original).getAsJsonObject();
            // The expected JSON is the original plus just these two properties; the color is
            // written as six hex digits without a prefix.
            expected.addProperty("color", "E85D5D");
            expected.addProperty("has-factory", changedFactory);
            require(expected.equals(actual), "settings save changed unrelated machine fields");
            // The live loader must reflect the save at once, with no explicit reload in between.
            require(DedicatedControllers.color(name) == 0xE85D5D
                            && MachineReloadListener.getLoader().findByName(name).isHasFactory() == changedFactory,
                    "reload/color lookup stale");
            // A loader rebuilt from the live loader's snapshot stands for the client copy and must
            // see the same color and flag.
            MachineLoader snapshot = MachineLoader.fromSnapshot(MachineReloadListener.getLoader().snapshot());
            require(snapshot.findByName(name).getDefinedColor() == 0xE85D5D
                            && snapshot.findByName(name).isHasFactory() == changedFactory,
                    "client snapshot lost appearance");

            // Captured after the successful save, so every rejection below must leave exactly this
            // text.
            String saved = Files.readString(file);
            // Replaying the identical decoded request, request id included, must be refused.
            require(!PktMachineEditorRequest.process(player, decoded).result().success(), "duplicate save accepted");
            // Three malformed requests, each differing in one field: a window number other than 9,
            // a revision string that does not match, and a color of -1.
            for (PktMachineEditorRequest bad : List.of(
                    new PktMachineEditorRequest(10, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()),
                            new PktMachineEditorControllerSettings(name, 1, false)),
                    new PktMachineEditorRequest(9, UUID.randomUUID(), "stale",
                            new PktMachineEditorControllerSettings(name, 1, false)),
                    new PktMachineEditorRequest(9, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()),
                            new PktMachineEditorControllerSettings(name, -1, false)))) {
                require(!PktMachineEditorRequest.process(player, bad).result().success(), "invalid request accepted");
            }
            // Fake player that fails every permission check
            class DeniedPlayer extends FakePlayer {
                DeniedPlayer(ServerLevel level, GameProfile profile) {
                    super(level, profile);
                }

                @Override
                public boolean m_20310_(int permissionLevel) {
                    return false;
                }
            }
            // The refused player gets its own menu from the same snapshot, so only the permission
            // check differs.
            DeniedPlayer denied = new DeniedPlayer(level, new GameProfile(UUID.randomUUID(), "ControllerDenied"));
            denied.f_36096_ = new MenuMachineEditor(9, denied.m_150109_(), menu.snapshot());
            require(!PktMachineEditorRequest.process(denied,
                    new PktMachineEditorRequest(9, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()),
                            new PktMachineEditorControllerSettings(name, 1, false))).result().success(),
                    "non-op wrote appearance");
            // Covers the replay, the three malformed requests and the denied player together.
            require(saved.equals(Files.readString(file)), "rejected edit changed file");
            Modularmachinery.LOG.info("[MMC][controller-appearance-regression] PASS: envelope codec, two-field JSON edits, reload/snapshot colors, duplicates, permissions, stale windows/revisions, invalid RGB");
        } finally {
            // Writing the original text back and reloading undoes the successful save even if a
            // later check threw.
            Files.writeString(file, original);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * Builds the controller resource pack through the same AddPackFindersEvent path the game uses,
     * then reads each dedicated controller's item model and blockstate file from it. The item
     * model's parent must match the entry's controller kind, and the blockstate must declare eight
     * variants, which the log line describes as facing times formed.
     */
    private static void checkGeneratedModels() throws Exception {
        ArrayList<RepositorySource> sources = new ArrayList<>();
        // The event collects sources into the list; exactly one must be added for client
        // resources.
        ControllerResourcePack.addPacks(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, sources::add));
        require(sources.size() == 1, "generated client resource source absent");
        ArrayList<Pack> packs = new ArrayList<>();
        // The source reports its packs through the consumer; exactly one must be produced.
        sources.get(0).m_7686_(packs::add);
        require(packs.size() == 1, "generated client resource pack metadata invalid");
        // The opened resources are closed by try-with-resources once every entry has been read.
        try (PackResources resources = packs.get(0).m_10445_()) {
            for (DedicatedControllers.Entry entry : DedicatedControllers.entries()) {
                String id = entry.block().getId().m_135815_();
                IoSupplier<InputStream> item = resources.m_214146_(
                        PackType.CLIENT_RESOURCES,
                        new ResourceLocation("modularmachinery", "models/item/" + id + ".json"));
                IoSupplier<InputStream> states = resources.m_214146_(
                        PackType.CLIENT_RESOURCES,
                        new ResourceLocation("modularmachinery", "blockstates/" + id + ".json"));
                require(item != null && states != null, "missing generated models for " + id);
                try (InputStream in = item.m_247737_(); InputStream st = states.m_247737_()) {
                    JsonObject model = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonObject variants = JsonParser.parseString(new String(st.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonObject("variants");
                    // Factory entries must inherit the factory controller model and the others the
                    // plain controller model.
                    String base = entry.factory() ? "blockfactorycontroller" : "blockcontroller";
                    require(model.get("parent").getAsString().equals("modularmachinery:block/" + base)
                            && variants.size() == 8, "wrong item parent/facing/formed variants: " + id);
                }
            }
        }
        Modularmachinery.LOG.info("[MMC][controller-model-regression] PASS: actual generated pack loading, every dedicated item model and eight facing/formed variants");
    }

    /**
     * Chooses the ticker from the tile's runtime type, matching the tile check made after
     * placement.
     */
    private static void tick(ServerLevel level, BlockPos pos, TileController tile) {
        if (tile instanceof TileFactoryController factory) {
            FactoryTicker.tick(level, pos, factory);
        } else {
            MachineTicker.tick(level, pos, tile);
        }
    }

    /**
     * Throws AssertionError rather than an Exception, so handlers that catch Exception do not
     * swallow a failed check; the prefix marks which suite failed.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("Dedicated controllers: " + message);
        }
    }
}
