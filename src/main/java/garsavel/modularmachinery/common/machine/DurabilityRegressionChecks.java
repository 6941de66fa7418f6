/*
 * Runs an in-world regression pass over item-durability requirements, and throws AssertionError on
 * the first check that fails. It first checks the JSON parsing of the requirement, how it scales
 * with modifiers, and its snapshot round trip, without touching the world. It then places an item
 * input bus next to the given origin and builds a machine context around it. Tools built by pick
 * are put in the bus inventory and driven through canStart, getMaxParallelism,
 * MachineTicker.consumeInputs and ItemInputPlan. The checks share that one inventory and run in a
 * fixed order, so each one resets the slots it reads first.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.block.BlockInputBus;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.helper.ItemInputPlan;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.crafting.requirement.type.ItemRequirementType;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementType;
import garsavel.modularmachinery.common.crafting.requirement.type.RequirementTypeRegistry;
import garsavel.modularmachinery.common.crafting.requirement.type.Requirements;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandlerModifiable;

public final class DurabilityRegressionChecks {
    private DurabilityRegressionChecks() {}

    public static void run(ServerLevel level, BlockPos origin) {
        // Built-in types must be registered before the alias lookup below, or the lookup yields
        // null and the first check fails.
        Requirements.registerBuiltIns();
        RequirementType tool = RequirementTypeRegistry.get(new ResourceLocation("modularmachinery:item_durability"));
        require(tool != null, "item_durability alias not registered");
        // The NBT pattern requires a quality tag of at least 3, so tools made by pick with quality
        // 2 are refused and those with quality 3 are accepted.
        RequirementItem requirement = (RequirementItem) tool.createRequirement(IOType.INPUT, JsonParser.parseString("""
                {"item":"minecraft:iron_pickaxe","amount":1,"consumeDurability":10,
                 "nbt":{"quality":">=3"},"nbt-display":{"quality":"3"}}
                """).getAsJsonObject());
        RequirementItem legacy = (RequirementItem) new ItemRequirementType().createRequirement(
                IOType.INPUT,
                JsonParser.parseString("{\"item\":\"minecraft:iron_pickaxe\",\"consumeDurability\":10}")
                        .getAsJsonObject());
        require(legacy.getConsumeDurability() == 10, "normal item consumeDurability route missing");
        // With a factor of 2, the use count goes from 1 to 2 but consumeDurability must stay 10,
        // because the damage per use is fixed by the recipe.
        RequirementItem scaled = (RequirementItem) requirement.scaled(2.0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, false);
        require(scaled.getAmount() == 2
                        && scaled.getConsumeDurability() == 10
                        && scaled.getNbt().pattern() != null,
                "modifier lost durability/NBT or scaled damage instead of use count");
        MachineRecipe recipe = new MachineRecipe("durability_test", "durability_test", 1,
                List.of(scaled), null, false, -1, "");
        // Encodes the scaled requirement inside a one-requirement recipe and decodes it again, so
        // fields the codec drops show up here.
        RequirementItem decoded = (RequirementItem) RecipeSnapshotCodec.decode(
                RecipeSnapshotCodec.encode(recipe, Map.of())).requirements().get(0);
        require(decoded.getAmount() == 2
                        && decoded.getConsumeDurability() == 10
                        && decoded.getNbt().pattern() != null,
                "snapshot lost durability behavior");
        // Each value must make parsing throw a RuntimeException: a negative number, a fraction,
        // one past the int maximum, a quoted string, and JSON null.
        for (String bad : List.of("-1", "1.5", "2147483648", "\"10\"", "null")) {
            boolean rejected = false;
            try {
                new ItemRequirementType().createRequirement(IOType.INPUT, JsonParser.parseString(
                        "{\"item\":\"minecraft:iron_pickaxe\",\"consumeDurability\":" + bad + "}")
                        .getAsJsonObject());
            } catch (RuntimeException expected) {
                rejected = true;
            }
            require(rejected, "invalid durability accepted: " + bad);
        }
        // A durability requirement on the output side has no tool to damage, so creating one must
        // fail.
        boolean outputRejected = false;
        try {
            tool.createRequirement(IOType.OUTPUT, JsonParser.parseString(
                    "{\"item\":\"minecraft:iron_pickaxe\",\"consumeDurability\":10}").getAsJsonObject());
        } catch (RuntimeException expected) {
            outputRejected = true;
        }
        require(outputRejected, "durability output accepted");

        // The bus sits one block off the controller, matching the single part at (1,0,0) below.
        // The old block state and its block entity data are put back in finally, so the world is
        // restored even when a check throws.
        BlockPos bus = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 1, 0, 0);
        BlockState oldBus = level.m_8055_(bus);
        CompoundTag oldData = BlockDataSnapshot.take(level, bus);
        try {
            level.m_7731_(bus, ((BlockInputBus) RegistryBlocks.itemInputBus.get()).m_49966_(), 3);
            IItemHandlerModifiable inventory = (IItemHandlerModifiable) ((TileItemBus) level.m_7702_(bus))
                    .getInventory();
            MachinePattern parts = new MachinePattern();
            parts.addPart(new MachinePattern.Part(1, 0, 0, "minecraft:air"));
            DynamicMachine definition = new DynamicMachine("durability_test", "Durability test", parts);
            MachineContext context = new MachineContext(level, origin, Direction.NORTH, definition,
                    new MachineVariables(), parts);
            // Quality 2 fails the ">=3" pattern, so canStart must refuse even though the tool is
            // undamaged.
            inventory.setStackInSlot(0, pick(0, 2));
            require(!requirement.canStart(context), "wrong NBT tool accepted");
            // canStart only simulates, so the tool must keep the damage of 20 it was given here.
            inventory.setStackInSlot(0, pick(20, 3));
            require(requirement.canStart(context) && inventory.getStackInSlot(0).m_41773_() == 20,
                    "simulation changed tool");
            // Two parallel runs at 10 per use take the tool from 20 to 20 + 2×10 = 40, and it
            // stays a single item instead of being used up.
            require(MachineTicker.consumeInputs(List.of(requirement), context, 2), "parallel tool input failed");
            require(inventory.getStackInSlot(0).m_41613_() == 1
                            && inventory.getStackInSlot(0).m_41773_() == 40,
                    "tool consumed as an item or parallel damage incorrect");
            ItemStack broken = pick(245, 3);
            inventory.setStackInSlot(0, broken);
            // A tool at 245 has only a partial use left, and even with 8 runs allowed it must
            // count as exactly one run. Consuming that run must then break it and leave the slot
            // empty.
            require(requirement.getMaxParallelism(context, 8, List.of(requirement)) == 1,
                    "last partial use did not count exactly once");
            require(MachineTicker.consumeInputs(List.of(requirement), context, 1)
                    && inventory.getStackInSlot(0).m_41619_(), "last use did not break tool");
            inventory.setStackInSlot(0, pick(245, 3));
            inventory.setStackInSlot(1, pick(235, 3));
            // Tools at 245 and 235 give 1 and 2 uses, so the total across slots is 3. Consuming
            // all three must break both tools.
            require(requirement.getMaxParallelism(context, 9, List.of(requirement)) == 3,
                    "uses not summed across tools");
            require(MachineTicker.consumeInputs(List.of(requirement), context, 3)
                            && inventory.getStackInSlot(0).m_41619_()
                            && inventory.getStackInSlot(1).m_41619_(),
                    "multiple-tool break failed");
            inventory.setStackInSlot(0, pick(245, 3));
            inventory.setStackInSlot(1, new ItemStack(Items.f_42415_, 2));
            RequirementItem diamond = new RequirementItem(IOType.INPUT, "minecraft:diamond", 1);
            // The requirement is listed twice, so the run needs 2 uses but the tool at 245 has
            // only 1. The whole call must fail, leaving both diamonds and the tool's 245 damage
            // untouched.
            require(!MachineTicker.consumeInputs(List.of(diamond, requirement, requirement), context, 1)
                            && inventory.getStackInSlot(1).m_41613_() == 2
                            && inventory.getStackInSlot(0).m_41773_() == 245,
                    "shared durability shortfall partially consumed material/tool");
            RequirementItem sameToolItem = new RequirementItem(IOType.INPUT, "minecraft:iron_pickaxe", 1);
            // A single pickaxe cannot fill both a plain item input and a durability input, so the
            // plan must be invalid.
            require(!ItemInputPlan.plan(context, List.of(sameToolItem, requirement), 1, false).valid(),
                    "same tool reserved as both consumed material and durability input");
            // Listing the requirement twice doubles the uses needed per run, so the one remaining
            // use gives zero runs.
            require(requirement.getMaxParallelism(context, 8, List.of(requirement, requirement)) == 0,
                    "parallel grant double-counted tool");
            inventory.setStackInSlot(0, pick(0, 3));
            // The plan is built against an undamaged tool, and the slot is then swapped for a
            // diamond. execute must notice the change, return false and leave the diamond in
            // place.
            ItemInputPlan plan = ItemInputPlan.plan(context, List.of(requirement), 1, false);
            inventory.setStackInSlot(0, new ItemStack(Items.f_42415_));
            require(!plan.execute() && inventory.getStackInSlot(0).m_150930_(Items.f_42415_),
                    "stale plan overwrote changed inventory");
            // The enchanted tool must still take exactly 10 damage.
            ItemStack enchanted = pick(0, 3);
            enchanted.m_41663_(Enchantments.f_44986_, 3);
            inventory.setStackInSlot(0, enchanted);
            require(MachineTicker.consumeInputs(List.of(requirement), context, 1)
                            && inventory.getStackInSlot(0).m_41773_() == 10,
                    "explicit recipe damage was randomized by Unbreaking");
            ItemStack unbreakable = pick(0, 3);
            // An item with the Unbreakable tag set to true cannot supply durability, so canStart
            // refuses it.
            unbreakable.m_41783_().m_128379_("Unbreakable", true);
            inventory.setStackInSlot(0, unbreakable);
            require(!requirement.canStart(context), "unbreakable item supplied durability");
            // Scaled by 0 with the last argument true, the requirement must still pass while
            // adding no damage.
            RequirementItem zeroChance = (RequirementItem) requirement.scaled(0.0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, true);
            inventory.setStackInSlot(0, pick(0, 3));
            require(MachineTicker.consumeInputs(List.of(zeroChance), context, 1)
                            && inventory.getStackInSlot(0).m_41773_() == 0,
                    "chance zero damaged tool");
            // In a stack of 3 at 245, the first use breaks one item, so the count drops to 2 and
            // the next item starts at 0. The remaining two uses give 2×10 = 20.
            ItemStack stack = pick(245, 3);
            stack.m_41764_(3);
            inventory.setStackInSlot(0, stack);
            require(MachineTicker.consumeInputs(List.of(requirement), context, 3)
                            && inventory.getStackInSlot(0).m_41613_() == 2
                            && inventory.getStackInSlot(0).m_41773_() == 20,
                    "stacked damageable items did not reset damage after break");
            // With parallelize-unaffected set, 8 parallel runs still apply one use, giving damage
            // 10 instead of 80.
            RequirementItem once = (RequirementItem) requirement.scaled(1.0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, false);
            once.setParallelizeUnaffected(true);
            inventory.setStackInSlot(0, pick(0, 3));
            require(MachineTicker.consumeInputs(List.of(once), context, 8)
                            && inventory.getStackInSlot(0).m_41773_() == 10,
                    "unaffected tool was multiplied");
            // The bus tag is saved, slot 0 is cleared and the tag is loaded back, so the damage of
            // 10 must come back from the saved data.
            CompoundTag saved = level.m_7702_(bus).m_187482_();
            inventory.setStackInSlot(0, ItemStack.f_41583_);
            level.m_7702_(bus).m_142466_(saved);
            require(((TileItemBus) level.m_7702_(bus)).getInventory().getStackInSlot(0)
                            .m_41773_() == 10,
                    "tool damage not persisted in bus NBT");
        } finally {
            // Runs whether the checks pass or throw, putting back the block state and block entity
            // data taken before the try.
            BlockDataSnapshot.restore(level, bus, oldBus, oldData);
        }
    }

    /**
     * Makes the pickaxe used by every check, with an integer "quality" tag. The tag is set first
     * and the damage after it.
     */
    private static ItemStack pick(int damage, int quality) {
        ItemStack stack = new ItemStack(Items.f_42385_);
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("quality", quality);
        stack.m_41751_(nbt);
        stack.m_41721_(damage);
        return stack;
    }

    /**
     * AssertionError is not a RuntimeException, so a failed check passes through the finally block
     * and up to the caller.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
