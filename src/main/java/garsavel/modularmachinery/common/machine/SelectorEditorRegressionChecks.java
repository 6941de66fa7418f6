/*
 * Runs an end-to-end regression scenario for selector-tag edits in the machine editor. It writes
 * temporary machine and recipe JSON files, reloads them, and drives each edit through a real
 * packet encode, decode and process round trip as a fake player. It then checks file contents,
 * loaded recipes, menu snapshots and in-world item routing. run installs a menu on the fake
 * player, and save reads that menu to build every request. reload must follow any outside file
 * change so the menu's snapshot revision matches the server again. Each failed check throws
 * AssertionError through require, and finally blocks delete fixtures, reload and restore world
 * blocks.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockBus;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.SelectorBindingEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.network.PktMachineEditorSelector;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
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
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.items.IItemHandlerModifiable;

/** Selector editor sync, persistence, routing and rejection checks for root and shared recipe sources. */
public final class SelectorEditorRegressionChecks {
    /**
     * Static-only holder; never instantiated.
     */
    private SelectorEditorRegressionChecks() {}

    /**
     * Names for every fixture come from a fresh UUID with its dashes removed, so files and
     * registry names cannot match leftovers from an earlier run. The first failed check aborts the
     * run with an AssertionError.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        String id = "selector_editor_" + UUID.randomUUID().toString().replace("-", "");
        String machine = id + "_machine";
        String otherMachine = id + "_other";
        Path directory = ModDataHolder.INSTANCE.getRecipeDirectory().toPath();
        Path file = directory.resolve(id + ".json");
        Path sharedFile = directory.resolve(id + "_shared.json");
        Path machineFile = ModDataHolder.INSTANCE.getMachineryDirectory().toPath().resolve(machine + ".json");
        Path otherFile = machineFile.resolveSibling(otherMachine + ".json");
        // The overridden permission check accepts any level, so requests from this player pass the
        // server-side permission gate; DeniedSelectorPlayer further down is identical except that
        // it answers false.
        class SelectorEditorPlayer extends FakePlayer {
            SelectorEditorPlayer(ServerLevel world, GameProfile profile) { super(world, profile); }
            @Override public boolean m_20310_(int permissionLevel) { return true; }
        }
        SelectorEditorPlayer player = new SelectorEditorPlayer(level, new GameProfile(UUID.randomUUID(), "SelectorEditor"));
        // Kept so the finally block can put back whatever menu was open before run replaced it
        // with the editor menu.
        AbstractContainerMenu oldMenu = player.f_36096_;
        try {
            // Red and blue each tag two of the four parts at x 1 to 4, so the option list must
            // deduplicate them. The dynamic pattern adds a "dynamic" part and a "cap" end part,
            // which must also appear as choices.
            JsonObject definition = JsonParser.parseString("""
                {"parts":[{"x":1,"elements":"minecraft:air","selector-tag":"red"},
                  {"x":2,"elements":"minecraft:air","selector-tag":"blue"},
                  {"x":3,"elements":"minecraft:air","selector-tag":"red"},
                  {"x":4,"elements":"minecraft:air","selector-tag":"blue"}],
                 "dynamic-patterns":[{"name":"extension","faces":["north"],"minSize":0,"maxSize":2,
                  "parts":[{"x":6,"elements":"minecraft:air","selector-tag":"dynamic"}],
                  "parts-end":[{"x":7,"elements":"minecraft:air","selector-tag":"cap"}]}]}
                """).getAsJsonObject();
            Files.writeString(machineFile, definition.toString());
            // The second machine only has a red part, so a recipe shared by both machines can only
            // offer red.
            JsonObject otherDefinition = JsonParser.parseString("""
                {"parts":[{"x":1,"elements":"minecraft:air","selector-tag":"red"}]}
                """).getAsJsonObject();
            Files.writeString(otherFile, otherDefinition.toString());

            // Besides the basics, the source carries an author note, trigger fields and an NBT
            // filter. A selector save must keep all of them, and the exact-equality check after
            // the first save depends on that.
            JsonObject source = new JsonObject();
            source.addProperty("machine", machine);
            source.addProperty("registryName", id);
            source.addProperty("recipeTime", 20);
            source.addProperty("authorNote", "recipe metadata");
            JsonArray requirements = new JsonArray();
            // Requirement 0 asks for 2 coal whose quality tag matches ">=3". Requirement 1 is
            // created with true and later acts as the diamond output in checkRuntime.
            JsonObject input = BasicRequirementType.ITEM.create("minecraft:coal", false, 2, 1F);
            input.addProperty("authorNote", "input metadata");
            input.addProperty("triggerTime", 4);
            input.addProperty("triggerRepeatable", true);
            input.add("nbt", JsonParser.parseString("{\"quality\":\">=3\"}"));
            input.add("nbt-display", JsonParser.parseString("{\"quality\":3}"));
            requirements.add(input);
            requirements.add(BasicRequirementType.ITEM.create("minecraft:diamond", true, 1, 1F));
            source.add("requirements", requirements);
            Files.writeString(file, source.toString());

            // Reloading makes the new machine and recipe visible before the menu snapshot is built
            // from server state.
            MachineReloadListener.reloadNow();
            require(MachineReloadListener.getLoader().findByName(machine) != null, "fixture machine loaded");
            // The menu is installed as the player's open container because save and process look
            // up the request's window through it.
            MenuMachineEditor menu = new MenuMachineEditor(23, player.m_150109_(), PktMachineEditorRequest.snapshot());
            player.f_36096_ = menu;
            JsonObject snapshot = snapshot(menu, id);
            // The expected list is sorted and deduplicated: two red and two blue parts plus the
            // dynamic and cap sections collapse to blue, cap, dynamic, red.
            List<String> options = snapshot.getAsJsonArray("selectorTags").asList().stream()
                    .map(JsonElement::getAsString).toList();
            require(options.equals(List.of("blue", "cap", "dynamic", "red")),
                    "stable deduplicated groups include dynamic sections and caps");
            require(snapshot.getAsJsonArray("requirements").get(0).getAsJsonObject()
                    .get("editableSelector").getAsBoolean(), "advanced NBT source permits isolated selector edits without flattening contents");
            require(SelectorBindingEditor.options(MachineReloadListener.getLoader().findByName(machine)).equals(options),
                    "server and snapshot choices agree");

            // merge must return a detached copy: the result carries the tag while the input object
            // and the file on disk stay unchanged.
            String before = Files.readString(file);
            JsonObject detached = SelectorBindingEditor.merge(input, "red", options); // cancelled/unsaved draft
            require(detached.get("selector-tag").getAsString().equals("red")
                    && !input.has("selector-tag") && Files.readString(file).equals(before),
                    "cancelled selector draft does not mutate document or source");

            // expected is the untouched source plus exactly one field, so any other rewrite,
            // reordering or dropped key fails the equality check.
            save(player, new PktMachineEditorSelector(id, 0, "red"), true);
            JsonObject expected = source.deepCopy();
            expected.getAsJsonArray("requirements").get(0).getAsJsonObject().addProperty("selector-tag", "red");
            require(read(file).equals(expected), "selector edit changes only its single field, preserving NBT, triggers, ID and metadata");
            // Index 1 is the diamond output; with input red and output blue saved, checkRuntime
            // can check routing in both directions.
            save(player, new PktMachineEditorSelector(id, 1, "blue"), true);
            checkRuntime(level, origin, id, machine);

            MachineRecipe loaded = MachineReloadListener.getRecipeLoader().getRecipe(id);
            // Encodes the loaded recipe and decodes it again, so tags and the NBT pattern must
            // survive the client sync format.
            MachineRecipe synced = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(loaded, Map.of()));
            require(synced.requirements().get(0).getSelectorTag().equals("red")
                    && synced.requirements().get(1).getSelectorTag().equals("blue")
                    && ((RequirementItem) synced.requirements().get(0)).getNbt().pattern() != null,
                    "network snapshots preserve routing and NBT");

            before = Files.readString(file);
            // Covers wrong case, an unknown tag, leading or trailing whitespace, "mode", an
            // embedded newline and a 257-character string. The oversized string skips the wire
            // round trip and goes straight to process, so the server-side rejection is checked on
            // its own.
            for (String invalid : List.of("Red", "missing", " red", "red ", "mode", "red\n", "x".repeat(257))) {
                PktMachineEditorSelector packet = new PktMachineEditorSelector(id, 0, invalid);
                if (invalid.length() > 256) {
                    require(!PktMachineEditorRequest.process(player, new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(),
                            EditorSaveState.revision(menu.snapshot()), packet)).result().success(), "oversized tag rejected server-side");
                } else save(player, packet, false);
            }
            // -1 is negative, 2 is one past the recipe's two requirements, and 512 is far out of
            // range.
            for (int index : List.of(-1, 2, 512)) save(player, new PktMachineEditorSelector(id, index, "red"), false);
            require(Files.readString(file).equals(before), "invalid tags and indices never write source");

            // An unknown tag written straight to disk and reloaded must still be saveable as-is.
            // Saving an empty string then removes the field, so the loaded requirement's tag
            // becomes null again.
            JsonObject legacy = read(file);
            legacy.getAsJsonArray("requirements").get(0).getAsJsonObject().addProperty("selector-tag", "legacy");
            Files.writeString(file, legacy.toString());
            reload(menu);
            save(player, new PktMachineEditorSelector(id, 0, "legacy"), true);
            save(player, new PktMachineEditorSelector(id, 0, ""), true);
            require(!read(file).getAsJsonArray("requirements").get(0).getAsJsonObject().has("selector-tag")
                    && MachineReloadListener.getRecipeLoader().getRecipe(id).requirements()
                    .get(0).getSelectorTag() == null, "unrestricted removes field and restores root component routing");

            // The file changes on disk without a reload, so the menu revision still matches but
            // the loaded requirement no longer reflects the source. The edit must be refused and
            // the file left as written; after a reload the same edit succeeds.
            JsonObject changedOutside = read(file);
            changedOutside.getAsJsonArray("requirements").get(0).getAsJsonObject().addProperty("amount", 3);
            Files.writeString(file, changedOutside.toString());
            save(player, new PktMachineEditorSelector(id, 0, "red"), false);
            require(read(file).equals(changedOutside), "unreloaded source changes cannot target a stale loaded requirement");
            reload(menu);
            save(player, new PktMachineEditorSelector(id, 0, "red"), true);

            // A machine array makes the loader produce one recipe per machine, addressed as
            // _shared_sub_0 and _shared_sub_1. Blue is refused because the other machine lacks it,
            // while red must reach both variants.
            JsonObject shared = source.deepCopy();
            JsonArray machines = new JsonArray();
            machines.add(machine); machines.add(otherMachine);
            shared.add("machine", machines);
            shared.addProperty("registryName", id + "_shared");
            Files.writeString(sharedFile, shared.toString());
            reload(menu);
            String sharedId = id + "_shared_sub_0";
            require(SelectorBindingEditor.options(sharedId, MachineReloadListener.getLoader(),
                    MachineReloadListener.getRecipeLoader()).equals(List.of("red")), "shared recipe file offers only groups present in all target machines");
            save(player, new PktMachineEditorSelector(sharedId, 0, "blue"), false);
            save(player, new PktMachineEditorSelector(sharedId, 0, "red"), true);
            require(MachineReloadListener.getRecipeLoader().getRecipe(id + "_shared_sub_1")
                    .requirements().get(0).getSelectorTag().equals("red"), "shared file reload consistently updates all machine variants");

            before = Files.readString(file);
            // This player fails every permission check but holds a valid editor menu, so only the
            // permission gate can reject its save.
            class DeniedSelectorPlayer extends FakePlayer {
                DeniedSelectorPlayer(ServerLevel world, GameProfile profile) { super(world, profile); }
                @Override public boolean m_20310_(int permissionLevel) { return false; }
            }
            DeniedSelectorPlayer denied = new DeniedSelectorPlayer(level, new GameProfile(UUID.randomUUID(), "SelectorDenied"));
            denied.f_36096_ = new MenuMachineEditor(23, denied.m_150109_(), menu.snapshot());
            save(denied, new PktMachineEditorSelector(id, 0, "blue"), false);
            // With false the window id is correct but the revision is the literal "stale"; with
            // true the revision is current but the window id is off by one.
            for (boolean wrongWindow : List.of(false, true)) {
                PktMachineEditorRequest request = new PktMachineEditorRequest(wrongWindow ? menu.f_38840_ + 1 : menu.f_38840_,
                        UUID.randomUUID(), wrongWindow ? EditorSaveState.revision(menu.snapshot()) : "stale",
                        new PktMachineEditorSelector(id, 0, "blue"));
                require(!PktMachineEditorRequest.process(player, request).result().success(), "stale revision/wrong window rejected");
            }
            // Takes the first loaded recipe whose source is not editable; orElseThrow fails the
            // run if every recipe is editable.
            String readonly = MachineReloadListener.getRecipeLoader().getRecipeNames().stream()
                    .filter(name -> !MachineReloadListener.getRecipeLoader().isSourceEditable(name)).findFirst().orElseThrow();
            save(player, new PktMachineEditorSelector(readonly, 0, ""), false);
            require(Files.readString(file).equals(before), "denied/stale/read-only edits leave source intact");
            Modularmachinery.LOG.info("[MMCE][selector-editor-regression] PASS: authenticated wire/source/reload/snapshot, exact red input/blue output/NBT routing, dynamic/cap options/shared-source intersection, isolated-field preservation/cancel/clear/legacy, stale disk/index/tag/permission/window/read-only rejection");
        } finally {
            // Restores the menu, removes all four fixtures and reloads so no test machine or
            // recipe stays registered; deleteIfExists tolerates files never written.
            player.f_36096_ = oldMenu;
            Files.deleteIfExists(file);
            Files.deleteIfExists(sharedFile);
            Files.deleteIfExists(machineFile);
            Files.deleteIfExists(otherFile);
            MachineReloadListener.reloadNow();
        }
    }

    /**
     * Places input buses at x 1 and 2 and output buses at x 3 and 4 north of origin, matching the
     * red, blue, red, blue part tags. It then checks the saved tags directly through the
     * requirement and MachineTicker, without running a full machine.
     */
    private static void checkRuntime(ServerLevel level, BlockPos origin, String id, String machineId) {
        DynamicMachine machine = MachineReloadListener.getLoader().findByName(machineId);
        MachineRecipe recipe = MachineReloadListener.getRecipeLoader().getRecipe(id);
        BlockState[] saved = new BlockState[4];
        CompoundTag[] savedData = new CompoundTag[4];
        BlockPos[] positions = new BlockPos[4];
        try {
            for (int index = 0; index < 4; index++) {
                positions[index] = StructureMatcher.toWorldOffset(origin, Direction.NORTH, index + 1, 0, 0);
                saved[index] = level.m_8055_(positions[index]);
                // State and block data are captured before each overwrite, so the finally block
                // restores only positions that were actually saved, even after a mid-loop failure.
                savedData[index] = BlockDataSnapshot.take(level, positions[index]);
                level.m_7731_(positions[index], (index < 2
                        ? RegistryBlocks.itemInputBus : RegistryBlocks.itemOutputBus).get().m_49966_(), 3);
            }
            IItemHandlerModifiable red = bus(level, positions[0]);
            IItemHandlerModifiable blue = bus(level, positions[1]);
            IItemHandlerModifiable redOut = bus(level, positions[2]);
            IItemHandlerModifiable blueOut = bus(level, positions[3]);
            // Every slot is emptied first so leftovers at these positions cannot satisfy or block
            // the checks.
            for (IItemHandlerModifiable inv : List.of(red, blue, redOut, blueOut))
                for (int index = 0; index < inv.getSlots(); index++) inv.setStackInSlot(index, ItemStack.f_41583_);
            // Quality 3 satisfies the ">=3" filter, but the stack sits in the blue bus while the
            // input is tagged red, so it must not count.
            ItemStack coal = new ItemStack(Items.f_42413_, 8);
            coal.m_41784_().m_128405_("quality", 3);
            blue.setStackInSlot(0, coal);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine,
                    new MachineVariables(), machine.getPattern());
            Requirement requirement = recipe.requirements().get(0);
            require(!requirement.canStart(context), "wrong group cannot supply a saved tagged input even with matching NBT");
            // Quality 2 fails ">=3", so correct routing alone must not be enough.
            ItemStack wrongNbt = new ItemStack(Items.f_42413_, 8);
            wrongNbt.m_41784_().m_128405_("quality", 2);
            red.setStackInSlot(0, wrongNbt);
            require(!requirement.canStart(context), "selector edit retains NBT filtering");
            // A copy goes in so the red and blue stacks are separate objects. At batch two the
            // requirement takes 2 × 2 = 4 coal, leaving 8 − 4 = 4 in red and blue still at 8.
            red.setStackInSlot(0, coal.m_41777_());
            require(requirement.canStart(context)
                            && MachineTicker.consumeInputs(recipe.requirements(), context, 2)
                            && red.getStackInSlot(0).m_41613_() == 4 && blue.getStackInSlot(0).m_41613_() == 8,
                    "only selected input is spent at batch two");
            // One diamond times batch two gives 2 diamonds, which must land only in the blue
            // output bus.
            MachineTicker.emitOutputs(recipe, recipe.requirements(), context, 2);
            require(blueOut.getStackInSlot(0).m_150930_(Items.f_42415_) && blueOut.getStackInSlot(0).m_41613_() == 2
                            && redOut.getStackInSlot(0).m_41619_(), "saved output selector routes to blue only");
        } finally {
            // A null entry marks a position reached before its state was saved, so it is skipped.
            for (int index = 0; index < 4; index++) if (saved[index] != null) {
                BlockDataSnapshot.restore(level, positions[index], saved[index], savedData[index]);
            }
        }
    }

    private static IItemHandlerModifiable bus(ServerLevel level, BlockPos pos) {
        // The casts assume the block entity at pos is an item bus whose inventory is modifiable,
        // which holds for the buses placed above.
        return (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(pos)).getInventory();
    }

    private static JsonObject read(Path path) throws Exception {
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    private static void reload(MenuMachineEditor menu) {
        MachineReloadListener.reloadNow();
        // After the server reloads, the menu takes the fresh snapshot, so the next save computes a
        // revision the server accepts.
        menu.setSnapshot(PktMachineEditorRequest.snapshot());
    }

    private static JsonObject snapshot(MenuMachineEditor menu, String id) {
        // Searches every machine's recipe list in the menu snapshot and returns the first recipe
        // whose name matches; if none matches, the run fails.
        for (JsonElement machine : JsonParser.parseString(menu.snapshot()).getAsJsonObject().getAsJsonArray("machines"))
            for (JsonElement recipe : machine.getAsJsonObject().getAsJsonArray("recipes"))
                if (recipe.getAsJsonObject().get("name").getAsString().equals(id)) return recipe.getAsJsonObject();
        throw new AssertionError("Selector fixture absent in snapshot");
    }

    /**
     * Each call builds a request from the player's current menu window and revision. It sends the
     * request through encode and decode before processing it, and checks that the result matches
     * expected. On a successful save it also requires a returned snapshot and a menu snapshot
     * equal to the server's fresh one, so reload and sync happen before the reply.
     */
    private static void save(FakePlayer player, Object mutation, boolean expected) {
        MenuMachineEditor menu = (MenuMachineEditor) player.f_36096_;
        PktMachineEditorRequest request = new PktMachineEditorRequest(menu.f_38840_, UUID.randomUUID(),
                EditorSaveState.revision(menu.snapshot()), mutation);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PktMachineEditorRequest.encode(request, buffer);
            PktMachineEditorRequest.Reply reply = PktMachineEditorRequest.process(player,
                    PktMachineEditorRequest.decode(buffer));
            require(reply.result().success() == expected, "save result: " + reply.result().message());
            if (expected) require(reply.snapshot() != null && menu.snapshot().equals(PktMachineEditorRequest.snapshot()),
                    "authoritative reload/sync precede confirmation");
        } finally {
            // Released in finally so the buffer is freed even when an assertion throws.
            buffer.release();
        }
    }

    /**
     * Every check in this class fails through here, with a common message prefix.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new AssertionError("Selector editor: " + message);
    }
}
