/*
 * Registers a /modularmachinery command tree, gated by a source predicate with level 2, whose
 * subcommands list loaded machine definitions and recipes, open the machine editor, and act on the
 * controller block the player is looking at. Controller subcommands first call controllerPos,
 * which ray-casts up to 8 blocks and rejects blocks that are not BlockController. They then call
 * controllerAt to get the TileController; each helper prints its own error and returns null, so
 * callers just return 0. Definitions and recipes are read from MachineReloadListener's loaders on
 * every call, so output reflects the last reload. Each handler returns a count or 1 on success and
 * 0 on failure.
 */
package garsavel.modularmachinery.common.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.editor.MachineEditorSnapshot;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachineFormation;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.selection.PlayerStructureSelectionHelper;
import garsavel.modularmachinery.common.tiles.TileController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

/**
 * Static-only holder of the command handlers; the private constructor keeps it from being
 * instantiated.
 */
public final class CommandModularMachinery {

    private CommandModularMachinery() {}

    /**
     * The recipes machine argument uses string(), so it accepts quoted names, and omitting it
     * passes null to mean all machines. register uses word(), so its name cannot contain spaces or
     * quotes. bind also takes string().
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("modularmachinery")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("gui")
                        .executes(CommandModularMachinery::gui))
                .then(Commands.m_82127_("list")
                        .executes(CommandModularMachinery::list))
                .then(Commands.m_82127_("recipes")
                        .executes(ctx -> recipes(ctx, null))
                        .then(Commands.m_82129_("machine", StringArgumentType.string())
                                .executes(ctx -> recipes(ctx, StringArgumentType.getString(ctx, "machine")))))
                .then(Commands.m_82127_("bind")
                        .then(Commands.m_82129_("machine", StringArgumentType.string())
                                .executes(CommandModularMachinery::bind)))
                .then(Commands.m_82127_("register")
                        .then(Commands.m_82129_("machine", StringArgumentType.word())
                                .executes(CommandModularMachinery::registerMachine)))
                .then(Commands.m_82127_("form")
                        .executes(CommandModularMachinery::form))
                .then(Commands.m_82127_("check")
                        .executes(CommandModularMachinery::check))
                .then(Commands.m_82127_("status")
                        .executes(CommandModularMachinery::status)));
    }

    /** Lists every loaded machine definition. */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        MachineLoader machines = MachineReloadListener.getLoader();
        // Copies the loader's collection once so the printed count and the listed entries come
        // from the same contents.
        List<DynamicMachine> all = List.copyOf(machines.all());
        if (all.isEmpty()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("no machine definitions loaded"), false);
            // An empty loader yields 0; otherwise the result is the number of definitions listed.
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(all.size() + " machine definition(s):"), false);
        for (DynamicMachine machine : all) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "  " + machine.getRegistryName() + " — " + machine.getPattern().size() + " part(s)"), false);
        }
        return all.size();
    }

    /**
     * Only a ServerPlayer source can open the editor; any other source falls through to the error
     * after the if block.
     */
    private static int gui(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            try {
                Modularmachinery.LOG.debug("[MMCE] opening machine editor for {}", player.m_36316_().getName());
                // The snapshot is built from both the machine loader and the recipe loader. The
                // server-side menu receives it whole through the constructor lambda below.
                String snapshot = MachineEditorSnapshot.create(MachineReloadListener.getLoader(), MachineReloadListener.getRecipeLoader());
                int snapshotBytes = snapshot.getBytes(StandardCharsets.UTF_8).length;
                Modularmachinery.LOG.debug("[MMCE] machine editor snapshot: {} bytes", snapshotBytes);
                // The open-screen payload carries only the empty placeholder {"machines":[]}. The
                // real snapshot follows in separate channel packets, which keeps that initial
                // buffer small whatever the snapshot size.
                NetworkHooks.openScreen(player, new SimpleMenuProvider(
                        (id, inv, pl) -> new MenuMachineEditor(id, inv, snapshot),
                        Component.m_237113_("Modular Machinery Editor")),
                        data -> MenuMachineEditor.writeSnapshot(data, "{\"machines\":[]}"));
                // Opening the screen is expected to leave a MenuMachineEditor in player.f_36096_.
                // Its f_38840_ tags every chunk so the client can match the chunks to this menu;
                // if it is absent, the throw lands in the catch below.
                if (!(player.f_36096_ instanceof MenuMachineEditor menu)) {
                    throw new IllegalStateException("machine editor menu was not created");
                }
                byte[] bytes = snapshot.getBytes(StandardCharsets.UTF_8);
                // A fresh random id groups the chunks of this one send, so they are not mixed with
                // chunks from an earlier opening.
                java.util.UUID transfer = java.util.UUID.randomUUID();
                // Send the snapshot to the client in chunks of 24576 bytes
                for (int offset = 0; offset < bytes.length; offset += 24_576) {
                    int end = Math.min(bytes.length, offset + 24_576);
                    ModularmachineryNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new ModularmachineryNetwork.PktMachineEditorSnapshot(menu.f_38840_, transfer, bytes.length, offset,
                                    java.util.Arrays.copyOfRange(bytes, offset, end)));
                }
                return 1;
            } catch (Throwable t) {
                Modularmachinery.LOG.error("[MMCE] failed to open machine editor", t);
                String message = t.getMessage();
                if (message == null || message.isBlank()) {
                    message = t.getClass().getSimpleName();
                }
                ctx.getSource().m_81352_(Component.m_237113_("机器编辑器打开失败：" + message));
                return 0;
            }
        }
        ctx.getSource().m_81352_(Component.m_237113_("只有玩家可以打开机器编辑器"));
        return 0;
    }

    /** Lists recipes, optionally only for one machine. */
    private static int recipes(CommandContext<CommandSourceStack> ctx, String machineName) {
        // Keys are machine registry names. A non-null machineName must match a key exactly, so
        // partial names match nothing.
        Map<String, List<MachineRecipe>> byMachine = MachineReloadListener.getRecipeLoader().getByMachine();
        int shown = 0;
        for (Map.Entry<String, List<MachineRecipe>> entry : byMachine.entrySet()) {
            if (machineName != null && !machineName.equals(entry.getKey())) {
                continue;
            }
            String machine = entry.getKey();
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    machine + " — " + entry.getValue().size() + " recipe(s):"), false);
            for (MachineRecipe recipe : entry.getValue()) {
                // Multi-line descriptions are split so each line becomes its own indented chat
                // message.
                for (String line : recipe.describe().split("\n")) {
                    ctx.getSource().m_288197_(() -> Component.m_237113_("  " + line), false);
                }
                // Counts recipes, not printed lines; this count is the command's result.
                shown++;
            }
        }
        // An unknown machine name and a machine with an empty recipe list both produce the same
        // "no recipes for machine" error.
        if (shown == 0) {
            ctx.getSource().m_81352_(Component.m_237113_(machineName == null
                    ? "no recipes loaded"
                    : "no recipes for machine '" + machineName + "'"));
            return 0;
        }
        return shown;
    }

    /**
     * Dry run: builds a MachineContext for the bound machine and reports, per recipe, which
     * requirements would block starting or finishing. Nothing is started or changed.
     */
    private static int check(CommandContext<CommandSourceStack> ctx) {
        BlockPos pos = controllerPos(ctx);
        if (pos == null) {
            return 0;
        }
        TileController tile = controllerAt(ctx, pos);
        if (tile == null) {
            return 0;
        }
        MachineLoader machines = MachineReloadListener.getLoader();
        DynamicMachine machine = machines.findByName(tile.getMachineName());
        // A controller whose stored name finds no loaded definition is treated as unbound,
        // including one bound to a definition that has since been removed.
        if (machine == null) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "controller is not bound to a machine; use /modularmachinery bind <machine> first"));
            return 0;
        }
        ServerLevel level = ctx.getSource().m_81372_();
        Direction facing = controllerFacing(level, pos);
        // The context uses the pattern the tile reports as formed for this machine, so reachable
        // components depend on the controller's formed state as well as the world.
        MachineContext context = new MachineContext(level, pos, facing, machine,
                machines.getVariables(), tile.getFormedPattern(machine));
        ctx.getSource().m_288197_(() -> Component.m_237113_("machine '" + machine.getRegistryName() + "': "
                + context.getComponentPositions().size() + " component(s) reachable"), false);
        List<MachineRecipe> recipes = MachineReloadListener.getRecipeLoader().getByMachine()
                .get(machine.getRegistryName());
        if (recipes == null || recipes.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("no recipes loaded for this machine"));
            return 0;
        }
        int runnable = 0;
        for (MachineRecipe recipe : recipes) {
            boolean canStart = true;
            boolean canFinish = true;
            java.util.ArrayList<String> blocked = new java.util.ArrayList<>();
            // A requirement that fails canStart marks both flags false, and its canFinish is not
            // evaluated. Only requirements that can start are tested for finishing. Example: A
            // fails start and B starts but fails finish, giving "start: A" and "finish: B", with
            // canStart=false and canFinish=false.
            for (Requirement requirement : recipe.requirements()) {
                if (!requirement.canStart(context)) {
                    canStart = false;
                    canFinish = false;
                    blocked.add("start: " + requirement.describe());
                } else if (!requirement.canFinish(context)) {
                    canFinish = false;
                    blocked.add("finish: " + requirement.describe());
                }
            }
            // canFinish stays true only if every requirement passed both checks, so runnable
            // counts fully satisfiable recipes.
            if (canFinish) {
                runnable++;
            }
            // Effectively final copies are needed for capture by the message lambda.
            boolean start = canStart;
            boolean finish = canFinish;
            ctx.getSource().m_288197_(() -> Component.m_237113_("  " + recipe.registryName()
                    + " — canStart=" + start + " canFinish=" + finish), false);
            for (String line : blocked) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("      blocked " + line), false);
            }
        }
        int total = runnable;
        int recipeCount = recipes.size();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                total + "/" + recipeCount + " recipe(s) could run to completion right now"), false);
        // Returns 0 when recipes exist but none could run, the same result as the failure paths.
        return runnable;
    }

    /**
     * Resolves the looked-at controller before the name lookup, so a player not aiming at a
     * controller sees that error first.
     */
    private static int bind(CommandContext<CommandSourceStack> ctx) {
        BlockPos pos = controllerPos(ctx);
        if (pos == null) {
            return 0;
        }
        String machineName = StringArgumentType.getString(ctx, "machine");
        MachineLoader machines = MachineReloadListener.getLoader();
        DynamicMachine machine = machines.findByName(machineName);
        if (machine == null) {
            ctx.getSource().m_81352_(Component.m_237113_("no machine definition named '" + machineName + "'"));
            return 0;
        }
        TileController tile = controllerAt(ctx, pos);
        if (tile == null) {
            return 0;
        }
        // The binding is looked up by the controller's block type. A null result means a generic
        // controller that accepts any machine.
        String dedicated = DedicatedControllers.binding(tile.m_58900_().m_60734_());
        if (dedicated != null && !dedicated.equals(machine.getRegistryName())) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "This controller is dedicated to '" + dedicated + "'; use that machine's controller or a generic controller"));
            return 0;
        }
        // Stores the definition's registry name rather than the typed text. The formed flag is not
        // touched here.
        tile.setMachineName(machine.getRegistryName());
        ctx.getSource().m_288197_(() -> Component.m_237113_("bound controller at "
                + pos.m_123344_() + " to '" + machine.getRegistryName() + "'"), true);
        return 1;
    }

    private static int form(CommandContext<CommandSourceStack> ctx) {
        BlockPos pos = controllerPos(ctx);
        if (pos == null) {
            return 0;
        }
        TileController tile = controllerAt(ctx, pos);
        if (tile == null) {
            return 0;
        }
        ServerLevel level = ctx.getSource().m_81372_();
        MachineLoader machines = MachineReloadListener.getLoader();
        // For an unbound controller, findByName may return null; that value is passed on to
        // tryForm unchanged along with the loader.
        DynamicMachine machine = machines.findByName(tile.getMachineName());
        MachineFormation.Attempt attempt = MachineFormation.tryForm(level, pos, controllerFacing(level, pos),
                machine, machines);
        // Only a successful attempt sets the tile's formed flag. A failed attempt leaves the flag
        // as it was and prints each report line as an error.
        if (attempt.formed()) {
            tile.setFormed(true);
            ctx.getSource().m_288197_(() -> Component.m_237113_("machine '"
                    + attempt.machine().getRegistryName() + "' formed; "
                    + attempt.boundCount() + " component(s) bound"), true);
            return 1;
        }
        ctx.getSource().m_81352_(Component.m_237113_("machine did not form:"));
        for (String line : attempt.report()) {
            ctx.getSource().m_81352_(Component.m_237113_("  " + line));
        }
        return 0;
    }

    /**
     * Read-only report of the controller's bound name and formed flag. A null name is shown as
     * <unbound>.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        BlockPos pos = controllerPos(ctx);
        if (pos == null) {
            return 0;
        }
        TileController tile = controllerAt(ctx, pos);
        if (tile == null) {
            return 0;
        }
        String name = tile.getMachineName();
        ctx.getSource().m_288197_(() -> Component.m_237113_("controller " + pos.m_123344_()
                + ": machine=" + (name == null ? "<unbound>" : name)
                + " formed=" + tile.isFormed()), false);
        return 1;
    }

    private static int registerMachine(CommandContext<CommandSourceStack> ctx) {
        // The checks run in this order: player source, name syntax, not already loaded, directory
        // available, file absent. Only then does the controller ray-cast run, so the cheap checks
        // fail first.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            ctx.getSource().m_81352_(Component.m_237113_("只有玩家可以使用 register；请先用建造选择工具标记两个角"));
            return 0;
        }
        String machineName = StringArgumentType.getString(ctx, "machine");
        if (!PlayerStructureSelectionHelper.isValidMachineName(machineName)) {
            ctx.getSource().m_81352_(Component.m_237113_("机器名只能使用小写字母、数字、点、下划线和连字符"));
            return 0;
        }
        MachineLoader loaded = MachineReloadListener.getLoader();
        if (loaded.findByName(machineName) != null) {
            ctx.getSource().m_81352_(Component.m_237113_("machine '" + machineName + "' is already loaded; choose another name"));
            return 0;
        }
        File directory = ModDataHolder.INSTANCE.getMachineryDirectory();
        if (directory == null) {
            ctx.getSource().m_81352_(Component.m_237113_("machine directory is not ready yet"));
            return 0;
        }
        // The new definition is written as <machineName>.json in the machinery directory. An
        // existing file blocks registration even when no definition of that name is loaded.
        File file = new File(directory, machineName + ".json");
        if (file.exists()) {
            ctx.getSource().m_81352_(Component.m_237113_("machine file already exists: " + file.getName()));
            return 0;
        }
        BlockPos pos = controllerPos(ctx);
        if (pos == null) {
            return 0;
        }
        // The controller's facing and position anchor the saved structure. On false the command
        // returns 0 without purging, so the player's marked selection survives a failed attempt.
        boolean saved = PlayerStructureSelectionHelper.finalizeSelection(
                controllerFacing(ctx.getSource().m_81372_(), pos), ctx.getSource().m_81372_(), pos, player, machineName);
        if (!saved) {
            return 0;
        }
        // The selection is purged and then resent, so the client's view of the player's selection
        // matches the now-empty state.
        PlayerStructureSelectionHelper.purgeSelection(player);
        PlayerStructureSelectionHelper.sendSelection(player);
        // The saved file is not added to the running loader, hence the /reload hint.
        ctx.getSource().m_288197_(() -> Component.m_237113_("saved machine '" + machineName + "'; run /reload to load it"), true);
        return 1;
    }

    /** Resolves the controller block the command source is looking at; notifies on failure. */
    private static BlockPos controllerPos(CommandContext<CommandSourceStack> ctx) {
        // Non-player sources get a null hit and fall through to the "look at" error. Reach is
        // fixed at 8 blocks, matching that message.
        HitResult hit = ctx.getSource().m_81373_() instanceof Player player
                ? player.m_19907_(8.0D, 0.0F, false) : null;
        // A ray-cast that hits nothing still returns a result, so the type check filters out
        // misses as well as entity hits.
        if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos pos = blockHit.m_82425_();
            BlockState state = ctx.getSource().m_81372_().m_8055_(pos);
            // The instanceof test also accepts subclasses of BlockController, such as any
            // dedicated controller blocks that extend it.
            if (!(state.m_60734_() instanceof BlockController)) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "the block at " + pos.m_123344_() + " is not a machine controller"));
                return null;
            }
            return pos;
        }
        ctx.getSource().m_81352_(Component.m_237113_("look at a machine controller within 8 blocks"));
        return null;
    }

    /** Resolves the controller tile entity at {@code pos}; notifies on failure. */
    private static TileController controllerAt(CommandContext<CommandSourceStack> ctx, BlockPos pos) {
        // The block entity must be a TileController. A controller block without one yields the
        // error and null.
        if (ctx.getSource().m_81372_().m_7702_(pos) instanceof TileController tile) {
            return tile;
        }
        ctx.getSource().m_81352_(Component.m_237113_("no controller block entity at " + pos.m_123344_()));
        return null;
    }

    private static Direction controllerFacing(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // A block state without the FACING property defaults to NORTH, so formation and checks
        // still get a direction.
        return state.m_61138_(BlockController.FACING) ? state.m_61143_(BlockController.FACING) : Direction.NORTH;
    }
}
