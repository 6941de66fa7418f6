/*
 * Runs an in-world regression check of the recipe editor's thread-name and max-thread settings,
 * from the network save path through to factory recipe starts. It writes a throwaway machine file
 * and recipe JSON, reloads, then drives saves through a fake player whose open menu is a machine
 * editor. After checking the saved JSON and snapshot, it places a factory controller, input bus,
 * output bus and parallel controller and calls the factory's private start method to see which
 * settings let a recipe start. Any failed check throws AssertionError, and the finally block
 * restores the blocks, the menu and the data files, then reloads.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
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
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.TileParallelController;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class RecipeThreadEditorRegressionChecks {

    private RecipeThreadEditorRegressionChecks() {
    }

    /**
     * Needs writable recipe and machinery directories and room at origin for four blocks toward
     * north; a fresh random id per run keeps its files from colliding with earlier ones.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        // Hyphens are stripped so the UUID forms one token, used as machine name, registry name
        // and file stem alike.
        String id = "thread_editor_" + UUID.randomUUID().toString().replace("-", "");
        Path file = ModDataHolder.INSTANCE.getRecipeDirectory().toPath().resolve(id + ".json");
        Path machineFile = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(id + ".json");
        // Fake player that passes every permission check so editor saves are accepted
        class ThreadEditorPlayer extends FakePlayer {
            ThreadEditorPlayer(ServerLevel level, GameProfile name) {
                super(level, name);
            }

            @Override
            public boolean m_20310_(int permissionLevel) {
                return true;
            }
        }
        ThreadEditorPlayer player = new ThreadEditorPlayer(level, new GameProfile(UUID.randomUUID(), "ThreadEditor"));
        // Kept so the finally block can reinstall the player's previous menu after the editor menu
        // replaces it.
        AbstractContainerMenu oldMenu = player.f_36096_;
        // Order matters: index 0 is the factory controller, read later at origin itself, index 1
        // the input bus whose slot is counted, and index 3 the parallel controller.
        Block[] blocks = {
                RegistryBlocks.blockFactoryController.get(),
                RegistryBlocks.itemInputBus.get(),
                RegistryBlocks.itemOutputBus.get(),
                RegistryBlocks.parallelController.get()
        };
        // Filled per index during placement; an entry of before stays null when its block was
        // never placed, which the finally block uses to skip restoring it.
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] tags = new CompoundTag[blocks.length];
        BlockPos[] positions = new BlockPos[blocks.length];
        try {
            // Minimal machine definition so the recipe's machine reference resolves on reload.
            Files.writeString(machineFile, "{\"parts\":[{\"x\":1,\"elements\":\"minecraft:air\"}]}");
            JsonObject source = new JsonObject();
            source.addProperty("machine", id);
            source.addProperty("registryName", id);
            source.addProperty("recipeTime", 100);
            // A field the options panel never edits; the whole-object comparison with merge output
            // later requires it to survive every save.
            source.addProperty("authorNote", "preserve thread metadata");
            JsonArray requirements = new JsonArray();
            requirements.add(BasicRequirementType.ITEM.create("minecraft:coal", false, 1, 1.0F));
            requirements.add(BasicRequirementType.ITEM.create("minecraft:diamond", true, 1, 1.0F));
            source.add("requirements", requirements);
            Files.writeString(file, source.toString());
            // Reload first so the recipe loader and the editor snapshot both know the new recipe
            // before any save.
            MachineReloadListener.reloadNow();

            // save() reads the menu back from the player, so it must be installed before the first
            // save.
            MenuMachineEditor menu = new MenuMachineEditor(
                    28, player.m_150109_(), PktMachineEditorRequest.snapshot());
            player.f_36096_ = menu;

            // Panel defaults are an empty name and -1 max threads, which later saves use as the
            // unset values.
            RecipeOptionsEditor.Options defaults = RecipeOptionsEditor.read(new JsonObject());
            require(defaults.threadName().isEmpty() && defaults.maxThreads() == -1,
                    "source defaults in panel");
            // merge yields a new object with maxThreads 0, while the source object and the file
            // must still lack threadName.
            JsonObject local = RecipeOptionsEditor.merge(source, "", 100,
                    new RecipeOptionsEditor.Options(0, false, "draft", 0, true, true, List.of()));
            require(!source.has("threadName") && !read(file).has("threadName")
                            && local.get("maxThreads").getAsInt() == 0,
                    "local thread draft never mutates source");
            // Saving values equal to the defaults into a file that lacks both keys must not add
            // them.
            save(player, edit(id, "", -1), true);
            require(!read(file).has("threadName") && !read(file).has("maxThreads"),
                    "unchanged omitted defaults stay omitted");

            // Cases: a plain name, non-ASCII text with a space, leading and trailing spaces, and a
            // 256-character name, each paired with Integer.MAX_VALUE as the top of the int range.
            for (String name : List.of("Worker", "炉心 一线", " worker ", "x".repeat(256))) {
                save(player, edit(id, name, Integer.MAX_VALUE), true);
                MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(id);
                require(recipe.threadName().equals(name)
                                && recipe.maxThreads() == Integer.MAX_VALUE,
                        "Unicode/space/length/int boundaries survive wire/reload");
                JsonObject expected = RecipeOptionsEditor.merge(source, "", 100,
                        new RecipeOptionsEditor.Options(0, false, name, Integer.MAX_VALUE, true, true, List.of()));
                // The file must equal exactly what merge builds from the original source with only
                // name and limit set, so drift in any other field fails.
                require(read(file).equals(expected),
                        "only selected recipe policies changed");
                // The name is matched as raw text inside the snapshot string.
                require(menu.snapshot().contains("\"threadName\":\"" + name + "\""),
                        "authoritative snapshot carries thread name");
            }
            // Baseline text; after each rejected save below the file must still match it exactly.
            String saved = Files.readString(file);
            // Rejected inputs: limits below -1, and names holding a newline, a tab or the DEL
            // character; save() asserts each reply reports failure.
            for (PktMachineEditorRecipeOptions bad : List.of(
                    edit(id, "worker", -2),
                    edit(id, "worker", Integer.MIN_VALUE),
                    edit(id, "bad\nname", 1),
                    edit(id, "bad\tname", 1),
                    edit(id, "bad\u007fname", 1))) {
                save(player, bad, false);
            }
            // 257 characters is one past the longest name accepted above; this request skips the
            // encode and decode round trip and goes straight to process.
            PktMachineEditorRecipeOptions oversized = edit(id, "x".repeat(257), 1);
            require(!PktMachineEditorRequest.process(player, new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), oversized)).result().success(),
                    "server rejects oversized name before writing");
            require(Files.readString(file).equals(saved), "invalid thread settings do not write file");

            // Block i goes i steps from origin toward north; its current state and block data are
            // captured before placement so finally can put them back.
            for (int i = 0; i < blocks.length; i++) {
                positions[i] = StructureMatcher.toWorldOffset(origin, Direction.NORTH, i, 0, 0);
                before[i] = level.m_8055_(positions[i]);
                tags[i] = BlockDataSnapshot.take(level, positions[i]);
                level.m_7731_(positions[i], blocks[i].m_49966_(), 3);
            }
            TileFactoryController factory = (TileFactoryController) level.m_7702_(origin);
            IItemHandlerModifiable input = (IItemHandlerModifiable)
                    ((TileItemBus) level.m_7702_(positions[1])).getInventory();
            TileParallelController parallel = (TileParallelController) level.m_7702_(positions[3]);
            // Together with the machine's internal parallelism of 2, the check below expects a
            // batch of 4, within the maximum of 128.
            parallel.setParallelism(2);
            // Pattern covers offsets 1 to 3; offset 0 is the controller itself.
            MachinePattern pattern = new MachinePattern();
            for (int i = 1; i < blocks.length; i++) {
                pattern.addPart(new MachinePattern.Part(i, 0, 0, "minecraft:air"));
            }
            DynamicMachine machine = new DynamicMachine(id, "Thread editor fixture", pattern);
            machine.setInternalParallelism(2);
            machine.setMaxParallelism(128);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH,
                    machine, new MachineVariables(), pattern);
            int batch = MachineTicker.machineParallelism(machine, context);
            require(batch == 4, "machine and controller batch ceiling");
            factory.setFactoryCeiling(3, batch);
            // 64 items give room for several batches of 4 and a known count to compare against.
            input.setStackInSlot(0, new ItemStack(Items.f_42413_, 64));

            // The method is private, so it is reached by reflection and invoked with a null
            // receiver as a static call.
            Method start = FactoryTicker.class.getDeclaredMethod("startOneRecipe",
                    TileFactoryController.class, DynamicMachine.class,
                    MachineContext.class, List.class);
            start.setAccessible(true);

            // The recipe is pinned to "Worker" with no limit while no core preset exists yet; it
            // must not start in a dynamic thread, so no input is taken.
            save(player, edit(id, "Worker", -1), true);
            start.invoke(null, factory, machine, context,
                    List.of(MachineReloadListener.getRecipeLoader().getRecipe(id)));
            require(factory.getActiveThreadCount() == 0
                            && input.getStackInSlot(0).m_41613_() == 64,
                    "named recipe cannot spill to dynamic pool");

            // A lower-case preset must not match the recipe's "Worker".
            machine.addCoreThreadPreset("worker", List.of());
            factory.syncCoreThreadPresets(machine.getCoreThreadPresets());
            start.invoke(null, factory, machine, context,
                    List.of(MachineReloadListener.getRecipeLoader().getRecipe(id)));
            require(factory.getActiveThreadCount() == 0,
                    "thread name comparison is case sensitive");
            // Removed so only a "Worker" preset is tested next.
            machine.removeCoreThreadPreset("worker");

            // Right name, but the preset's recipe list names only another id, so the start must
            // still be refused.
            machine.addCoreThreadPreset("Worker", List.of("other_recipe"));
            factory.syncCoreThreadPresets(machine.getCoreThreadPresets());
            start.invoke(null, factory, machine, context,
                    List.of(MachineReloadListener.getRecipeLoader().getRecipe(id)));
            require(factory.getActiveThreadCount() == 0,
                    "matching name still respects core recipe set");
            // Re-adding "Worker" with an empty list replaces the restricted preset; the loop below
            // expects starts to succeed under it.
            machine.addCoreThreadPreset("Worker", List.of());
            factory.syncCoreThreadPresets(machine.getCoreThreadPresets());

            // Limit 0 must block the start even with a matching core preset.
            save(player, edit(id, "Worker", 0), true);
            start.invoke(null, factory, machine, context,
                    List.of(MachineReloadListener.getRecipeLoader().getRecipe(id)));
            require(factory.getActiveThreadCount() == 0
                            && input.getStackInSlot(0).m_41613_() == 64,
                    "zero recipe limit disables core starts too");

            // Pinned and unpinned names each run with no limit, one and eight.
            for (String name : List.of("Worker", "")) {
                for (int limit : List.of(-1, 1, 8)) {
                    // Resets the ceiling to one batch, since the previous pass raised it to two.
                    factory.setFactoryCeiling(3, batch);
                    save(player, edit(id, name, limit), true);
                    MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(id);
                    // A successful start must take exactly one batch from the slot, e.g. 64 to 60
                    // on the first pass.
                    int remaining = input.getStackInSlot(0).m_41613_();
                    start.invoke(null, factory, machine, context, List.of(recipe));
                    require(factory.getActiveThreadCount() == 1
                                    && input.getStackInSlot(0).m_41613_() == remaining - batch,
                            "saved thread policy preserves full batch input");
                    // orElseThrow throws if no thread holds an active recipe, failing the run.
                    FactoryRecipeThread active = factory.getFactoryRecipeThreadList().stream()
                            .filter(t -> t.hasActiveRecipe()).findFirst().orElseThrow();
                    // For the empty name only the parallelism is checked.
                    require(active.getParallelism() == batch
                                    && (name.isEmpty() || active.getThreadName().equals(name)),
                            "selected thread retains batch and name");
                    // Doubling the ceiling leaves room for a second batch, so a refused second
                    // start shows the recipe itself blocks duplicates, not the budget.
                    factory.setFactoryCeiling(3, batch * 2);
                    require(factory.getAvailableParallelism() >= batch,
                            "duplicate test retains spare batch budget");
                    start.invoke(null, factory, machine, context, List.of(recipe));
                    require(factory.getActiveThreadCount() == 1
                                    && input.getStackInSlot(0).m_41613_() == remaining - batch,
                            "even positive source limits above one cannot duplicate an active recipe");
                    // Saving limit 0 while the run is active must leave the thread holding its
                    // recipe and batch.
                    save(player, edit(id, name, 0), true);
                    require(active.hasActiveRecipe() && active.getParallelism() == batch,
                            "saving zero limit does not discard paid run");
                    // Frees the thread so the next pass starts with no active threads.
                    active.abandonRecipe();
                }
            }

            // With no name, limit 0 must also keep the recipe from starting.
            save(player, edit(id, "", 0), true);
            start.invoke(null, factory, machine, context,
                    List.of(MachineReloadListener.getRecipeLoader().getRecipe(id)));
            require(factory.getActiveThreadCount() == 0,
                    "zero disables unpinned factory recipe");
            save(player, edit(id, "", -1), true);
            // Unlike the first default save, both keys are now present in the file and must stay
            // as explicit empty name and -1.
            require(read(file).get("threadName").getAsString().isEmpty()
                            && read(file).get("maxThreads").getAsInt() == -1,
                    "clear name and reset limit retain explicit source fields");
            Modularmachinery.LOG.info("[MMCE][recipe-thread-editor-regression] PASS: real wire/save/reload/snapshot, Unicode/space/default/boundary/invalid settings, dynamic/core/name/case/recipe-set filtering, zero blocks both pools, distinct identities with spare budget, machine+controller batches, paid-run retention");
        } finally {
            // Runs whether or not a check failed; only indexes whose state was captured are
            // restored.
            player.f_36096_ = oldMenu;
            for (int i = 0; i < blocks.length; i++) {
                if (before[i] != null) {
                    BlockDataSnapshot.restore(level, positions[i], before[i], tags[i]);
                }
            }
            // Both files are deleted before the reload so the throwaway recipe and machine drop
            // out of the loaded data.
            Files.deleteIfExists(file);
            Files.deleteIfExists(machineFile);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * Parses the file afresh on every call, so each check sees the current disk contents.
     */
    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * All fields but name and limit match the options passed to merge in the expected-value check,
     * so those two are the only changes.
     */
    private static PktMachineEditorRecipeOptions edit(String id, String name, int limit) {
        return new PktMachineEditorRecipeOptions(id, "", 100, 0, false, name, limit,
                true, true, List.of());
    }

    /**
     * Uses the menu's id and the revision of its current snapshot so the request matches server
     * state, and round-trips it through a buffer so the wire format is exercised too.
     */
    private static void save(FakePlayer player, Object mutation, boolean expected) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        PktMachineEditorRequest request = new PktMachineEditorRequest(
                menu.f_38840_, UUID.randomUUID(), EditorSaveState.revision(menu.snapshot()), mutation);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(request, buffer);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(
                    player, PktMachineEditorRequest.decode(buffer));
            require(reply.result().success() == expected, "save result: " + reply.result().message());
            if (expected) {
                // On success the menu's snapshot must already equal the server's current snapshot
                // when the reply arrives.
                require(reply.snapshot() != null
                                && menu.snapshot().equals(PktMachineEditorRequest.snapshot()),
                        "reload precedes confirmation");
            }
        } finally {
            // Released in finally so the buffer is freed even when a check throws.
            buffer.release();
        }
    }

    private static void require(boolean ok, String message) {
        // Prefixes every failure message so it is traceable to this suite.
        if (!ok) throw new AssertionError("Recipe thread editor: " + message);
    }
}
