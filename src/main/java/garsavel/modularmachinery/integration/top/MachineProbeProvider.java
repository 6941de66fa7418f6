/*
 * Feeds The One Probe overlay with data about machine blocks. addProbeInfo first prints the block
 * state's variant label. For controller tile entities it then adds the machine name, owner and
 * structure state, and once the structure is formed, energy per tick, timing samples and recipe
 * progress. Single controllers get one status line and progress bar, while factory controllers get
 * a line per recipe thread through addFactory. Most sections sit in their own bordered panel from
 * box, status text comes from statusKey, and energy figures are rebuilt on the server by
 * re-resolving each active recipe against a fresh MachineContext.
 */
package garsavel.modularmachinery.integration.top;

import com.mojang.authlib.GameProfile;

import garsavel.modularmachinery.client.util.EnergyDisplayUtil;
import garsavel.modularmachinery.common.block.BlockMachineComponent;
import garsavel.modularmachinery.common.block.prop.EnergyHatchData;
import garsavel.modularmachinery.common.block.prop.ItemBusSize;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.helper.RecipeCraftingContext;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.machine.factory.FactoryRecipeThread;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.TileParallelController;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mcjty.theoneprobe.api.ElementAlignment;
import mcjty.theoneprobe.api.IProbeHitData;
import mcjty.theoneprobe.api.IProbeInfo;
import mcjty.theoneprobe.api.IProbeInfoProvider;
import mcjty.theoneprobe.api.NumberFormat;
import mcjty.theoneprobe.api.ProbeMode;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Adds machine status, energy, and parallelism data to The One Probe.
 */
public class MachineProbeProvider implements IProbeInfoProvider {

    @Override
    public ResourceLocation getID() {
        return new ResourceLocation("modularmachinery", "dynamic_machine_info_provider");
    }

    @Override
    public void addProbeInfo(
            ProbeMode mode,
            IProbeInfo info,
            Player player,
            Level level,
            BlockState blockState,
            IProbeHitData data) {
        // Only block states that carry a variant property get a variant line; when variantProperty
        // returns null, this whole block is skipped.
        Property<? extends Comparable<?>> variantProperty = BlockMachineComponent.variantProperty(blockState);
        if (variantProperty != null) {
            // Finds the state's property whose m_61708_ value matches the variant property's,
            // comparing that value rather than object identity, and stops at the first match
            // through the break below.
            for (Property<?> property : blockState.m_61147_()) {
                if (!property.m_61708_().equals(variantProperty.m_61708_())) {
                    continue;
                }
                Object value = blockState.m_61143_(property);
                // Values implementing StringRepresentable use their own serialized name; anything
                // else falls back to its lowercased toString in the root locale, so the label does
                // not shift with the default locale.
                String variant = value instanceof StringRepresentable
                        ? ((StringRepresentable) value).m_7912_()
                        : String.valueOf(value).toLowerCase(Locale.ROOT);
                // Item bus sizes also show their slot count and energy hatch data its maximum
                // energy, each under its own translation key; any other variant shows just its
                // name.
                if (value instanceof ItemBusSize) {
                    info.text(Component.m_237110_(
                            "top.modularmachinery.variant_slots",
                            variant,
                            ((ItemBusSize) value).getSlots()));
                } else if (value instanceof EnergyHatchData) {
                    info.text(Component.m_237110_(
                            "top.modularmachinery.variant_energy",
                            variant,
                            ((EnergyHatchData) value).getMaxEnergy()));
                } else {
                    info.text(Component.m_237110_("top.modularmachinery.variant", variant));
                }
                break;
            }
        }

        BlockEntity tile = level.m_7702_(data.getPos());
        // The parallel panel is printed before the TileController check, so any
        // TileParallelController tile shows it when parallel display is enabled in Config.
        if (tile instanceof TileParallelController && Config.topShowParallel()) {
            TileParallelController pc = (TileParallelController) tile;
            addParallel(box(info), pc.getParallelism(), pc.getMaxParallelism());
        }

        // Everything after this needs a controller; other tiles stop after the variant and
        // parallel lines.
        if (!(tile instanceof TileController)) {
            return;
        }
        TileController controller = (TileController) tile;
        String machineName = controller.getMachineName();
        // A null or empty machine name is shown as a dash.
        info.text(Component.m_237110_(
                "top.modularmachinery.machine",
                machineName == null || machineName.isEmpty() ? "-" : machineName));
        addOwnerAndStructure(info, controller, player, level);

        // An unformed controller shows only name, owner and structure status; energy, performance
        // and progress all need a formed structure.
        if (!controller.isFormed()) {
            return;
        }

        addEnergy(info, controller, player, level);
        addPerformance(info, controller);
        // Factory controllers report status per recipe thread, while every other controller goes
        // through the single-recipe path.
        if (controller instanceof TileFactoryController) {
            addFactory(info, (TileFactoryController) controller, player);
        } else {
            addSingle(info, controller, player);
        }
    }

    private static void addOwnerAndStructure(
            IProbeInfo info,
            TileController controller,
            Player player,
            Level level) {
        // Owner and structure lines share one bordered panel.
        info = box(info);
        UUID owner = controller.getOwner();
        if (owner != null) {
            // When the owner equals the viewing player's m_20148_ value, a self label replaces the
            // name.
            if (owner.equals(player.m_20148_())) {
                info.text(Component.m_237115_("top.machine.owner")
                        .m_130940_(ChatFormatting.AQUA)
                        .m_7220_(Component.m_237115_("top.machine.owner.self")
                                .m_130940_(ChatFormatting.GREEN)));
            } else {
                String ownerName = null;
                // The owner's name is looked up only when both links of this call chain are
                // non-null. If either is missing or the lookup comes back empty, ownerName stays
                // null and the line falls back to the unknown label plus the raw UUID.
                if (level.m_7654_() != null && level.m_7654_().m_129927_() != null) {
                    ownerName = level.m_7654_()
                            .m_129927_()
                            .m_11002_(owner)
                            .map(GameProfile::getName)
                            .orElse(null);
                }
                info.text(Component.m_237115_("top.machine.owner")
                        .m_130940_(ChatFormatting.AQUA)
                        .m_7220_(ownerName == null
                                ? Component.m_237115_("top.machine.owner.unknown")
                                        .m_130940_(ChatFormatting.YELLOW)
                                        .m_7220_(Component.m_237113_(" (UUID: " + owner + ")"))
                                : Component.m_237113_(ownerName).m_130940_(ChatFormatting.RED)));
            }
        }
        // A formed structure lists its bound component count; an unformed one shows the
        // controller's status message, which is treated as a translation key.
        if (controller.isFormed()) {
            info.text(Component.m_237115_("top.machine.structure.found").m_130940_(ChatFormatting.GREEN));
            info.text(Component.m_237110_(
                    "top.modularmachinery.components",
                    controller.getBoundComponentCount()));
        } else {
            info.text(Component.m_237115_("top.machine.structure.none").m_130940_(ChatFormatting.RED));
            if (controller.getStatusMessage() != null) {
                info.text(Component.m_237115_(controller.getStatusMessage()));
            }
        }
    }

    private static void addSingle(IProbeInfo info, TileController controller, Player player) {
        IProbeInfo status = box(info);
        // Working means a recipe is crafting, redstone is not stopping the machine and the
        // structure's chunks are loaded. The same flag picks the green or red status colour and
        // the bar colours in addProgress.
        boolean working = controller.isCrafting()
                && !controller.isRedstoneStopped() && controller.isStructureChunkLoaded();
        status.text(Component.m_237115_(
                statusKey(controller, working, controller.getStatusMessage()))
                .m_130940_(working ? ChatFormatting.GREEN : ChatFormatting.RED));
        // Single controllers show the parallel panel only when their maximum parallelism exceeds
        // 1.
        if (Config.topShowParallel() && controller.getMaxParallelism() > 1) {
            addParallel(box(info), controller.getParallelism(), controller.getMaxParallelism());
        }
        // No bar is drawn without an active recipe or with a non-positive duration.
        if (!controller.hasActiveRecipe() || controller.getRecipeDuration() <= 0) {
            return;
        }
        addProgress(status, controller.getRecipeTicks(), controller.getRecipeDuration(), working, player);
    }

    private static void addFactory(IProbeInfo info, TileFactoryController controller, Player player) {
        // Availability covers the controller-wide conditions. The header counts as working only if
        // at least one thread is running, and below, each thread's own working flag is ANDed with
        // it.
        boolean availability = !controller.isRedstoneStopped() && controller.isStructureChunkLoaded();
        box(info).text(Component.m_237115_(
                statusKey(controller, availability && controller.getRunningThreadCount() > 0,
                        controller.getStatusMessage()))
                .m_130940_(availability && controller.getRunningThreadCount() > 0
                        ? ChatFormatting.GREEN : ChatFormatting.RED));
        if (Config.topShowParallel() && controller.getFactoryParallelism() > 1) {
            addParallel(box(info), controller.getFactoryParallelism(),
                    controller.getFactoryMaxParallelism());
        }
        List<FactoryRecipeThread> threads = controller.getFactoryRecipeThreadList();
        box(info).text(Component.m_237115_("top.factory.thread.running")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(": " + controller.getThreadCount()
                        + " / " + controller.getMaxThreads())));
        // Sorts on the negated preset flag, so preset threads (false) come before ad-hoc ones
        // (true); the stream sort is stable, so each group keeps its original order.
        threads = threads.stream()
                .sorted(Comparator.comparing((FactoryRecipeThread t) -> !t.isPresetThread()))
                .toList();
        // i and shown advance together, so at most six threads are drawn; with 9 threads, indices
        // 0 to 5 appear and the rest are left out without a note. Ad-hoc threads are labelled with
        // i, their position in the sorted list, so with two presets the first ad-hoc thread reads
        // as thread 2.
        for (int i = 0, shown = 0; i < threads.size() && shown < 6; i++, shown++) {
            FactoryRecipeThread thread = threads.get(i);
            IProbeInfo threadInfo = box(info);
            boolean working = availability && thread.isWorking();
            MutableComponent name = thread.isPresetThread()
                    ? Component.m_237115_(thread.getThreadName()).m_130940_(ChatFormatting.BLUE)
                    : Component.m_237115_("top.factory.thread").m_130940_(ChatFormatting.AQUA)
                            .m_7220_(Component.m_237113_(Integer.toString(i)));
            // The thread's blocked reason goes through statusKey, so a redstone stop or unloaded
            // chunk overrides every thread's own reason.
            threadInfo.text(name.m_7220_(Component.m_237113_(": "))
                    .m_7220_(Component.m_237115_(statusKey(controller, working, thread.getBlockedReason()))
                            .m_130940_(working ? ChatFormatting.GREEN : ChatFormatting.RED)));
            if (thread.hasActiveRecipe() && thread.getRecipeDuration() > 0) {
                addProgress(threadInfo, thread.getRecipeTicks(), thread.getRecipeDuration(), working, player);
            }
        }
        // An empty thread list adds an idle line directly on the outer info, outside any panel.
        if (threads.isEmpty()) {
            info.text(Component.m_237115_("top.modularmachinery.idle"));
        }
    }

    /**
     * Prints current and maximum parallelism as two coloured lines into whatever panel it is
     * given.
     */
    private static void addParallel(IProbeInfo info, int parallelism, int max) {
        info.text(Component.m_237115_("top.parallelism").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(Integer.toString(parallelism)).m_130940_(ChatFormatting.GREEN)));
        info.text(Component.m_237115_("top.max_parallelism").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(Integer.toString(max)).m_130940_(ChatFormatting.YELLOW)));
    }

    private static void addPerformance(IProbeInfo info, TileController controller) {
        // With no performance samples yet, the timing panel is skipped instead of showing zero
        // averages.
        if (controller.getPerformanceSamples() == 0) {
            return;
        }
        IProbeInfo perf = box(info);
        perf.text(Component.m_237110_(
                "top.performance.cpu",
                controller.getAveragePerformanceMicros()).m_130940_(ChatFormatting.AQUA));
        perf.text(Component.m_237110_(
                "top.performance.search",
                controller.getAverageRecipeSearchMicros()).m_130940_(ChatFormatting.AQUA));
    }

    private static void addProgress(
            IProbeInfo info,
            int ticks,
            int duration,
            boolean working,
            Player player) {
        // Duration is floored to 1 and ticks to 0, so neither division divides by zero or turns
        // negative. The integer percent is computed in long, so ticks * 100 cannot overflow int.
        int safeDuration = Math.max(1, duration);
        // For 150 of 200 ticks, percent is 75 and the label reads 75%. The bar truncates while the
        // label rounds: at 199 of 200 the bar sits at 99 but %.0f prints 100%.
        int percent = Math.max(0, Math.min(100, (int) ((long) Math.max(0, ticks) * 100L / safeDuration)));
        double exactPercent = Math.max(0D, Math.min(100D, Math.max(0, ticks) * 100D / safeDuration));
        // Two decimals appear only when decimals are enabled and the recipe lasts at least 1200
        // ticks; 500 of 1300 ticks then reads 38.46%, otherwise the whole-number form is used.
        String text = Config.topShowDecimal() && safeDuration >= 1200
                ? String.format(Locale.ROOT, "%.2f%%", exactPercent)
                : String.format(Locale.ROOT, "%.0f%%", exactPercent);
        // When m_6144_ is true for the player, the label switches to elapsed and total time,
        // dividing ticks by 20, so 500 of 1300 ticks reads 25.0 s / 65.0 s.
        if (player.m_6144_()) {
            text = String.format(Locale.ROOT, "%.1f s / %.1f s",
                    Math.max(0, ticks) / 20D, safeDuration / 20D);
        }

        IProbeInfo progressLine = info.horizontal(info.defaultLayoutStyle()
                .alignment(ElementAlignment.ALIGN_CENTER));
        progressLine.text(Component.m_237115_("top.recipe.progress")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(":  ")));
        // Bar colours come from the recipe set of Config entries while working and from the
        // failure set otherwise; the background colour is shared by both.
        int filled = working ? Config.topRecipeFilledColor() : Config.topFailureFilledColor();
        int alternate = working ? Config.topRecipeAlternateColor() : Config.topFailureAlternateColor();
        int border = working ? Config.topRecipeBorderColor() : Config.topFailureBorderColor();
        // The bar is filled to percent out of 100, and with NumberFormat.NONE the prefix text
        // computed above stands in for the bar's own number.
        progressLine.progress(percent, 100, info.defaultProgressStyle()
                .prefix(text)
                .filledColor(filled)
                .alternateFilledColor(alternate)
                .borderColor(border)
                .backgroundColor(Config.topRecipeBackgroundColor())
                .showText(true)
                .numberFormat(NumberFormat.NONE));
    }

    private static IProbeInfo box(IProbeInfo info) {
        // Wraps content in a vertical layout with no spacing and a fixed border colour; callers
        // nest each section in one to give it its own frame.
        return info.vertical(info.defaultLayoutStyle().spacing(0).borderColor(0x801E90FF));
    }

    /**
     * Priority order: redstone stop, then unloaded chunk, then working, then the caller's blocked
     * reason used as a translation key, falling back to idle when that reason is null.
     */
    private static String statusKey(TileController controller, boolean working, String blockedReason) {
        if (controller.isRedstoneStopped()) {
            return "gui.controller.status.redstone_stopped";
        }
        if (!controller.isStructureChunkLoaded()) {
            return "gui.controller.status.chunk_unloaded";
        }
        if (working) {
            return "top.machine.working";
        }
        return blockedReason == null ? "gui.controller.status.idle" : blockedReason;
    }

    private static void addEnergy(IProbeInfo info, TileController controller, Player player, Level level) {
        MachineLoader loader = MachineReloadListener.getLoader();
        RecipeLoader recipes = MachineReloadListener.getRecipeLoader();
        // Energy is only computed in a ServerLevel with both loaders present, because the recipe
        // has to be re-resolved from loaded machine and recipe data; otherwise the panel is
        // skipped.
        if (!(level instanceof ServerLevel) || loader == null || recipes == null) {
            return;
        }
        DynamicMachine machine = loader.findByName(controller.getMachineName());
        // Unknown machine names and controllers without an active recipe show no energy.
        if (machine == null || !controller.hasActiveRecipe()) {
            return;
        }
        BlockState state = controller.m_58900_();
        // Facing comes from the horizontal facing property when the state has it, otherwise NORTH,
        // and feeds the context used to resolve recipes.
        Direction facing = state.m_61138_(HorizontalDirectionalBlock.f_54117_)
                ? state.m_61143_(HorizontalDirectionalBlock.f_54117_) : Direction.NORTH;
        MachineContext context = new MachineContext(
                (ServerLevel) level, controller.m_58899_(), facing, machine,
                loader.getVariables(), controller.getFormedPattern(machine));
        // totals[0] sums input energy per tick and totals[1] output energy, both filled by
        // collectEnergy.
        long[] totals = new long[2];
        if (controller instanceof TileFactoryController) {
            for (FactoryRecipeThread thread : ((TileFactoryController) controller).getFactoryRecipeThreadList()) {
                if (!thread.hasActiveRecipe()) {
                    continue;
                }
                // The shared context is switched to each thread's isolation group before that
                // thread's recipe is resolved, so selecting must precede resolving for every
                // thread; idle threads are skipped.
                context.selectIsolationGroup(thread.getIsolationGroupKey());
                collectEnergy(totals, MachineTicker.resolvedRun(
                        machine, recipes.getRecipe(thread.getRecipeName()),
                        context, thread.activeModifiers()), thread.getParallelism());
            }
        } else {
            context.selectIsolationGroup(controller.getIsolationGroupKey());
            collectEnergy(totals, MachineTicker.resolvedRun(
                    machine, recipes.getRecipe(controller.getRecipeName()), context),
                    controller.getParallelism());
        }
        // Nothing is shown when no energy requirement contributed.
        if (totals[0] == 0L && totals[1] == 0L) {
            return;
        }
        IProbeInfo energy = box(info);
        EnergyDisplayUtil.EnergyType unit = EnergyDisplayUtil.type();
        for (int index = 0; index < totals.length; index++) {
            // Only positive totals print, so a machine that only consumes shows just the input
            // line.
            if (totals[index] <= 0L) {
                continue;
            }
            long amount = unit.formatEnergyForDisplay(totals[index]);
            // When m_6144_ is true for the player, the converted amount prints in full with
            // grouping, such as 1,234,567; otherwise compactEnergy shortens it to 1.2M.
            String number = player.m_6144_()
                    ? String.format(Locale.ROOT, "%,d", amount)
                    : compactEnergy(amount);
            // Index 0 is labelled input and index 1 output, followed by the unit's translated name
            // and /t.
            energy.text(Component.m_237115_(index == 0
                            ? "top.energy.input"
                            : "top.energy.output")
                    .m_130940_(ChatFormatting.AQUA)
                    .m_7220_(Component.m_237113_(number + " ").m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237115_(unit.getUnlocalizedFormat())
                            .m_130940_(ChatFormatting.RED))
                    .m_7220_(Component.m_237113_("/t").m_130940_(ChatFormatting.RED)));
        }
    }

    private static void collectEnergy(
            long[] totals, RecipeCraftingContext run, int parallelism) {
        // A recipe that failed to resolve adds nothing.
        if (run == null) {
            return;
        }
        for (Requirement requirement : run.getRequirements()) {
            if (!(requirement instanceof RequirementEnergy)) {
                continue;
            }
            RequirementEnergy energy = (RequirementEnergy) requirement;
            // Negative per-tick values count as 0 and parallelism below 1 counts as 1;
            // requirements marked parallelize-unaffected ignore parallelism. For 100 per tick at
            // parallelism 4 this adds 400, or 100 when unaffected.
            long amount = (long) Math.max(0, energy.getEnergyPerTick())
                    * (energy.isParallelizeUnaffected() ? 1L : Math.max(1, parallelism));
            // INPUT goes to slot 0 and every other IO type to slot 1.
            int index = energy.getIOType() == IOType.INPUT ? 0 : 1;
            // Saturating add: if the sum would pass Long.MAX_VALUE, the total stays at
            // Long.MAX_VALUE instead of wrapping negative.
            totals[index] = amount > Long.MAX_VALUE - totals[index]
                    ? Long.MAX_VALUE
                    : totals[index] + amount;
        }
    }

    private static String compactEnergy(long value) {
        // Values under 1000 print as plain integers.
        if (value < 1000L) {
            return Long.toString(value);
        }
        double number = value;
        String[] suffix = {"", "k", "M", "G", "T", "P", "E"};
        int index = 0;
        // Divides by 1000 per step until the number is below 1000 or the last suffix is reached;
        // 2,500,000 divides twice and prints 2.5M, and 1500 prints 1.5k.
        while (number >= 1000D && index < suffix.length - 1) {
            number /= 1000D;
            index++;
        }
        // One decimal in the root locale, so the decimal separator is a dot regardless of the
        // default locale.
        return String.format(Locale.ROOT, "%.1f%s", number, suffix[index]);
    }
}
