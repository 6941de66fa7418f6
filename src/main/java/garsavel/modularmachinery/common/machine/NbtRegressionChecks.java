/*
 * Tests NBT filtering on item and fluid requirements from JSON through to real machine blocks. The
 * first half works on requirement objects alone. It covers condition parsing and matching, and
 * checks that scaling keeps the filter. It also checks that display NBT stays separate and that
 * snapshot encoding round-trips. Malformed JSON must be rejected, and legacy string NBT must still
 * work. The second half places an item input bus, item output bus, fluid input hatch and fluid
 * output hatch in the world. It then drives consumption, output writing and output slot allocation
 * through MachineTicker. Every failed check throws AssertionError, and the placed blocks are
 * restored on success and on failure.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.RecipeSnapshotCodec;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.crafting.requirement.type.FluidRequirementType;
import garsavel.modularmachinery.common.crafting.requirement.type.ItemRequirementType;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.base.TileFluidTank;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public final class NbtRegressionChecks {
   private NbtRegressionChecks() {
   }

   public static void run(ServerLevel level, BlockPos origin) {
      // Each condition string covers one case: ">=3" is a numeric bound and "1.5d" is a double
      // suffix. The Java text "batch-\\\\d+" becomes the JSON text batch-\\d+, which parses to the
      // regex batch-\d+.
      RequirementItem input = item(
         IOType.INPUT,
         "{\"item\":\"minecraft:diamond\",\"amount\":2,\n \"nbt\":{\"quality\":\">=3\",\"label\":\"batch-\\\\d+\",\"enabled\":\"true\",\"ratio\":\"1.5d\"}}\n"
      );
      // This tag meets every condition: 4 ≥ 3, "batch-12" matches batch-\d+, enabled is true and
      // ratio is 1.5. The "extra" key is not in the filter, so matching must accept tags that hold
      // more than the filter asks for.
      CompoundTag good = new CompoundTag();
      good.m_128405_("quality", 4);
      good.m_128359_("label", "batch-12");
      good.m_128379_("enabled", true);
      good.m_128347_("ratio", 1.5);
      good.m_128359_("extra", "allowed");
      // The stack holds 4 while the requirement asks for 2, which matters later when consumption
      // must leave 2 behind.
      ItemStack tagged = new ItemStack(Items.f_42415_, 4);
      tagged.m_41751_(good);
      require(input.matches(tagged), "object NBT, regex escaping, booleans or double suffix failed");
      // The copy differs from tagged only in quality 2, which fails the ">=3" bound while every
      // other condition still holds.
      ItemStack wrong = tagged.m_41777_();
      wrong.m_41783_().m_128405_("quality", 2);
      require(!input.matches(wrong), "input NBT condition ignored");
      // A plain stack with no tag at all must also be rejected.
      require(!input.matches(new ItemStack(Items.f_42415_)), "missing input NBT accepted");
      // Scaling by 2 with a multiply operation must carry the NBT filter into the new requirement.
      RequirementItem scaledInput = (RequirementItem)input.scaled(2.0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, false);
      require(scaledInput.matches(tagged) && !scaledInput.matches(wrong), "modifier dropped NBT filter");

      // The output gives quality as "3" and the nested small value as "2b". Its nbt-display block
      // holds different values, which shows whether the real product and the preview are kept
      // apart.
      RequirementItem output = item(
         IOType.OUTPUT,
         "{\"item\":\"minecraft:diamond\",\"amount\":2,\"nbt\":{\"quality\":\"3\",\"nested\":{\"small\":\"2b\"}},\n \"nbt-display\":{\"quality\":\"99\",\"display\":{\"Name\":\"NBT preview\"}}}\n"
      );
      RequirementFluid fluidOut = fluid(
         IOType.OUTPUT,
         "{\"fluid\":\"minecraft:water\",\"amount\":200,\"nbt\":{\"quality\":\"3\"},\n \"nbt-display\":{\"quality\":\"99\"}}\n"
      );
      // Type id 1 is the NBT byte type, so "2b" must become a byte and not a string or an int.
      require(output.asStack().m_41783_().m_128451_("quality") == 3 && output.asStack().m_41783_().m_128469_("nested").m_128425_("small", 1), "output NBT types lost");
      // Quality 99 comes only from nbt-display, for both items and fluids, while the real product
      // keeps 3.
      require(output.asDisplayStack().m_41783_().m_128451_("quality") == 99 && fluidOut.asDisplayStack().getTag().m_128451_("quality") == 99, "display NBT not separate");
      // The stack is changed after it is handed out; the next asStack call must still show quality
      // 3, so the recipe's own tag is never shared with callers.
      ItemStack changed = output.asStack();
      changed.m_41783_().m_128405_("quality", 88);
      require(output.asStack().m_41783_().m_128451_("quality") == 3, "mutable output tag leaked into recipe");

      // One case scales by 2 and the other by 0.5 with the final flag set. Both must leave the
      // stack and display tags equal to the unscaled output.
      RequirementItem scaledOut = (RequirementItem)output.scaled(2.0F, RecipeModifier.OPERATION_MULTIPLY, IOType.OUTPUT, false);
      RequirementItem chanceOut = (RequirementItem)output.scaled(0.5F, RecipeModifier.OPERATION_MULTIPLY, IOType.OUTPUT, true);
      require(scaledOut.asStack().m_41783_().equals(output.asStack().m_41783_()) && chanceOut.asDisplayStack().m_41783_().equals(output.asDisplayStack().m_41783_()), "modifier lost output/display NBT");

      // The requirement list order fixes the indexes read back after decoding: 0 is the scaled
      // input, 1 the scaled output and 2 the fluid output.
      MachineRecipe recipe = new MachineRecipe("nbt_regression", "nbt_regression", 1, List.of(scaledInput, scaledOut, fluidOut), null, false, -1, "");
      // The recipe is encoded with an empty map and decoded straight back, so any difference comes
      // from the codec itself.
      MachineRecipe decoded = RecipeSnapshotCodec.decode(RecipeSnapshotCodec.encode(recipe, Map.of()));
      require(!((RequirementItem)decoded.requirements().get(0)).matches(wrong), "snapshot broadened NBT input");
      require(((RequirementItem)decoded.requirements().get(1)).asDisplayStack().m_41783_().equals(scaledOut.asDisplayStack().m_41783_()), "snapshot lost display NBT");
      require(((RequirementFluid)decoded.requirements().get(2)).asStack().isFluidEqual(fluidOut.asStack()), "snapshot lost fluid tag");

      // Four bad shapes are tried: an array as nbt, a JSON null, a list mixing a number-like and a
      // text value, and a number as nbt-display. Each must make RecipeNbt.read throw some
      // RuntimeException.
      for (String malformed : List.of("{\"nbt\":[]}", "{\"nbt\":null}", "{\"nbt\":{\"list\":[\"1\",\"text\"]}}", "{\"nbt-display\":42}")) {
         boolean rejected = false;
         try {
            RecipeNbt.read(JsonParser.parseString(malformed).getAsJsonObject());
         } catch (RuntimeException expected) {
            rejected = true;
         }
         require(rejected, "malformed NBT was silently accepted: " + malformed);
      }

      // NBT given as one string with the same ">=3" condition must accept and reject the same
      // stacks as the object form.
      RequirementItem legacy = item(IOType.INPUT, "{\"item\":\"minecraft:diamond\",\"nbt\":\"{quality:>=3}\"}");
      require(legacy.matches(tagged) && !legacy.matches(wrong), "string NBT compatibility regressed");

      // Array order sets the roles used by the casts below: 0 item input, 1 item output, 2 fluid
      // input, 3 fluid output.
      Block[] blocks = new Block[]{
         (Block)RegistryBlocks.itemInputBus.get(), (Block)RegistryBlocks.itemOutputBus.get(), (Block)RegistryBlocks.fluidInputHatch.get(), (Block)RegistryBlocks.fluidOutputHatch.get()
      };
      BlockState[] before = new BlockState[blocks.length];
      CompoundTag[] tags = new CompoundTag[blocks.length];
      BlockPos[] positions = new BlockPos[blocks.length];
      MachinePattern pattern = new MachinePattern();

      // Parts are laid out along +x from origin facing north, with pattern parts at the same
      // offsets. Block entity data is kept and its contents emptied, so that replacing it drops
      // nothing.
      for (int i = 0; i < blocks.length; i++) {
         // Offsets start at 1, so the origin block itself is never replaced; the four parts sit at
         // x = 1..4 for a north facing.
         positions[i] = StructureMatcher.toWorldOffset(origin, Direction.NORTH, i + 1, 0, 0);
         before[i] = level.m_8055_(positions[i]);
         tags[i] = BlockDataSnapshot.take(level, positions[i]);
         pattern.addPart(new MachinePattern.Part(i + 1, 0, 0, "minecraft:air"));
      }

      // This is set only once the whole try block succeeds. The loop at the end then restores
      // every position, and the catch path restores them itself before rethrowing.
      int restoreIndex;
      try {
         for (int i = 0; i < blocks.length; i++) {
            level.m_7731_(positions[i], blocks[i].m_49966_(), 3);
         }

         DynamicMachine machine = new DynamicMachine("nbt_regression", "NBT regression", pattern);
         // The context uses the north facing that was used to place the blocks, so the machine
         // finds the parts where they were put.
         MachineContext context = new MachineContext(level, origin, Direction.NORTH, machine, new MachineVariables(), pattern);
         IItemHandlerModifiable in = (IItemHandlerModifiable)((TileItemBus)level.m_7702_(positions[0])).getInventory();
         IItemHandlerModifiable out = (IItemHandlerModifiable)((TileItemBus)level.m_7702_(positions[1])).getInventory();
         TileFluidTank inTank = (TileFluidTank)level.m_7702_(positions[2]);
         TileFluidTank outTank = (TileFluidTank)level.m_7702_(positions[3]);
         // Slot 0 holds the four wrong-quality diamonds and slot 1 the four matching ones. Taking
         // 2 must skip slot 0, leaving 4 there and 2 in slot 1.
         in.setStackInSlot(0, wrong.m_41777_());
         in.setStackInSlot(1, tagged.m_41777_());
         require(MachineTicker.consumeInputs(List.of(input), context, 1), "NBT item consumption failed");
         require(in.getStackInSlot(0).m_41613_() == 4 && in.getStackInSlot(1).m_41613_() == 2, "item input consumed wrong NBT variant");

         RequirementFluid fluidIn = fluid(IOType.INPUT, "{\"fluid\":\"minecraft:water\",\"amount\":200,\"nbt\":{\"quality\":\">=3\"}}");
         // The tank is filled with 1000 water carrying the quality 2 tag. The requirement must
         // refuse to start or consume, and the amount must stay at 1000.
         inTank.getTank().setFluid(new FluidStack(Fluids.f_76193_, 1000, wrong.m_41783_().m_6426_()));
         require(!fluidIn.canStart(context) && !fluidIn.consume(context) && inTank.getTank().getFluidAmount() == 1000, "fluid consumed wrong NBT");
         // With the full good tag, including keys the filter does not name, 200 is drained: 1000 −
         // 200 = 800.
         inTank.getTank().setFluid(new FluidStack(Fluids.f_76193_, 1000, good.m_6426_()));
         require(fluidIn.canStart(context) && fluidIn.consume(context) && inTank.getTank().getFluidAmount() == 800, "fluid subset matching/drain failed");
         RequirementFluid scaledFluid = (RequirementFluid)fluidIn.scaled(2.0F, RecipeModifier.OPERATION_MULTIPLY, IOType.INPUT, false);
         require(!scaledFluid.matches(new FluidStack(Fluids.f_76193_, 1000, wrong.m_41783_())), "fluid modifier lost NBT");

         // A null result means every output found room; both outputs are then written to the empty
         // bus slot 0 and the empty output tank.
         require(MachineTicker.outputAllocationFailure(context, List.of(output, fluidOut), 1) == null, "tagged products refused empty outputs");
         MachineTicker.emitOutputs(recipe, List.of(output, fluidOut), context, 1);
         require(out.getStackInSlot(0).m_41613_() == 2 && out.getStackInSlot(0).m_41783_().m_128451_("quality") == 3, "item output writer lost/replaced NBT");
         require(outTank.getTank().getFluidAmount() == 200 && outTank.getTank().getFluid().getTag().m_128451_("quality") == 3, "fluid writer lost NBT");

         // Every output slot is filled with a full stack of another item, and slot 0 is emptied
         // next, so exactly one slot is free.
         for (int i = 0; i < out.getSlots(); i++) {
            out.setStackInSlot(i, new ItemStack(Items.f_42594_, 64));
         }

         out.setStackInSlot(0, ItemStack.f_41583_);
         RequirementItem other = item(IOType.OUTPUT, "{\"item\":\"minecraft:diamond\",\"nbt\":{\"quality\":\"4\"}}");
         // The two outputs differ only in quality, 3 against 4. They cannot stack, so both cannot
         // claim the single free slot, and a failure must be reported.
         require(MachineTicker.outputAllocationFailure(context, List.of(output, other), 1) != null, "different tagged items reserved same empty slot");
         // Two identical tagged outputs of 2 each may share one empty slot, so no failure is
         // expected.
         require(MachineTicker.outputAllocationFailure(context, List.of(output, output), 1) == null, "identical tagged outputs cannot share a slot");
         // Slot 0 now holds one untagged diamond. The tagged output cannot merge with it, and
         // every other slot is full, so the spare room must be 0.
         out.setStackInSlot(0, new ItemStack(Items.f_42415_, 1));
         require(output.countSpareRoom(context) == 0L, "tagged output counted incompatible occupied slot");

         // With the only output tank empty, two fluids that differ in tag must not both reserve
         // it.
         outTank.getTank().setFluid(FluidStack.EMPTY);
         RequirementFluid otherFluid = fluid(IOType.OUTPUT, "{\"fluid\":\"minecraft:water\",\"amount\":200,\"nbt\":{\"quality\":\"4\"}}");
         require(MachineTicker.outputAllocationFailure(context, List.of(fluidOut, otherFluid), 1) != null, "different tagged fluids reserved same empty tank");
         restoreIndex = 0;
      } catch (Throwable e) {
         for (int j = 0; j < blocks.length; j++) {
            BlockDataSnapshot.restore(level, positions[j], before[j], tags[j]);
         }

         throw e;
      }

      for (; restoreIndex < blocks.length; restoreIndex++) {
         BlockDataSnapshot.restore(level, positions[restoreIndex], before[restoreIndex], tags[restoreIndex]);
      }
   }

   /**
    * Parses the JSON and builds the requirement through its type. A type that returns another
    * requirement class would fail here with a ClassCastException.
    */
   private static RequirementItem item(IOType io, String json) {
      return (RequirementItem)new ItemRequirementType().createRequirement(io, JsonParser.parseString(json).getAsJsonObject());
   }

   private static RequirementFluid fluid(IOType io, String json) {
      return (RequirementFluid)new FluidRequirementType().createRequirement(io, JsonParser.parseString(json).getAsJsonObject());
   }

   /**
    * AssertionError is thrown directly, so the check runs whether or not JVM assertions are
    * enabled.
    */
   private static void require(boolean ok, String message) {
      if (!ok) {
         throw new AssertionError(message);
      }
   }
}
