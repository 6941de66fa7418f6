/*
 * Runs a long chain of regression checks against a live server level and reports one pass or fail
 * result. run calls four local checks and many check classes in a fixed order, inside one try
 * block. Most of those calls get a position of the form origin.m_7918_(...). Optional checks run
 * only when their mod is loaded or their integration reports itself available. Every check signals
 * failure by throwing, usually an AssertionError from require. The first throw stops the whole
 * chain, and run then logs it and returns false. The local checks cover modifier replacements
 * during structure building, the definition snapshot round trip, recipe value and NBT encoding,
 * and chunked packet assembly.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockMEGasBus;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementInterfaceNumInput;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.integration.AstralIntegration;
import garsavel.modularmachinery.common.modifier.ModifierReplacement;
import garsavel.modularmachinery.common.network.DefinitionSync;
import garsavel.modularmachinery.common.network.DefinitionSyncAssembler;
import garsavel.modularmachinery.common.network.DefinitionSyncPacket;
import garsavel.modularmachinery.common.tiles.me.MEBusComponentRegressionChecks;
import garsavel.modularmachinery.common.tiles.me.MEFluidInputMenuRegressionChecks;
import garsavel.modularmachinery.common.tiles.me.MEFluidOutputMenuRegressionChecks;
import garsavel.modularmachinery.common.tiles.me.MEFluidUpgradeRegressionChecks;
import garsavel.modularmachinery.common.tiles.me.MEItemInputMenuRegressionChecks;
import garsavel.modularmachinery.common.tiles.me.MEItemOutputMenuRegressionChecks;
import garsavel.modularmachinery.common.tiles.me.MEPatternMirrorRegressionChecks;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;
import garsavel.modularmachinery.integration.appmek.MEGasBusRegressionChecks;
import garsavel.modularmachinery.integration.appmek.MixedResourceRegressionChecks;
import garsavel.modularmachinery.integration.astral.AstralRegressionChecks;
import garsavel.modularmachinery.integration.bloodmagic.LifeEssenceRegressionChecks;
import garsavel.modularmachinery.integration.bloodmagic.WillRegressionChecks;
import garsavel.modularmachinery.integration.botania.ManaRegressionChecks;
import garsavel.modularmachinery.integration.crafttweaker.RecipeBuilderRegressionChecks;
import garsavel.modularmachinery.integration.extrautilities.RainbowIntegration;
import garsavel.modularmachinery.integration.extrautilities.RainbowRegressionChecks;
import garsavel.modularmachinery.integration.fluxnetworks.FluxNetworksRegressionChecks;
import garsavel.modularmachinery.integration.naturesaura.AuraRegressionChecks;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

/** Focused regression checks run against a live server level. */
public final class PortRegressionChecks {

    private PortRegressionChecks() {
    }

    /**
     * Returns true only if every check in the chain finishes without throwing. Because all the
     * checks share one try block, a failure also skips every check after it, including the
     * client-definition isolation test at the end.
     */
    public static boolean run(ServerLevel level, BlockPos origin) {
        try {
            checkReplacementPreserved(level, origin);
            checkSnapshots();
            checkRecipeValues();
            GlobalDefaultsRegressionChecks.run(level, origin.m_7918_(0, 0, 240));
            RecipeDisplayNameRegressionChecks.run(level);
            BasicRequirementEditorRegressionChecks.run(level);
            EditorSaveConfirmationRegressionChecks.run(level);
            ItemTagEditorRegressionChecks.run(level);
            IngredientGroupEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 32));
            RandomOutputEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 48));
            CatalystEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 64));
            DurabilityEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 80));
            FuelEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 96));
            SelectorEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 112));
            SmartInterfaceEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 128));
            FluidTickEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 144));
            RecipeOptionsEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 160));
            RecipeThreadEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 176));
            RecipePolicyEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 192));
            RecipeTooltipEditorRegressionChecks.run(level);
            CatalystTooltipEditorRegressionChecks.run(level);
            RequirementBatchEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 208));
            RequirementTriggerEditorRegressionChecks.run(level, origin.m_7918_(0, 0, 224));
            ScriptRecipeRegressionChecks.run();
            // Checks gated on ModList or available() are skipped without any message when their
            // condition is false. A run with fewer mods loaded can still return true.
            if (ModList.get().isLoaded("crafttweaker")) {
                RecipeBuilderRegressionChecks
                        .run(level, origin.m_7918_(240, 0, 0));
            }
            if (BlockMEGasBus.available()) {
                MEGasBusRegressionChecks
                        .run(level, origin.m_7918_(0, 0, 256));
            }
            if (ModList.get().isLoaded("botania")) {
                ManaRegressionChecks
                        .run(level, origin.m_7918_(0, 0, 272));
                // Mixed-resource checks need Botania and the ME gas bus together, so this check
                // sits inside the Botania branch.
                if (BlockMEGasBus.available()) {
                    MixedResourceRegressionChecks
                            .run(level, origin.m_7918_(0, 0, 288));
                }
            }
            if (ModList.get().isLoaded("bloodmagic")) {
                LifeEssenceRegressionChecks
                        .run(level, origin.m_7918_(0, 0, 304));
                WillRegressionChecks
                        .run(level, origin.m_7918_(0, 0, 336));
            }
            if (ModList.get().isLoaded("naturesaura")) {
                AuraRegressionChecks
                        .run(level, origin.m_7918_(0, 0, 368));
            }
            // checkChunks does not touch the level, so its place in the chain changes only which
            // checks run before it can fail.
            checkChunks();
            if (AstralIntegration.available()) {
                AstralRegressionChecks
                        .run(level, origin.m_7918_(0, -80, 400));
            }
            if (RainbowIntegration
                    .available()) {
                RainbowRegressionChecks
                        .run(level, origin.m_7918_(0, 0, 432));
            }
            EnergyHatchCapacityRegressionChecks.run(level, origin.m_7918_(0, 0, 464));
            if (ModList.get().isLoaded("fluxnetworks")) {
                FluxNetworksRegressionChecks
                        .run(level, origin.m_7918_(0, 0, 528));
            }
            DedicatedControllerRegressionChecks.run(level, origin.m_7918_(0, 0, 496));
            NbtRegressionChecks
                    .run(level, origin.m_7918_(16, 0, 0));
            FluidTickRegressionChecks
                    .run(level, origin.m_7918_(32, 0, 0));
            DurabilityRegressionChecks
                .run(level, origin.m_7918_(48, 0, 0));
            IngredientArrayRegressionChecks
                .run(level, origin.m_7918_(64, 0, 0));
            FuelRegressionChecks
                .run(level, origin.m_7918_(80, 0, 0));
            FactoryDistinctRecipeRegressionChecks
                .run(level, origin.m_7918_(96, 0, 0));
            FactoryCoreThreadRegressionChecks
                .run(level, origin.m_7918_(100, 0, 8));
            FactorySearchLifecycleRegressionChecks
                .run(level, origin.m_7918_(108, 0, 8));
            CoordinateArrayRegressionChecks
                    .run(level, origin.m_7918_(112, 0, 0));
            MultiBlockModifierRegressionChecks
                    .run(level, origin.m_7918_(128, 0, 0));
            PerTickLifecycleRegressionChecks.run(level, origin.m_7918_(136, 0, 0));
            SelectorTagRegressionChecks.run(level, origin.m_7918_(144, 0, 0));
            StructureNbtRegressionChecks.run(level, origin.m_7918_(160, 0, 0));
            UpgradeRegressionChecks.run();
            BlueprintPreviewRegressionChecks.run();
            BlueprintPreviewLevelRegressionChecks
                .run(level, origin);
            ControllerPreviewRegressionChecks.run(level, origin.m_7918_(192, 0, 0));
            WorldProjectionRegressionChecks.run(level, origin.m_7918_(200, 0, 8));
            WorldProjectionSceneRegressionChecks.run(level, origin.m_7918_(208, 0, 8));
            StructureRotationRegressionChecks.run(level, origin.m_7918_(216, 0, 8));
            if (ModList.get().isLoaded("mekanism")) {
                MekanismGasRegressionChecks.run(level, origin.m_7918_(224, 0, 0));
            }
            if (ModList.get().isLoaded("ae2")) {
                MEPatternMirrorRegressionChecks
                        .run(level, origin.m_7918_(176, 0, 0));
                MEFluidOutputMenuRegressionChecks
                    .run(level, origin.m_7918_(184, 0, 0));
                MEFluidInputMenuRegressionChecks
                    .run(level, origin.m_7918_(188, 0, 0));
                MEItemInputMenuRegressionChecks
                    .run(level, origin.m_7918_(192, 0, 0));
                MEItemOutputMenuRegressionChecks
                    .run(level, origin.m_7918_(196, 0, 0));
                MEFluidUpgradeRegressionChecks
                    .run(level, origin.m_7918_(200, 0, 0));
                MEBusComponentRegressionChecks.run(level, origin.m_7918_(208, 0, 0));
            }

            // A client load must not replace integrated-server registries.
            MachineLoader server = MachineReloadListener.getLoader();
            // Installs an empty client definition set. The identity comparison (==) below shows
            // that the loader object itself is kept, which is stronger than equal contents.
            MachineReloadListener.installClientDefinitions(MachineReloadListener.Definitions.empty());
            require(MachineReloadListener.getLoader() == server,
                    "client snapshot must not replace integrated-server definitions");
            // Clears the empty client set installed above and notifies recipe listeners, so the
            // test does not leave client definitions behind.
            MachineReloadListener.clearClientDefinitions();
            MachineReloadListener.notifyClientRecipesChanged();
            // The PASS text is a fixed string that names every area, including ones whose optional
            // checks were skipped.
            Modularmachinery.LOG.info("[MMCE][regression] PASS: replacement preservation, snapshot roundtrip, "
                    + "recipe values/NBT, bounded chunks, replacement/removal, side isolation, optional JEI dispatch, "
                    + "NBT parsing/modifiers/sync, real item/fluid IO, fluid-per-tick ordinary/factory lifecycle, "
                    + "durability input reservation/breakage/parallelism/persistence, ingredient arrays/mixed "
                    + "parallelism/shared reservation, fuel time/remainders/ordinary-factory lifecycle, "
                    + "one recipe identity per factory thread/batch multipliers/caps/reload, factory finish context/"
                    + "event destruction/reload wakeup/search backoff, coordinate arrays/static-dynamic-modifiers/"
                    + "rotation/build/sync, multiblock modifier all-cells/rotation semantics, generic per-tick "
                    + "lifecycle, selector tags/routed IO/shared reservations/ordinary-factory/reload, "
                    + "structure nbt matching/preview parsing, CraftTweaker upgrade builder/prototype/item-stack "
                    + "binding, AE2 fluid-bus five-slot capacity upgrades/NBT");
            return true;
        } catch (Throwable failure) {
            Modularmachinery.LOG.error("[MMCE][regression] FAIL", failure);
            return false;
        }
    }

    /**
     * Builds a one-part machine that wants blockcasing@2 at offset (1,0,0), plus a replacement
     * that accepts blockcasing@1 in the same cell and carries an output item modifier. For each
     * horizontal facing, a placed replacement block must count as satisfied: fillMissing builds 0
     * parts, the block stays, and the modifier still matches. Once the cell is cleared, exactly
     * one part must be built, the structure must match, and a second fill must build nothing.
     */
    private static void checkReplacementPreserved(ServerLevel level, BlockPos origin) {
        MachineLoader loader = new MachineLoader();
        MachinePattern pattern = new MachinePattern();
        pattern.addPart(new MachinePattern.Part(1, 0, 0, "modularmachinery:blockcasing@2"));
        DynamicMachine machine = new DynamicMachine("regression", "Regression", pattern);
        ModifierReplacement replacement = ModifierReplacement.deserialize(JsonParser.parseString("{\"elements\":\"modularmachinery:blockcasing@1\",\"x\":1,\"y\":0,\"z\":0,\n"
            + " \"modifier\":{\"target\":\"modularmachinery:item\",\"io\":\"output\",\"operation\":1,\"multiplier\":2}}\n")
            .getAsJsonObject());
        machine.setModifierReplacements(List.of(replacement));
        // Uses the first state the resolver accepts for the replacement element. If the resolver
        // returned an empty list, get(0) would throw and fail the run.
        BlockState vent = loader.getResolver().resolveAccepted("modularmachinery:blockcasing@1").get(0);

        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Rotates the pattern offset (1,0,0) for this facing, so each of the four directions
            // tests a different world cell.
            BlockPos part = StructureMatcher.toWorldOffset(origin, facing, 1, 0, 0);
            // The previous state and block entity data are saved and written back in finally, so
            // each facing leaves the world as it found it, even when a require fails.
            BlockState before = level.m_8055_(part);
            CompoundTag beforeData = BlockDataSnapshot.take(level, part);
            try {
                level.m_7731_(part, vent, 3);
                require(loader.fillMissing(level, origin, facing, machine) == 0,
                        "valid vent was rebuilt: " + facing);
                require(level.m_8055_(part).equals(vent), "vent was overwritten: " + facing);
                require(replacement.matches(level, origin, facing),
                        "output modifier no longer applies");

                // With the cell cleared, the only missing part is the base casing, which is why
                // the next fillMissing must return exactly 1.
                level.m_7471_(part, false);
                require(loader.fillMissing(level, origin, facing, machine) == 1,
                        "missing base part was not built");
                // Matches with the loader's own variables and resolver, and with the machine's
                // replacements, so the block fillMissing chose is judged by the same rules it was
                // built with.
                require(new StructureMatcher().match(level, origin, facing, pattern, loader.getVariables(),
                        loader.getResolver(), machine.getModifierReplacements()).matched(),
                        "rebuilt part does not match");
                // A count of 0 on the repeat shows that fillMissing leaves an already valid part
                // in place.
                require(loader.fillMissing(level, origin, facing, machine) == 0,
                        "second build was not idempotent");
            } finally {
                BlockDataSnapshot.restore(level, part, before, beforeData);
            }
        }
    }

    /**
     * Turns the server definitions into a snapshot and rebuilds client-side loaders from it. It
     * then requires equal machine snapshots, equal recipe-name lists, and recipes that are
     * distinct objects with the same time, requirement count and requirement descriptions. The
     * server set must hold machines, or the comparison would prove nothing.
     */
    private static void checkSnapshots() {
        MachineReloadListener.Definitions server = MachineReloadListener.serverDefinitions();
        // Going through toString and parsing again gives the client loaders a fresh JSON tree,
        // like text received over the wire, instead of the server's own objects.
        JsonObject wire = JsonParser.parseString(DefinitionSync.snapshot(server).toString()).getAsJsonObject();
        MachineLoader clientMachines = MachineLoader.fromSnapshot(wire.getAsJsonObject("definitions"));
        RecipeLoader clientRecipes = RecipeLoader.fromSnapshot(wire.getAsJsonArray("recipes"), clientMachines);
        require(!clientMachines.getMachines().isEmpty(), "empty server snapshot cannot prove synchronization");
        require(clientMachines.snapshot().equals(server.machines().snapshot()),
                "machine definitions changed in transit");
        require(clientRecipes.getRecipeNames().equals(server.recipes().getRecipeNames()),
                "recipe set/order changed");
        int expanded = 0;
        for (String name : server.recipes().getRecipeNames()) {
            MachineRecipe a = server.recipes().getRecipe(name);
            MachineRecipe b = clientRecipes.getRecipe(name);
            // a != b checks identity, so the client recipe must be its own object. Only then are
            // its values compared.
            require(a != b && a.recipeTime() == b.recipeTime()
                            && a.requirements().size() == b.requirements().size(),
                    "recipe was not copied independently: " + name);
            for (int i = 0; i < a.requirements().size(); i++) {
                // Requirements are compared in list position order by their describe() text, so a
                // reordered list fails as well.
                require(a.requirements().get(i).describe().equals(b.requirements().get(i).describe()),
                        "requirement changed in transit: " + name);
            }
            // Counts recipes whose name contains "smelting_". At least one is required, so a
            // snapshot without the furnace-derived recipes fails.
            if (name.contains("smelting_")) {
                expanded++;
            }
        }
        require(expanded > 0, "server did not publish expanded furnace recipes");

        // A snapshot with empty variables and machines, plus an empty recipe array, must give
        // loaders with nothing in them.
        JsonObject empty = new JsonObject();
        empty.add("variables", new JsonObject());
        empty.add("machines", new JsonObject());
        MachineLoader cleared = MachineLoader.fromSnapshot(empty);
        require(cleared.getMachines().isEmpty() && cleared.getVariables().size() == 0
                        && RecipeLoader.fromSnapshot(new JsonArray(), cleared).getRecipeNames().isEmpty(),
                "empty reload did not remove previous definitions");
        // Re-checks the server set after the empty loaders were built, to show that building them
        // did not empty the server registry.
        require(!server.machines().getMachines().isEmpty(), "client clear mutated server registry");
    }

    /**
     * Encodes and decodes a recipe with an item output (128 at chance 0.25), a fluid input (3200
     * at 0.5), an energy input (1024) and an interface number input named voltage (2 to 5). It
     * then checks the item values, the item's NBT condition and the recipe flags on the decoded
     * copy.
     */
    private static void checkRecipeValues() {
        RequirementItem item = new RequirementItem(IOType.OUTPUT, "minecraft:diamond", 128, 0.25F);
        MachineRecipe recipe = new MachineRecipe("alloy_furnace", "snapshot_regression", 123, List.of(
                item,
                new RequirementFluid(IOType.INPUT, "minecraft:water", 3200, 0.5F),
                new RequirementEnergy(IOType.INPUT, 1024),
                new RequirementInterfaceNumInput("voltage", 2.0F, 5.0F)),
                new ResourceLocation("minecraft:furnace"), true, 7, "core");
        JsonObject original = new JsonObject();
        original.addProperty("nbt", "{quality:3}");
        // The item gets the NBT pattern {quality:3}, and the same JSON is passed to encode, keyed
        // by that item.
        item.withNbt(RecipeNbt.read(original));

        MachineRecipe decoded = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of(item, original)));
        RequirementItem decodedItem = (RequirementItem) decoded.requirements().get(0);
        // 128 is larger than a single diamond stack of 64, and 0.25 is fractional, so both must
        // come back exactly, with no clamping or rounding.
        require(decodedItem.getAmount() == 128 && decodedItem.getChance() == 0.25F,
                "scaled adapter item count/probability truncated");
        // The test stack's tag has quality 3, so it must satisfy the decoded pattern.
        ItemStack stack = new ItemStack(Items.f_42415_);
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("quality", 3);
        stack.m_41751_(nbt);
        require(decodedItem.matches(stack), "NBT pattern lost after sync");
        // Changing the value to 4 must stop the match, which shows that the decoded condition
        // compares the value and not just the key's presence.
        nbt.m_128405_("quality", 4);
        require(!decodedItem.matches(stack), "NBT condition was broadened after sync");
        require(decoded.cancelOnPerTickFailure() && decoded.maxThreads() == 7
                        && decoded.threadName().equals("core") && decoded.adapter().equals(recipe.adapter()),
                "recipe flags lost");
    }

    /** Exercises the wire path with a payload larger than one packet chunk. */
    private static void checkChunks() {
        // 262217 is 262144 + 73, so the payload splits into a full first chunk of 262144 bytes and
        // a last chunk of 73 bytes that starts at offset 262144.
        int size = 262217;
        byte[] payload = new byte[size];
        for (int i = 0; i < size; i++) {
            // Multiplying by 31 and casting to byte gives a repeating but position-dependent
            // pattern, so shifted or dropped bytes change the comparison.
            payload[i] = (byte) (i * 31);
        }

        UUID transfer = UUID.randomUUID();
        DefinitionSyncAssembler assembler = new DefinitionSyncAssembler();
        DefinitionSyncPacket first = new DefinitionSyncPacket(
                transfer, size, 0, Arrays.copyOf(payload, 262144));
        DefinitionSyncPacket last = new DefinitionSyncPacket(
                transfer, size, 262144,
                Arrays.copyOfRange(payload, 262144, size));

        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Only the first packet goes through the encode/decode path. The last one is handed to
            // the assembler directly.
            DefinitionSyncPacket.encode(first, buffer);
            DefinitionSyncPacket decoded = DefinitionSyncPacket.decode(buffer);
            // After the first chunk, accept must return null because the transfer is incomplete.
            // After the last chunk, it must return the whole 262217-byte array.
            require(assembler.accept(decoded) == null, "partial snapshot published");
            require(Arrays.equals(payload, assembler.accept(last)), "chunk wire roundtrip changed bytes");
        } finally {
            // Releases the Unpooled buffer even if a require above throws.
            buffer.release();
        }

        boolean refused = false;
        try {
            // The transfer has already completed, so sending its last chunk again is an orphan,
            // and the assembler must throw IllegalArgumentException.
            assembler.accept(last);
        } catch (IllegalArgumentException expected) {
            refused = true;
        }
        require(refused, "orphan chunk accepted");

        refused = false;
        try {
            // The declared total 16777217 is one more than 2^24 and must be refused by the packet
            // constructor itself, before any assembler is involved.
            new DefinitionSyncPacket(transfer, 16777217, 0, first.data());
        } catch (IllegalArgumentException expected) {
            refused = true;
        }
        require(refused, "unbounded snapshot allocation accepted");

        // Leaves a partial transfer open. A packet with a new UUID, total 1 and offset 0 must then
        // complete on its own and return {42}, which shows the open transfer was replaced.
        assembler.accept(first);
        DefinitionSyncPacket replacement = new DefinitionSyncPacket(
                UUID.randomUUID(), 1, 0, new byte[] {42});
        require(Arrays.equals(new byte[] {42}, assembler.accept(replacement)),
                "new snapshot did not replace partial transfer");
    }

    /**
     * Throws AssertionError so that run's Throwable catch records the message as a failure.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
