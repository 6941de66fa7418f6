/*
 * Turns a machine pattern into an ordered list of placement tasks around a controller, then
 * carries them out against a server level on behalf of one player. start resolves each part to a
 * world position and drops parts that need no work or cannot be placed, reporting each one in
 * chat. It returns null when nothing is left or materials fall short, and otherwise returns the
 * assembly. The caller then either calls tick repeatedly, with isFinished and controllerValid to
 * decide when to stop, or calls assembleCreative once. consume sets paidWithFluid, which refund
 * and returnContainer read afterwards, so those two must follow consume for the same candidate.
 */
package garsavel.modularmachinery.common.assembly;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.machine.BlockStateResolver;
import garsavel.modularmachinery.common.machine.BlueprintPreviewState;
import garsavel.modularmachinery.common.machine.BlueprintSceneDefinition;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineVariables;
import garsavel.modularmachinery.common.machine.StructureMatcher;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

/**
 * One on-going automatic assembly. It pre-computes every position still to be
 * placed, rotated to the given facing, and places one block every
 * {@link Config#autoAssemblyInterval()} server ticks, consuming a matching item
 * or draining fluid from a container in the player's inventory.
 * Positions that already match the pattern are skipped untouched.
 */
public final class MachineAssembly {
    /**
     * state is already rotated to the facing; material may be empty and fluid may be null, but
     * start never keeps a candidate missing both.
     */
    private record Candidate(BlockState state, ItemStack material, FluidStack fluid) {
    }

    /**
     * Candidates keep the order of the accepted states, and the first one is the fallback choice.
     */
    private record Task(BlockPos pos, MachinePattern.Part part, List<Candidate> candidates) {
    }

    private final ServerLevel level;
    private final BlockPos controllerPos;
    private final ServerPlayer player;
    private final List<Task> tasks = new ArrayList<>();
    /**
     * Counts tick calls since the last attempt and is reset to zero when it reaches the interval.
     */
    private int ticks;
    /**
     * Whether the last successful consume drained fluid rather than taking the item.
     */
    private boolean paidWithFluid;

    private MachineAssembly(ServerLevel level, BlockPos controllerPos, ServerPlayer player) {
        this.level = level;
        this.controllerPos = controllerPos;
        this.player = player;
    }

    /**
     * Uses a dynamic pattern size of 0 and non-creative checks.
     */
    public static MachineAssembly start(ServerLevel level, BlockPos controllerPos, ServerPlayer player,
            DynamicMachine machine, Direction facing, MachineLoader loader) {
        return start(level, controllerPos, player, machine, facing, loader, 0, false);
    }

    /**
     * Uses a dynamic pattern size of 0.
     */
    public static MachineAssembly start(ServerLevel level, BlockPos controllerPos, ServerPlayer player,
            DynamicMachine machine, Direction facing, MachineLoader loader, boolean creative) {
        return start(level, controllerPos, player, machine, facing, loader, 0, creative);
    }

    public static MachineAssembly start(ServerLevel level, BlockPos controllerPos, ServerPlayer player,
            DynamicMachine machine, Direction facing, MachineLoader loader, int dynamicPatternSize, boolean creative) {
        if (machine == null || machine.getPattern() == null || machine.getPattern().isEmpty()) {
            player.m_5661_(Component.m_237115_("message.assembly.tip.no_machine"), false);
            return null;
        }

        MachinePattern pattern = BlueprintPreviewState.buildPattern(machine, dynamicPatternSize);
        MachineAssembly assembly = new MachineAssembly(level, controllerPos, player);
        MachineVariables variables = loader.getVariables();
        BlockStateResolver resolver = loader.getResolver();
        for (MachinePattern.Part part : pattern.getParts()) {
            BlockPos pos = StructureMatcher.toWorldOffset(controllerPos, facing,
                part.x(), part.y(), part.z());
            // The controller's own position is never a task.
            if (pos.equals(controllerPos)) continue;
            // Every state this part accepts, so a part already satisfied by
            // any of them is not overwritten.
            List<BlockState> accepted = StructureMatcher.acceptedStates(part,
                variables, resolver, machine.getModifierReplacements());
            if (accepted.isEmpty()) {
                assembly.reportSkipped(pos, "unresolvable element " + part.elements());
                continue;
            }
            if (Config.autoAssemblySkipBlockContainingNbt()
                && (part.nbtPattern() != null || part.previewNbt() != null)) {
                assembly.reportSkipped(pos, "part declares block-entity NBT");
                continue;
            }
            BlockState current = level.m_8055_(pos);
            // Parts that already match are left alone.
            if (!creative && StructureMatcher.matchesAny(current, accepted, facing)
                    && StructureMatcher.matchesPartNbt(level, pos, part)) continue;
            if (!creative && level.m_151570_(pos)) {
                player.m_5661_(Component.m_237110_("message.assembly.tip.too_high", pos.m_123344_()), false);
                assembly.reportSkipped(pos, "outside build height");
                continue;
            }
            if (!creative && !isReplaceable(level, pos, current)) {
                assembly.reportSkipped(pos, "occupied by " + current.m_60734_().m_49954_().getString());
                continue;
            }

            List<Candidate> candidates = new ArrayList<>();
            // Each accepted state is rotated to the facing. States with neither an item nor a
            // fluid cost, and states whose block is f_50016_, are dropped.
            for (BlockState authored : accepted) {
                BlockState target = StructureMatcher.rotateState(authored, facing);
                ItemStack material = BlueprintSceneDefinition.materialStack(target);
                FluidStack fluid = fluidFor(target);
                if (material.m_41619_() && fluid == null) continue;
                if (target.m_60734_() == Blocks.f_50016_) continue;
                candidates.add(new Candidate(target, material, fluid));
            }
            if (candidates.isEmpty()) {
                assembly.reportSkipped(pos, "no placeable item for " + part.elements());
                continue;
            }
            assembly.tasks.add(new Task(pos, part, List.copyOf(candidates)));
        }
        // A null return also covers a structure that is already complete; only the chat message
        // tells it apart from an error.
        if (assembly.tasks.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.assembly.tip.success"), false);
            return null;
        }
        // With the need-all option on, the whole task list is paid for in a simulation before
        // anything is placed.
        if (Config.autoAssemblyNeedAll() && !assembly.hasAllMaterials()) {
            player.m_5661_(Component.m_237115_("message.assembly.tip.required"), false);
            return null;
        }
        if (!Config.autoAssemblyNeedAll()) {
            player.m_5661_(Component.m_237115_("message.assembly.tip.partial_assembly"), false);
        }
        return assembly;
    }

    /** Completes the same ordered work immediately and without consuming inventory. */
    public void assembleCreative() {
        for (Task task : tasks) {
            // Takes the first candidate without checking or using the inventory. Height is still
            // checked here because creative task building skipped it.
            Candidate candidate = task.candidates().isEmpty() ? null : task.candidates().get(0);
            if (candidate == null || level.m_151570_(task.pos())) continue;
            level.m_7731_(task.pos(), candidate.state(), 3);
            CompoundNbt.apply(level, task.pos(), task.part().previewNbt());
        }
        tasks.clear();
        // Plays a single sound at the controller for the whole batch.
        level.m_5594_(null, controllerPos, SoundEvents.f_12447_, SoundSource.BLOCKS, 1F, 1F);
        player.m_5661_(Component.m_237115_("message.assembly.tip.success"), false);
    }

    public boolean isFinished() {
        return tasks.isEmpty();
    }

    public ServerPlayer owner() {
        return player;
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos controllerPos() {
        return controllerPos;
    }

    public boolean controllerValid() {
        return level.m_7702_(controllerPos) instanceof TileController;
    }

    public void tick() {
        // Example: with an interval of 5, calls 1 to 4 return early and call 5 resets the counter
        // and handles one task. An interval of 1 or less handles a task on every call.
        if (++ticks < Config.autoAssemblyInterval()) return;
        ticks = 0;
        if (tasks.isEmpty()) return;
        // The task leaves the list before any check, so a skipped, unpaid or cancelled task is
        // never retried.
        Task task = tasks.remove(0);
        // Positions outside the build height are skipped.
        if (level.m_151570_(task.pos())) {
            player.m_5661_(Component.m_237110_("message.assembly.tip.too_high", task.pos().m_123344_()), false);
            reportSkipped(task.pos(), "outside build height");
            if (tasks.isEmpty()) player.m_5661_(Component.m_237115_("message.assembly.tip.success"), false);
            return;
        }
        BlockState current = level.m_8055_(task.pos());
        // Checked again because the world may have changed since start built the task.
        if (!isReplaceable(level, task.pos(), current)) {
            reportSkipped(task.pos(), "occupied by " + current.m_60734_().m_49954_().getString());
        } else {
            Candidate candidate = chooseCandidate(task.candidates());
            if (candidate == null) {
                reportMissing(task.pos());
            } else if (consume(candidate)) {
                // The snapshot is taken before the block is set, so restore brings back the
                // previous state if the event is cancelled.
                BlockState previous = current;
                BlockSnapshot snapshot = BlockSnapshot.create(
                    level.m_46472_(), level, task.pos());
                level.m_7731_(task.pos(), candidate.state(), 3);
                BlockEvent.EntityPlaceEvent placeEvent = new BlockEvent.EntityPlaceEvent(
                    snapshot, previous, player);
                // A true result from posting means a listener cancelled the placement, so the
                // block is reverted and the payment returned.
                if (MinecraftForge.EVENT_BUS.post(placeEvent)) {
                    snapshot.restore();
                    // refund depends on paidWithFluid as consume set it just above.
                    refund(candidate);
                    reportSkipped(task.pos(), "placement event cancelled");
                } else {
                    CompoundNbt.apply(level, task.pos(), task.part().previewNbt());
                    returnContainer(candidate);
                    // A fluid candidate plays the second sound even when it was paid for with its
                    // item.
                    level.m_5594_(null, task.pos(), candidate.fluid() == null
                        ? SoundEvents.f_12447_ : SoundEvents.f_11778_, SoundSource.BLOCKS, 1F, 1F);
                }
            } else {
                reportMissing(task.pos());
            }
        }
        if (tasks.isEmpty()) player.m_5661_(Component.m_237115_("message.assembly.tip.success"), false);
    }

    /**
     * Returns the first candidate the player can pay for; if none can be paid, it returns the
     * first candidate, whose consume then fails and is reported as missing. An empty list would
     * throw, but start never builds a task with no candidates.
     */
    private Candidate chooseCandidate(List<Candidate> candidates) {
        for (Candidate candidate : candidates) {
            if (canConsume(candidate)) return candidate;
        }
        return candidates.get(0);
    }

    /**
     * Works on a list of m_41777_ results of each inventory stack, not on the inventory itself.
     * Tasks draw from this shared list in order, so two tasks each needing one stone need two
     * stones in total.
     */
    private boolean hasAllMaterials() {
        List<ItemStack> simulated = new ArrayList<>();
        for (ItemStack stack : player.m_150109_().f_35974_) {
            simulated.add(stack.m_41777_());
        }
        for (Task task : tasks) {
            if (!consumeFrom(simulated, task.candidates())) return false;
        }
        return true;
    }

    /**
     * The item is tried before the fluid. Example: a candidate with both a bucket item and water
     * uses the bucket when one is held, and leaves paidWithFluid false.
     */
    private boolean consume(Candidate candidate) {
        paidWithFluid = false;
        if (!candidate.material().m_41619_()
            && consumeItem(candidate.material(), player.m_150109_().f_35974_)) return true;
        // Otherwise drain the fluid from a container in the inventory.
        paidWithFluid = candidate.fluid() != null
            && consumeFluid(candidate.fluid(), player.m_150109_().f_35974_);
        return paidWithFluid;
    }

    /**
     * Only the item is refunded when the candidate was paid with it. Otherwise the fluid goes back into the
     * first container that takes the whole amount, and the result is ignored.
     */
    private void refund(Candidate candidate) {
        if (!paidWithFluid && !candidate.material().m_41619_()) {
            player.m_150109_().m_36054_(candidate.material().m_41777_());
            return;
        }
        if (candidate.fluid() != null) {
            fillFluid(candidate.fluid(), player.m_150109_().f_35974_);
        }
    }

    /** Gives the emptied bucket back, dropping it if the inventory is full. */
    private void returnContainer(Candidate candidate) {
        // Continues only when the item path paid for a fluid candidate whose material is a
        // BucketItem. An empty result gives nothing back.
        if (paidWithFluid || candidate.fluid() == null || !(candidate.material().m_41720_() instanceof BucketItem)) return;
        ItemStack empty = BucketItem.m_40699_(candidate.material().m_255036_(1), player);
        if (empty.m_41619_()) return;
        if (!player.m_150109_().m_36054_(empty)) player.m_36176_(empty, false);
    }

    /**
     * The counts in different stacks are not added up. Example: two stacks of one item do not
     * cover a cost of two.
     */
    private boolean canConsume(Candidate candidate) {
        if (!candidate.material().m_41619_()) {
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (ItemStack.m_150942_(stack, candidate.material())
                        && stack.m_41613_() >= candidate.material().m_41613_()) return true;
            }
        }
        return candidate.fluid() != null
            && canConsumeFluid(candidate.fluid(), player.m_150109_().f_35974_);
    }

    /**
     * Shrinks only the first single stack that matches and holds enough items.
     */
    private static boolean consumeItem(ItemStack wanted, List<ItemStack> inventory) {
        for (ItemStack stack : inventory) {
            if (ItemStack.m_150942_(stack, wanted) && stack.m_41613_() >= wanted.m_41613_()) {
                stack.m_41774_(wanted.m_41613_());
                return true;
            }
        }
        return false;
    }

    /**
     * For one task, the first candidate that can be paid by item, and failing that by fluid, is
     * paid for.
     */
    private static boolean consumeFrom(List<ItemStack> inventory, List<Candidate> candidates) {
        for (Candidate candidate : candidates) {
            if (!candidate.material().m_41619_() && consumeItem(candidate.material(), inventory)) return true;
            if (candidate.fluid() != null && consumeFluid(candidate.fluid(), inventory)) return true;
        }
        return false;
    }

    private static boolean consumeFluid(FluidStack wanted, List<ItemStack> inventory) {
        return drainFluid(wanted, inventory, IFluidHandler.FluidAction.EXECUTE);
    }

    private static boolean canConsumeFluid(FluidStack wanted, List<ItemStack> inventory) {
        return drainFluid(wanted, inventory, IFluidHandler.FluidAction.SIMULATE);
    }

    /**
     * A container counts only if the drain returns the same fluid in at least the wanted amount;
     * the first such stack ends the search.
     */
    private static boolean drainFluid(FluidStack wanted, List<ItemStack> inventory,
            IFluidHandler.FluidAction action) {
        for (ItemStack stack : inventory) {
            IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack).resolve().orElse(null);
            if (handler == null) continue;
            FluidStack drained = handler.drain(wanted.copy(), action);
            if (drained != null && drained.getAmount() >= wanted.getAmount()
                    && drained.isFluidEqual(wanted)) return true;
        }
        return false;
    }

    /**
     * Succeeds on the first container that accepts the whole amount.
     */
    private static boolean fillFluid(FluidStack wanted, List<ItemStack> inventory) {
        for (ItemStack stack : inventory) {
            IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack).resolve().orElse(null);
            if (handler == null || handler.fill(wanted.copy(),
                    IFluidHandler.FluidAction.EXECUTE) < wanted.getAmount()) continue;
            return true;
        }
        return false;
    }

    /**
     * Any state with a non-empty fluid state costs 1000 of that fluid, whatever the block.
     */
    private static FluidStack fluidFor(BlockState state) {
        if (state == null || state.m_60819_().m_76178_()) return null;
        var fluid = state.m_60819_().m_76152_();
        return fluid == null ? null : new FluidStack(fluid, 1000);
    }

    /**
     * Outside the build height this returns false even for an otherwise replaceable state.
     */
    private static boolean isReplaceable(ServerLevel level, BlockPos pos, BlockState state) {
        // Positions outside the build height are never replaceable.
        if (level.m_151570_(pos)) return false;
        // Any one of the three checks is enough; the last one accepts a liquid block based on its
        // fluid state.
        return state.m_60795_() || state.m_247087_()
            || (!state.m_60819_().m_76178_() && state.m_60734_() instanceof LiquidBlock);
    }

    private void reportMissing(BlockPos pos) {
        player.m_5661_(Component.m_237110_("message.assembly.tip.missing", pos.m_123344_()), false);
        reportSkipped(pos, "missing material");
    }

    /**
     * The reason is appended as literal text in parentheses rather than as a translation key.
     */
    private void reportSkipped(BlockPos pos, String reason) {
        player.m_5661_(Component.m_237110_("message.assembly.tip.skipped", pos.m_123344_())
            .m_7220_(Component.m_237113_(" (" + reason + ")")), false);
    }

    private static final class CompoundNbt {
        /**
         * Does nothing when the tag is null or the position has no block entity. It loads the
         * result of m_6426_ on the tag, then calls m_6596_. A RuntimeException is logged so that
         * the placement still stands.
         */
        private static void apply(ServerLevel level, BlockPos pos, CompoundTag tag) {
            if (tag == null) return;
            var entity = level.m_7702_(pos);
            if (entity == null) return;
            try {
                entity.m_142466_(tag.m_6426_());
                entity.m_6596_();
            } catch (RuntimeException ex) {
                Modularmachinery.LOG.warn("[MMCE] Could not apply assembly preview NBT at {}", pos, ex);
            }
        }
    }
}
