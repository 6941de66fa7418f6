/*
 * Runs a server-side regression pass over the machine editor's two recipe policy flags,
 * parallelized and loadJEI. It writes a throwaway machine and recipe into the data directories and
 * edits them through encoded editor request packets. It then checks each result on disk, in the
 * reloaded loaders, through the client snapshot codec and in the editor snapshot. Between edits it
 * places real machine blocks and drives private ticker methods by reflection to measure batch
 * input, output and energy. run owns setup and teardown, and save needs the fake player's open
 * menu to be a MenuMachineEditor, so run installs one before the first save.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.PktMachineEditorRecipeOptions;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.TileParallelController;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.items.IItemHandlerModifiable;

public final class RecipePolicyEditorRegressionChecks {
    private RecipePolicyEditorRegressionChecks() {}

    /**
     * Cleans up in finally even when a check throws: it puts the player's menu back, restores only
     * the blocks that were recorded, deletes the three generated files and reloads so the
     * temporary machine and recipe leave the registries.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // A random UUID with its dashes removed keeps the generated names from colliding with
        // existing data. other names the second owner used later by the shared-file check.
        String id = "policy_editor_" + UUID.randomUUID().toString().replace("-", ""), other = id + "_other";
        Path file = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        Path machineDir = ModDataHolder.INSTANCE.getMachineryDirectory().toPath(), machineFile = machineDir.resolve(id + ".json"), otherFile = machineDir.resolve(other + ".json");
        // Fake player that passes every permission check
        class PolicyEditorPlayer extends FakePlayer { PolicyEditorPlayer(ServerLevel level, com.mojang.authlib.GameProfile name) { super(level, name); } @Override public boolean m_20310_(int permissionLevel) { return true; } }
        // A random profile UUID keeps this player distinct from any real one.
        PolicyEditorPlayer player = new PolicyEditorPlayer(level, new GameProfile(UUID.randomUUID(), "PolicyEditor"));
        // Kept so the finally block can restore it; save reads the editor menu back from this same
        // field.
        AbstractContainerMenu oldMenu = player.f_36096_;
        Block[] blocks = {RegistryBlocks.blockFactoryController.get(), RegistryBlocks.blockController.get(), RegistryBlocks.itemInputBus.get(), RegistryBlocks.itemOutputBus.get(), RegistryBlocks.energyInputHatch.get(), RegistryBlocks.parallelController.get()};
        // before, tags and positions are indexed like blocks. before stays null for any index the
        // placement loop never reached, and the finally block skips those.
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] tags = new CompoundTag[blocks.length];
        BlockPos[] positions = new BlockPos[blocks.length];
        try {
            // Both machine files share one definition. The batch loop later requires
            // machineParallelism to report 4 for it once the parallel controller set to 2 is
            // attached.
            Files.writeString(machineFile, "{\"parallelism\":2,\"max-parallelism\":128,\"parts\":[{\"x\":1,\"elements\":\"minecraft:air\"}]}");
            Files.writeString(otherFile, Files.readString(machineFile));
            JsonObject source = new JsonObject();
            // The non-flag settings use distinctive values that are rechecked after every save,
            // proving that policy edits leave them alone. parallelized and loadJEI are left out on
            // purpose.
            source.addProperty("machine", id); source.addProperty("registryName", id); source.addProperty("recipeTime", 2);
            source.addProperty("authorNote", "retain policy metadata"); source.addProperty("priority", -7); source.addProperty("maxThreads", 2); source.addProperty("threadName", ""); source.addProperty("cancelIfPerTickFails", true);
            JsonArray requirements = new JsonArray();
            // One coal in, one diamond out and 10 energy per tick. With recipeTime 2, one
            // unbatched run costs 1 coal and 20 energy and yields 1 diamond. The final checks
            // scale these by the batch size.
            JsonObject inputJson = BasicRequirementType.ITEM.create("minecraft:coal", false, 1, 1.0F); inputJson.addProperty("authorNote", "retain input metadata"); requirements.add(inputJson);
            requirements.add(BasicRequirementType.ITEM.create("minecraft:diamond", true, 1, 1.0F));
            requirements.add(BasicRequirementType.ENERGY.create("", false, 10, 1.0F)); source.add("requirements", requirements); Files.writeString(file, source.toString());
            MachineReloadListener.reloadNow();
            // The menu's id travels in every request that save builds, so this menu must stay
            // installed on the player.
            MenuMachineEditor menu = new MenuMachineEditor(30, player.m_150109_(), PktMachineEditorRequest.snapshot()); player.f_36096_ = menu;
            RecipeOptionsEditor.Options initial = RecipeOptionsEditor.read(snapshot(menu, id)); require(initial.parallelized() && initial.loadJEI(), "omitted flags default to true in editor");
            // Saving flags that already equal their true defaults must not add the keys to the
            // file.
            save(player, edit(id, true, true), true); require(!read(file).has("parallelized") && !read(file).has("loadJEI"), "unchanged true defaults remain omitted");
            // merge only builds a JSON draft. The check below proves that neither the file nor
            // source gains the flags, while the draft holds loadJEI false.
            JsonObject local = RecipeOptionsEditor.merge(source, "", 2, new RecipeOptionsEditor.Options(-7, true, "", 2, false, false, List.of()));
            require(!read(file).has("parallelized") && !source.has("parallelized") && !local.get("loadJEI").getAsBoolean(), "local policy draft does not save or mutate source");
            // Each block goes one step further along the north-facing offset. The prior state and
            // block data are captured before placement (flag 3) so the finally block can restore
            // them.
            for (int i = 0; i < blocks.length; i++) { positions[i] = StructureMatcher.toWorldOffset(origin, Direction.NORTH, i, 0, 0); before[i] = level.m_8055_(positions[i]); tags[i] = BlockDataSnapshot.take(level, positions[i]); level.m_7731_(positions[i], blocks[i].m_49966_(), 3); }
            TileFactoryController factory = (TileFactoryController) level.m_7702_(positions[0]); factory.setMachineName(id); TileController controller = (TileController) level.m_7702_(positions[1]); controller.setMachineName(id);
            IItemHandlerModifiable input = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(positions[2])).getInventory(), output = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(positions[3])).getInventory();
            // 10000 energy covers every run: the largest cost per run is 80.
            EnergyStorage energy = ((TileEnergyHatch) level.m_7702_(positions[4])).getEnergyStorage(); energy.receiveEnergy(10000, false); ((TileParallelController) level.m_7702_(positions[5])).setParallelism(2);
            // Private ticker steps are driven directly via reflection
            Method start = MachineTicker.class.getDeclaredMethod("tryStart", TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class), advance = MachineTicker.class.getDeclaredMethod("advance", TileController.class, MachineContext.class, List.class, RecipeCraftingContext.class);
            Method factoryStart = FactoryTicker.class.getDeclaredMethod("startOneRecipe", TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class), factoryTick = FactoryTicker.class.getDeclaredMethod("tickThread", FactoryRecipeThread.class, TileFactoryController.class, DynamicMachine.class, MachineContext.class, List.class);
            // The four methods are private, so they must be made accessible before any invoke.
            for (Method method : List.of(start, advance, factoryStart, factoryTick)) method.setAccessible(true);
            // Eight runs: the ordinary controller and then the factory, each under all four flag
            // combinations.
            for (boolean useFactory : List.of(false, true)) for (boolean batch : List.of(false, true)) for (boolean shown : List.of(false, true)) {
                // An encode and decode with an empty map reproduces what a client would receive,
                // so the flags are checked on both sides.
                save(player, edit(id, batch, shown), true); MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(id), synced = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of()));
                require(recipe.parallelized() == batch && recipe.loadJEI() == shown && synced.parallelized() == batch && synced.loadJEI() == shown, "four combinations survive real wire/save/reload/client codec");
                // A recipe with loadJEI false must still appear in the editor snapshot with its
                // saved flags.
                RecipeOptionsEditor.Options options = RecipeOptionsEditor.read(snapshot(menu, id)); require(options.parallelized() == batch && options.loadJEI() == shown, "hidden recipe stays editable with its saved flags");
                JsonObject saved = read(file); require(saved.get("requirements").equals(requirements) && saved.get("authorNote").equals(source.get("authorNote")) && saved.get("priority").getAsInt() == -7 && saved.get("maxThreads").getAsInt() == 2 && saved.get("cancelIfPerTickFails").getAsBoolean(), "policy saves preserve requirements and other advanced settings");
                DynamicMachine machine = MachineReloadListener.getLoader().findByName(id); MachineContext context = new MachineContext(level, useFactory ? positions[0] : positions[1], Direction.NORTH, machine, new MachineVariables(), machine.getPattern());
                // Only these four component positions are used, so the ceiling comes from this
                // layout alone. Example: batch true gives expected 4, and false gives 1.
                context.overrideComponentPositions(List.of(positions[2], positions[3], positions[4], positions[5])); int ceiling = MachineTicker.machineParallelism(machine, context); int expected = batch ? ceiling : 1; require(ceiling == 4, "machine and parallel controller retain shared batch capacity");
                // Each run starts from 64 coal, an empty output bus and a recorded energy
                // baseline.
                input.setStackInSlot(0, new ItemStack(Items.f_42413_, 64)); for (int slot = 0; slot < output.getSlots(); slot++) output.setStackInSlot(slot, ItemStack.f_41583_); int power = energy.getEnergyStored(); FactoryRecipeThread thread = null;
                // The second startOneRecipe call must not open another thread for the same recipe,
                // so the active count stays at 1. thread is kept for the mid-run checks.
                if (useFactory) { factory.setFactoryCeiling(3, ceiling); factoryStart.invoke(null, factory, machine, context, List.of(recipe)); thread = factory.getFactoryRecipeThreadList().stream().filter(FactoryRecipeThread::hasActiveRecipe).findFirst().orElseThrow(); factoryStart.invoke(null, factory, machine, context, List.of(recipe)); require(thread.getParallelism() == expected && factory.getActiveThreadCount() == 1, "factory saved batch flag and unique identity"); }
                else { start.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe)); require(controller.hasActiveRecipe() && controller.getParallelism() == expected, "ordinary controller saved batch flag"); }
                // Input is paid when the run starts. Example: batched runs leave 60 coal, and
                // unbatched runs leave 63.
                require(input.getStackInSlot(0).m_41613_() == 64 - expected, "hidden/visible recipe pays correct batch input");
                // The flags flip while the recipe is still running. The recipe and machine are
                // fetched again so that ticking uses the reloaded objects, yet the active run must
                // keep the parallelism it already paid for.
                save(player, edit(id, !batch, !shown), true); recipe = MachineReloadListener.getRecipeLoader().getRecipe(id); machine = MachineReloadListener.getLoader().findByName(id); require(useFactory ? thread.getParallelism() == expected : controller.getParallelism() == expected, "mid-run flag edit retains paid batch");
                // Three ticks are a bound, not a count. Ticks happen only while a recipe is
                // active, and recipeTime 2 finishes well inside that bound.
                for (int tick = 0; tick < 3; tick++) if (useFactory) { if (thread.hasActiveRecipe()) factoryTick.invoke(null, thread, factory, machine, context, List.of(recipe)); } else if (controller.hasActiveRecipe()) advance.invoke(null, controller, context, List.of(recipe), new RecipeCraftingContext(recipe));
                // Diamonds are summed over every output slot, because a batch may spread across
                // stacks.
                int diamonds = 0; for (int slot = 0; slot < output.getSlots(); slot++) if (output.getStackInSlot(slot).m_150930_(Items.f_42415_)) diamonds += output.getStackInSlot(slot).m_41613_();
                // Energy example: 10 per tick over 2 ticks times 4 is 80 for a batched run, and 20
                // for an unbatched one. The unchanged coal count proves that no second run
                // started.
                require((useFactory ? !thread.hasActiveRecipe() : !controller.hasActiveRecipe()) && diamonds == expected && energy.getEnergyStored() == power - 20 * expected && input.getStackInSlot(0).m_41613_() == 64 - expected, "mid-run policy edit preserves actual batch output, duration and per-tick energy");
            }
            // Listing two machines makes one file feed both. After the reload, the lookups below
            // address the variants as id_sub_0 and id_sub_1.
            JsonObject shared = read(file); JsonArray owners = new JsonArray(); owners.add(id); owners.add(other); shared.add("machine", owners); Files.writeString(file, shared.toString()); reload(menu);
            // Editing one variant must update its sibling through the shared file while keeping
            // the owners array intact.
            save(player, edit(id + "_sub_0", false, false), true); MachineRecipe sibling = MachineReloadListener.getRecipeLoader().getRecipe(id + "_sub_1"); require(!sibling.parallelized() && !sibling.loadJEI() && read(file).get("machine").equals(owners), "shared file flags update all machine variants");
            // Once the flags have been written false, setting them back to true keeps the keys
            // explicitly instead of omitting them.
            save(player, edit(id + "_sub_0", true, true), true); require(read(file).get("parallelized").getAsBoolean() && read(file).get("loadJEI").getAsBoolean(), "reset preserves explicit boolean keys");
            // The file changes on disk without a reload, so the editor's loaded view no longer
            // matches the source.
            String beforeSave = Files.readString(file); shared = read(file); shared.addProperty("authorNote", "external policy edit"); Files.writeString(file, shared.toString());
            // The save must fail and leave the external content untouched. The file is then
            // restored and reloaded so later checks start from beforeSave.
            save(player, edit(id + "_sub_0", false, false), false); require(read(file).equals(shared), "unreloaded external source is protected"); Files.writeString(file, beforeSave); reload(menu);
            // Finds any loaded recipe whose source is not editable. orElseThrow fails the run if
            // there is none.
            String readonly = MachineReloadListener.getRecipeLoader().getRecipeNames().stream().filter(name -> !MachineReloadListener.getRecipeLoader().isSourceEditable(name)).findFirst().orElseThrow();
            // The rejected save is compared byte for byte against the editable file, so no side
            // effect can reach it.
            save(player, edit(readonly, false, false), false); require(Files.readString(file).equals(beforeSave), "read-only policy writes cannot alter editable source");
            Modularmachinery.LOG.info("[MMCE][recipe-policy-editor-regression] PASS: four flags combinations over real wire/disk/reload/editor/client snapshots, ordinary+factory batch input/output/energy, hidden recipes still run and stay editable, mid-run paid batches retained, defaults/reset/metadata/shared owners/local cancel/external-source/read-only protection; JEI runtime requires client verification");
        } finally {
            player.f_36096_ = oldMenu;
            // The null check skips indexes whose block was never placed.
            for (int i = 0; i < blocks.length; i++) if (before[i] != null) { BlockDataSnapshot.restore(level, positions[i], before[i], tags[i]); }
            for (Path path : List.of(file, machineFile, otherFile)) Files.deleteIfExists(path);
            // The reload comes after the deletions so the temporary machine and recipe drop out of
            // the loaders.
            MachineReloadListener.reloadNow();
        }
    }

    private static JsonObject read(Path file) throws Exception { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    /**
     * The reload must come first. Otherwise the menu's snapshot would still describe the old data
     * and the next save's revision would be stale.
     */
    private static void reload(MenuMachineEditor menu) {
        MachineReloadListener.reloadNow();
        menu.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    /**
     * Returns the first recipe entry with this name across all machines. It throws AssertionError
     * rather than returning null when none matches.
     */
    private static JsonObject snapshot(MenuMachineEditor menu, String id) {
        for (JsonElement machine : JsonParser.parseString(menu.snapshot()).getAsJsonObject().getAsJsonArray("machines"))
            for (JsonElement recipe : machine.getAsJsonObject().getAsJsonArray("recipes")) if (id.equals(recipe.getAsJsonObject().get("name").getAsString())) return recipe.getAsJsonObject();
        throw new AssertionError("Missing policy editor snapshot");
    }

    /**
     * Every argument except id and the two flags is a fixed constant, so each save changes only
     * parallelized and loadJEI.
     */
    private static PktMachineEditorRecipeOptions edit(String id, boolean batch, boolean shown) { return new PktMachineEditorRecipeOptions(id, "", 2, -7, true, "", 2, batch, shown, List.of()); }

    /**
     * Pushes mutation through a full packet encode and decode before processing it as the player,
     * so wire serialization is exercised too. The revision comes from the menu's current snapshot.
     * expected says whether the save must succeed or be rejected.
     */
    private static void save(FakePlayer player, Object mutation, boolean expected) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_; FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), mutation), buffer);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(player, PktMachineEditorRequest.decode(buffer));
            require(reply.result().success() == expected, "save result: " + reply.result().message());
            // On success the menu must already equal a fresh server snapshot, which shows that the
            // reply was built after the reload finished.
            if (expected) require(reply.snapshot() != null && menu.snapshot().equals(PktMachineEditorRequest.snapshot()), "confirmation follows completed reload");
        } finally { buffer.release(); }
    }

    /**
     * Every failure message gets a common prefix, so the failing check can be identified in the
     * log.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new AssertionError("Recipe policy editor: " + message); }
}
