/*
 * Runs end-to-end regression checks for the machine editor's recipe-options save path against a
 * live server level. It writes throwaway machine and recipe JSON files into the mod's data
 * directories, reloads them, and sends edit requests as a fake player through the real request
 * encode, decode and process path. After each save it compares the source file, the reloaded
 * recipe and the client codec round trip. It also places real blocks to check how the saved
 * cancellation policy changes ticking in both controller kinds. Every check throws AssertionError
 * on failure, and run's finally block deletes the files and reloads again.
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
import garsavel.modularmachinery.common.editor.FluidTickEditor;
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
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Holds only static helpers, so the private constructor keeps it from being created; run is the
 * single entry point.
 */
public final class RecipeOptionsEditorRegressionChecks {
    private RecipeOptionsEditorRegressionChecks() {
    }

    /**
     * Each check builds on the state left by the one before it, so the order of saves matters: a
     * later expected failure compares the file against text read after an earlier success.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // The random suffix keeps every file and registry name from clashing with real recipes or
        // with an earlier run. The machine and other names become the two owner machines.
        String id = "recipe_options_" + UUID.randomUUID().toString().replace("-", ""), machine = id + "_machine", other = id + "_other";
        Path dir = ModDataHolder.INSTANCE.getRecipeDirectory().toPath(), file = dir.resolve(id + ".json");
        // The competitor and shared recipe files sit beside the main one, while the machine
        // definitions go in the machinery directory.
        Path competitor = dir.resolve(id + "_competitor.json"), shared = dir.resolve(id + "_shared.json"), machines = ModDataHolder.INSTANCE.getMachineryDirectory().toPath();
        Path machineFile = machines.resolve(machine + ".json"), otherFile = machines.resolve(other + ".json");
        // A local fake player whose m_20310_ override returns true for any argument.
        // DeniedEditorPlayer further down returns false, and its save is expected to fail.
        class EditorPlayer extends FakePlayer { EditorPlayer(ServerLevel level, GameProfile name) { super(level, name); } @Override public boolean m_20310_(int permissionLevel) { return true; } }
        // The player's current f_36096_ is kept so the finally block can put it back after the
        // editor menu is swapped in.
        EditorPlayer player = new EditorPlayer(level, new GameProfile(UUID.randomUUID(), "RecipeOptions")); var oldMenu = player.f_36096_;
        try {
            // A one-part machine definition is enough for the recipes to load. The second machine
            // copies it, so the shared recipe has two valid owners.
            Files.writeString(machineFile, "{\"parts\":[{\"x\":1,\"elements\":\"minecraft:air\"}]}");
            Files.writeString(otherFile, Files.readString(machineFile));
            // The source carries keys the options editor never edits (authorNote, tooltips, thread
            // settings). Whole-document equality checks later show that a save keeps them.
            JsonObject source = new JsonObject(); source.addProperty("machine", machine); source.addProperty("registryName", id); source.addProperty("recipeTime", 20);
            source.addProperty("authorNote", "recipe metadata"); source.addProperty("parallelized", false); source.addProperty("maxThreads", 1); source.addProperty("threadName", "worker");
            source.addProperty("loadJEI", false); JsonArray tooltips = new JsonArray(); tooltips.add("preserve tooltips"); source.add("tooltips", tooltips);
            // The item input has an NBT condition and its own metadata, and the fluid requirement
            // takes 10 units per tick. checkLifecycle relies on both of these.
            JsonArray requirements = new JsonArray(); JsonObject input = BasicRequirementType.ITEM.create("minecraft:coal", false, 1, 1F);
            input.add("nbt", JsonParser.parseString("{\"quality\":\">=3\"}")); input.addProperty("authorNote", "input metadata");
            requirements.add(input); requirements.add(FluidTickEditor.create("minecraft:water", false, 10)); source.add("requirements", requirements);
            // The rival matches the source except for its registry name, and it omits priority.
            // Ordering checks therefore compare the edited priority against the default of 0.
            Files.writeString(file, source.toString()); JsonObject rival = source.deepCopy(); rival.addProperty("registryName", id + "_competitor"); Files.writeString(competitor, rival.toString());
            // Reloading must come before the snapshot, or the menu would not list the new recipes.
            // Window id 26 is reused later as the correct window in the stale-request check.
            MachineReloadListener.reloadNow(); MenuMachineEditor menu = new MenuMachineEditor(26, player.m_150109_(), PktMachineEditorRequest.snapshot());
            player.f_36096_ = menu; RecipeOptionsEditor.Options defaultOptions = RecipeOptionsEditor.read(snapshot(menu, id));
            // The source omits priority and cancellation, so the editor has to show 0 and false.
            require(defaultOptions.priority() == 0 && !defaultOptions.cancel(), "omitted keys retain source defaults in editor");
            // merge builds a new object, so later checks confirm that neither the in-memory source
            // nor the file gains a priority key.
            JsonObject draft = RecipeOptionsEditor.merge(source, "draft", 80, new RecipeOptionsEditor.Options(-5, true, "worker", 1, false, false, java.util.List.of("preserve tooltips")));
            require(!source.has("priority") && !read(file).has("priority") && draft.get("priority").getAsInt() == -5, "local apply/cancel does not mutate source");
            // The copy is changed on purpose; a second fetch must still equal the original source.
            JsonObject detached = MachineReloadListener.getRecipeLoader().getRecipeSource(id); detached.addProperty("authorNote", "detached");
            require(MachineReloadListener.getRecipeLoader().getRecipeSource(id).equals(source), "loaded source accessor returns defensive copy");
            // The expected file is exactly what merge produces from the original source, so any
            // stray change to another key fails the equality check.
            save(player, edit(id, "&6高级配方", 80, -5, true), true); require(read(file).equals(RecipeOptionsEditor.merge(source, "&6高级配方", 80, new RecipeOptionsEditor.Options(-5, true, "worker", 1, false, false, java.util.List.of("preserve tooltips")))), "single save changes only presentation, duration, priority and cancellation policy");
            // The label is stored with an ampersand prefix, and the loaded display name is
            // expected to carry a section-sign prefix in its place.
            MachineRecipe loaded = MachineReloadListener.getRecipeLoader().getRecipe(id); require(loaded.priority() == -5 && loaded.cancelOnPerTickFailure() && loaded.recipeTime() == 80 && loaded.displayName().equals("§6高级配方") && loaded.maxThreads() == 1 && loaded.threadName().equals("worker") && !loaded.parallelized() && !loaded.loadJEI(), "options reload without changing other recipe policies");
            // Round-trips the loaded recipe through the client snapshot codec with an empty extra
            // map, checking that the new options survive it.
            MachineRecipe synced = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(loaded, Map.of())); require(synced.priority() == -5 && synced.cancelOnPerTickFailure() && synced.recipeTime() == 80, "client codec carries saved options");
            // Priority -5 sorts ahead of the competitor's 0 because search is ascending, so first
            // is true. The lifecycle check runs with cancellation on.
            checkOrder(machine, id, id + "_competitor", true); checkLifecycle(level, origin, id, true);
            // Priority 5 now places the competitor first. An empty label removes displayName from
            // the file rather than storing an empty string.
            save(player, edit(id, "", 40, 5, false), true); require(!read(file).has("displayName") && !MachineReloadListener.getRecipeLoader().getRecipe(id).cancelOnPerTickFailure(), "clear label and disable cancellation");
            checkOrder(machine, id, id + "_competitor", false); checkLifecycle(level, origin, id, false);
            // The two int extremes check that the full signed range survives. For 0 the ordering
            // check is skipped, because it ties with the competitor.
            for (int priority : List.of(Integer.MIN_VALUE, Integer.MAX_VALUE, 0)) {
                save(player, edit(id, "", 40, priority, false), true); require(MachineReloadListener.getRecipeLoader().getRecipe(id).priority() == priority, "full signed integer priority survives wire/reload");
                if (priority != 0) checkOrder(machine, id, id + "_competitor", priority < 0);
            }
            // This text is the baseline for the rejected saves that follow.
            String before = Files.readString(file);
            // Zero, negative and very large durations must all be refused.
            for (int ticks : List.of(0, -1, 2_000_000_001)) {
                save(player, edit(id, "bad", ticks, 0, false), false);
            }
            // This 201-character label is sent straight to process without the encode and decode
            // round trip that save uses.
            PktMachineEditorRecipeOptions oversized = edit(id, "x".repeat(201), 20, 0, false); require(!PktMachineEditorRequest.process(player, new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), oversized)).result().success(), "oversized label rejected server-side");
            // The equality check covers every rejected save since the baseline, including this one
            // for an unknown recipe id.
            save(player, edit(id + "_missing", "bad", 20, 0, false), false); require(Files.readString(file).equals(before), "invalid presentation/duration/id never writes source");
            // The file changes outside the loader, so the save must fail when the on-disk source
            // no longer matches the loaded copy. reload then syncs both the loader and the menu
            // snapshot.
            JsonObject external = read(file); external.addProperty("authorNote", "external edit"); Files.writeString(file, external.toString()); save(player, edit(id, "bad", 20, -100, true), false); require(read(file).equals(external), "full source comparison rejects unreloaded changes outside edited fields"); reload(menu);
            // Once reloaded, the same kind of edit succeeds and keeps the external note.
            save(player, edit(id, "reloaded", 30, -100, false), true); require(read(file).get("authorNote").getAsString().equals("external edit"), "external metadata retained after reload");
            // A recipe listing several machines is loaded as one variant per owner ("_sub_<n>").
            JsonObject sharedSource = source.deepCopy(); JsonArray owners = new JsonArray(); owners.add(machine); owners.add(other); sharedSource.add("machine", owners); sharedSource.addProperty("registryName", id + "_shared"); Files.writeString(shared, sharedSource.toString());
            // Saving the sub_0 variant must update sub_1 too, since both come from one file, and
            // the owner array must stay as written.
            reload(menu); save(player, edit(id + "_shared_sub_0", "shared", 60, -20, true), true); MachineRecipe otherRecipe = MachineReloadListener.getRecipeLoader().getRecipe(id + "_shared_sub_1"); require(otherRecipe.priority() == -20 && otherRecipe.cancelOnPerTickFailure() && otherRecipe.recipeTime() == 60 && read(shared).get("machine").equals(owners), "shared source saves all machine variants without rewriting owner list");
            // This edit changes the thread name and sets maxThreads to 0. The priority and
            // cancellation saved by the previous edit must remain.
            save(player, new PktMachineEditorRecipeOptions(id + "_shared_sub_0", "shared", 60, -20, true, "shared core", 0, false, false, java.util.List.of("preserve tooltips")), true); otherRecipe = MachineReloadListener.getRecipeLoader().getRecipe(id + "_shared_sub_1"); require(otherRecipe.threadName().equals("shared core") && otherRecipe.maxThreads() == 0 && otherRecipe.priority() == -20 && otherRecipe.cancelOnPerTickFailure() && read(shared).get("machine").equals(owners), "thread edits affect all shared variants without losing prior options");
            // The denied player gets its own menu built from the current snapshot, so only the
            // permission answer differs from a valid request.
            before = Files.readString(file); class DeniedEditorPlayer extends FakePlayer { DeniedEditorPlayer(ServerLevel level, GameProfile name) { super(level, name); } @Override public boolean m_20310_(int permissionLevel) { return false; } } DeniedEditorPlayer denied = new DeniedEditorPlayer(level, new GameProfile(UUID.randomUUID(), "OptionsDenied")); denied.f_36096_ = new MenuMachineEditor(26, denied.m_150109_(), menu.snapshot()); save(denied, edit(id, "bad", 20, 0, true), false);
            // With wrongWindow false the window is right but the revision is the literal "stale".
            // With true the revision is right but the window is 27. Both must fail.
            for (boolean wrongWindow : List.of(false, true)) require(!PktMachineEditorRequest.process(player, new PktMachineEditorRequest(wrongWindow ? 27 : 26, UUID.randomUUID(), wrongWindow ? EditorSaveState.revision(menu.snapshot()) : "stale", edit(id, "bad", 20, 0, true))).result().success(), "stale window/revision rejected");
            // The first recipe name the loader marks as not source-editable stands in for
            // generated recipes. It must expose no source, and saving to it must fail. The file
            // check then covers the denied, stale and generated attempts together.
            String readonly = MachineReloadListener.getRecipeLoader().getRecipeNames().stream().filter(name -> !MachineReloadListener.getRecipeLoader().isSourceEditable(name)).findFirst().orElseThrow(); require(MachineReloadListener.getRecipeLoader().getRecipeSource(readonly) == null, "generated sources do not expose editable document"); save(player, edit(readonly, "bad", 20, 0, true), false); require(Files.readString(file).equals(before), "denied/stale/generated writes leave file intact");
            // Saving priority 0 and cancellation false, which equal the omitted defaults, must not
            // add either key to the competitor file.
            save(player, edit(id + "_competitor", "", 20, 0, false), true); require(!read(competitor).has("priority") && !read(competitor).has("cancelIfPerTickFails"), "unchanged omitted defaults stay omitted");
            Modularmachinery.LOG.info("[MMCE][recipe-options-editor-regression] PASS: real wire/source/reload/snapshots, ascending priority/extreme integers, ordinary+factory cancel/pause/resume/no input refund, atomic name/time/options save, metadata/NBT/thread policies/shared owners/default omission/cancel, external-source/invalid/permission/window/revision/read-only rejection");
        } finally { player.f_36096_ = oldMenu; for (Path path : List.of(file, competitor, shared, machineFile, otherFile)) Files.deleteIfExists(path); MachineReloadListener.reloadNow(); }
    }

    /**
     * Reads the owner machine's recipe list in loader order. first true means id must appear
     * before competitor. With -5 against 0, id sits at the lower index.
     */
    private static void checkOrder(String machine, String id, String competitor, boolean first) {
        java.util.List<String> ids = MachineReloadListener.getRecipeLoader().getByMachine().get(machine).stream().map(MachineRecipe::registryName).toList();
        require(ids.indexOf(id) < ids.indexOf(competitor) == first, "source-style ascending search priority");
    }

    /**
     * Drives one controller tick and one factory-thread tick with the fluid requirement unmet. It
     * checks that the recipe is cancelled when cancel is true and paused otherwise, and that a
     * paused recipe resumes after the fluid is added.
     */
    private static void checkLifecycle(ServerLevel level, BlockPos origin, String id, boolean cancel) throws Exception {
        MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(id);
        // Index order matters: index 0 lands on origin and is read back as the controller, 1 is
        // the item bus, 2 the fluid hatch and 3 the factory controller.
        Block[] blocks = {RegistryBlocks.blockController.get(), RegistryBlocks.itemInputBus.get(), RegistryBlocks.fluidInputHatch.get(), RegistryBlocks.blockFactoryController.get()}; BlockState[] saved = new BlockState[4]; CompoundTag[] tags = new CompoundTag[4]; BlockPos[] positions = new BlockPos[4];
        // Block i is placed at offset i north of origin, and the controller is read back at
        // origin. Null entries in saved mean placement stopped early, and the finally block skips
        // them. Block entity data is kept in tags and its contents emptied, so that replacing it
        // drops nothing.
        try { for (int i = 0; i < 4; i++) { positions[i] = StructureMatcher.toWorldOffset(origin, Direction.NORTH, i, 0, 0); saved[i] = level.m_8055_(positions[i]); tags[i] = BlockDataSnapshot.take(level, positions[i]); level.m_7731_(positions[i], blocks[i].m_49966_(), 3); }
            // The pattern is built in memory with air parts at offsets 1 and 2, so the context
            // does not depend on the loaded machine file.
            MachinePattern pattern = new MachinePattern(); pattern.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:air")); pattern.addPart(new MachinePattern.Part(2, 0, 0, "minecraft:air"));
            DynamicMachine machine = new DynamicMachine(recipe.machine(), "Options fixture", pattern); MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            // These casts assume the placements above produced the expected block entities. Any
            // other entity type would throw ClassCastException here.
            IItemHandlerModifiable inventory = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(positions[1])).getInventory(); TileFluidTank tank = (TileFluidTank) level.m_7702_(positions[2]); TileController controller = (TileController) level.m_7702_(origin); TileFactoryController factory = (TileFactoryController) level.m_7702_(positions[3]);
            // The per-tick steps are private, so they are driven through reflection.
            var advance = MachineTicker.class.getDeclaredMethod("advance", TileController.class, MachineContext.class, java.util.List.class, RecipeCraftingContext.class); advance.setAccessible(true); var tick = FactoryTicker.class.getDeclaredMethod("tickThread", FactoryRecipeThread.class, TileFactoryController.class, DynamicMachine.class, MachineContext.class, java.util.List.class); tick.setAccessible(true);
            // The same sequence runs for the ordinary controller first, then for a factory thread.
            for (boolean useFactory : List.of(false, true)) {
                // A quality of 3 meets the ">=3" NBT condition. Emptying the tank makes the
                // per-tick fluid requirement fail on the next tick.
                ItemStack coal = new ItemStack(Items.f_42413_); coal.m_41784_().m_128405_("quality", 3); inventory.setStackInSlot(0, coal); tank.getTank().setFluid(FluidStack.EMPTY);
                // Starting with multiplier 1 takes the single matching stack, leaving the slot
                // empty.
                require(MachineTicker.consumeInputs(recipe.requirements(), context, 1) && inventory.getStackInSlot(0).m_41619_(), "start actually consumes NBT-matched input");
                FactoryRecipeThread thread = new FactoryRecipeThread(factory);
                // After the failed tick, cancellation ends the recipe and pausing keeps it active.
                // Either way the tick count stays at 0.
                if (useFactory) { thread.beginRecipe(id, recipe.recipeTime(), 1); tick.invoke(null, thread, factory, machine, context, java.util.List.of(recipe)); require(thread.hasActiveRecipe() != cancel && thread.getRecipeTicks() == 0, "factory observes saved failure policy"); }
                else { controller.beginRecipe(id, recipe.recipeTime(), 1); advance.invoke(null, controller, context, java.util.List.of(recipe), new RecipeCraftingContext(recipe)); require(controller.hasActiveRecipe() != cancel && controller.getRecipeTicks() == 0, "ordinary controller observes saved failure policy"); }
                // Only a paused recipe is refilled with 20 units. One advancing tick spends 10,
                // leaving 10 and moving the tick count to 1.
                require(inventory.getStackInSlot(0).m_41619_(), "per-tick failure never refunds spent start input"); if (!cancel) { tank.getTank().setFluid(new FluidStack(Fluids.f_76193_, 20)); if (useFactory) { tick.invoke(null, thread, factory, machine, context, java.util.List.of(recipe)); require(thread.getRecipeTicks() == 1, "factory resumes paused recipe"); } else { advance.invoke(null, controller, context, java.util.List.of(recipe), new RecipeCraftingContext(recipe)); require(controller.getRecipeTicks() == 1, "ordinary controller resumes paused recipe"); } require(tank.getTank().getFluidAmount() == 10, "resume pays one advancing fluid tick"); }
            }
        } finally { for (int i = 0; i < 4; i++) { if (saved[i] != null) { BlockDataSnapshot.restore(level, positions[i], saved[i], tags[i]); } } }
    }
    /**
     * Parses the file fresh on every call, so each check sees what is currently on disk.
     */
    private static JsonObject read(Path file) throws Exception { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }
    /**
     * Fixes the thread, JEI and tooltip fields to the source's values, so only label, duration,
     * priority and cancellation vary between edits.
     */
    private static PktMachineEditorRecipeOptions edit(String id, String name, int ticks, int priority, boolean cancel) { return new PktMachineEditorRecipeOptions(id, name, ticks, priority, cancel, "worker", 1, false, false, java.util.List.of("preserve tooltips")); }
    /**
     * The menu snapshot must be refreshed along with the loader, because save takes its revision
     * from menu.snapshot().
     */
    private static void reload(MenuMachineEditor menu) { MachineReloadListener.reloadNow(); menu.setSnapshot(PktMachineEditorRequest.snapshot()); }
    /**
     * Searches every machine's recipe list in the menu snapshot for the given name, and throws
     * AssertionError if none matches.
     */
    private static JsonObject snapshot(MenuMachineEditor menu, String id) { for (JsonElement machine : JsonParser.parseString(menu.snapshot()).getAsJsonObject().getAsJsonArray("machines")) for (JsonElement recipe : machine.getAsJsonObject().getAsJsonArray("recipes")) if (id.equals(recipe.getAsJsonObject().get("name").getAsString())) return recipe.getAsJsonObject(); throw new AssertionError("Missing options editor snapshot"); }
    /**
     * Sends the mutation through a full encode and decode before processing, with the revision
     * taken from the player's open menu. On success the menu snapshot must already equal a fresh
     * server snapshot, which shows the reload happened before the reply. The buffer is released
     * even when a check throws.
     */
    private static void save(FakePlayer player, Object mutation, boolean expected) { MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_; PktMachineEditorRequest request = new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), mutation); FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer()); try { PktMachineEditorRequest.encode(request, buffer); var reply = PktMachineEditorRequest.process(player, PktMachineEditorRequest.decode(buffer)); require(reply.result().success() == expected, "save result: " + reply.result().message()); if (expected) require(reply.snapshot() != null && menu.snapshot().equals(PktMachineEditorRequest.snapshot()), "reload precedes confirmation"); } finally { buffer.release(); } }
    /**
     * Prefixes every failure so the source of the error is clear in logs.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new AssertionError("Recipe options: " + message); }
}
