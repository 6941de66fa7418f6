/*
 * Runs an in-world regression check of the rainbow integration on a server level. It places a
 * provider, the real generator and an energy input hatch at three positions derived from origin,
 * then runs the generator's own update procedure by reflection. It asserts requirement, tick,
 * snapshot and JSON behaviour. Each failed check throws an AssertionError carrying its message.
 * Block states and data captured before placement are restored in the finally block, so the
 * captured positions are put back whether the checks pass or fail.
 */
package garsavel.modularmachinery.integration.extrautilities;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineVariables;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.registry.RegistryModularMagicBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class RainbowRegressionChecks {
    /**
     * Offsets 0, 1 and 2 from origin hold the provider, the generator and the hatch, in the order
     * of the blocks array.
     */
    public static void run(ServerLevel level, BlockPos origin) throws Exception {
        Block generator = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("extrautilitiesrebirth", "rainbow_generator"));
        // Fails before any world change if the generator id does not resolve to a real block.
        require(generator != null && generator != Blocks.f_50016_, "actual rainbow generator registered");
        Block[] blocks = {RegistryModularMagicBlocks.blockRainbowProvider.get(), generator, RegistryBlocks.energyInputHatch.get()};
        // Parallel to blocks; a slot stays null until its position is captured, which tells the
        // finally block which positions to restore.
        BlockState[] before = new BlockState[blocks.length];
        CompoundTag[] tags = new CompoundTag[blocks.length];
        try {
            // Requires two forge item tags that a separate datapack supplies; without them the
            // check fails before the world is touched.
            require(new ItemStack(Items.f_41980_).m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "frosty_gen_tag"))) && new ItemStack(Items.f_42489_).m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "pink_items"))),
                    "optional Rebirth repair datapack restores valid frosty and pink generator item tags");
            // Each position's old state and data are captured before it is overwritten, so a
            // failure partway through the loop still restores the positions already replaced.
            for (int index = 0; index < blocks.length; index++) {
                before[index] = level.m_8055_(origin.m_7918_(index, 0, 0));
                tags[index] = BlockDataSnapshot.take(level, origin.m_7918_(index, 0, 0));
                level.m_7731_(origin.m_7918_(index, 0, 0), blocks[index].m_49966_(), 3);
            }
            BlockEntity tile = level.m_7702_(origin.m_7918_(1, 0, 0));
            TileRainbowProvider provider = (TileRainbowProvider) level.m_7702_(origin);
            // A freshly placed generator with no inputs must not make the provider report running.
            require(tile != null && provider != null && !provider.isRunning(), "inactive real generator does not satisfy condition");
            // The procedure is looked up reflectively, so this class compiles without a dependency
            // on the generator mod; a missing class or method throws and goes straight to the
            // finally block.
            Method update = Class.forName("inzhefop.extrautilitiesrebirth.procedures.RainbowGeneratorUpdateTickProcedure")
                    .getMethod("execute", LevelAccessor.class, double.class, double.class, double.class);
            // Sets all 16 input-type values to 1.0 in the generator's persistent data; the next
            // update call is expected to turn these into a running state.
            for (String name : List.of("culinary", "death", "disenchantment", "ender", "tnt", "frosty", "furnace", "halitosis", "neatherstar",
                    "overclocked", "pink", "potion", "slimey", "survival", "redstone", "magma")) {
                tile.getPersistentData().m_128347_(name, 1.0);
            }
            // The procedure takes coordinates as doubles; adding 1.0 to the first coordinate
            // addresses the generator at offset 1 rather than the provider at origin.
            update.invoke(null, level, origin.m_123341_() + 1.0, (double) origin.m_123342_(), (double) origin.m_123343_());
            require(provider.isRunning(), "actual generator procedure marks all 16 active types as running");
            MachinePattern pattern = new MachinePattern();
            DynamicMachine machine = new DynamicMachine("rainbow_regression", "Rainbow", pattern);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
            // Only the provider (offset 0) and the hatch (offset 2) are component positions, so
            // the requirement reaches the generator only through the provider's own scan.
            context.overrideComponentPositions(java.util.List.of(origin, origin.m_7918_(2, 0, 0)));
            RequirementRainbow requirement = new RequirementRainbow();
            MachineRecipe recipe = new MachineRecipe("rainbow_regression", "rainbow", 2, java.util.List.of(requirement), null, false, -1, "");
            // processPerTick runs with 64 copies; a null result means success, showing that the
            // condition does not scale with batch size.
            require(requirement.canStart(context) && MachineTicker.processPerTick(recipe, recipe.requirements(), context, 64, false) == null,
                    "running generator satisfies condition regardless of batch");
            // Round-trips the recipe through the snapshot codec with an empty map and checks that
            // the requirement still decodes as RequirementRainbow.
            MachineRecipe decoded = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of()));
            require(decoded.requirements().get(0) instanceof RequirementRainbow, "rainbow snapshot has no fictitious amount");
            RequirementRainbow selected = new RequirementRainbow();
            // A selector tag that matches no component is expected to leave no provider to scan,
            // so canStart must fail.
            selected.setSelectorTag("absent");
            require(!selected.canStart(context), "selector cannot use other detector");
            TileEnergyHatch energy = (TileEnergyHatch) level.m_7702_(origin.m_7918_(2, 0, 0));
            // Puts 1000 energy into the hatch and records the stored amount, so the later check
            // can show that nothing was drawn.
            energy.produceInternal(1000, false);
            int stored = energy.getStoredEnergy();
            // A second update without re-seeding the inputs must clear the running flag.
            update.invoke(null, level, origin.m_123341_() + 1.0, (double) origin.m_123342_(), (double) origin.m_123343_());
            require(!provider.isRunning(), "actual next generator update clears running when inputs cease");
            // With the condition now failing, the tick must return a failure and the stored energy
            // must equal the earlier reading, showing that the condition is checked before the
            // energy cost.
            require(MachineTicker.processPerTick(recipe, java.util.List.of(requirement, new RequirementEnergy(IOType.INPUT, 10)), context, 1, false) != null
                    && energy.getStoredEnergy() == stored, "lost rainbow condition fails before FE cost");
            try {
                // An OUTPUT rainbow requirement must throw JsonParseException; reaching the next
                // line means it was accepted, which fails the check.
                new RequirementRainbow.Type().createRequirement(IOType.OUTPUT, new JsonObject());
                throw new AssertionError("output rainbow accepted");
            } catch (JsonParseException expected) {
                // output direction must be rejected
            }
            Modularmachinery.LOG.info("[MMCE][rainbow-regression] PASS: repaired native input tags, actual Rebirth generator tick/16 types/running reset, adjacent detector, tick preflight before FE, selector, snapshots and input-only JSON");
        } finally {
            // Restores only positions whose state was captured, so positions never reached by the
            // capture loop are left untouched.
            for (int index = 0; index < blocks.length; index++) if (before[index] != null) {
                BlockDataSnapshot.restore(level, origin.m_7918_(index, 0, 0), before[index], tags[index]);
            }
        }
    }

    /**
     * Throws AssertionError directly instead of using assert, so the checks still run when JVM
     * assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
