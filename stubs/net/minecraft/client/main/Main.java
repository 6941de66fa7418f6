// Stand-in for the game's start (net.minecraft.client.main.Main) with Forge's mod loading: the host's part of one process
// with the client and its integrated server, driven by console lines.
package net.minecraft.client.main;

import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.stacks.AEItemKey;
import appeng.me.Grid;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import mcjty.theoneprobe.TheOneProbe;
import mcjty.theoneprobe.api.ProbeMode;
import mezz.jei.JustEnoughItems;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.Ingredients;
import mezz.jei.library.JeiRuntime;
import net.minecraftforge.fml.loading.PluginScanner;
import mezz.jei.library.RecipeLayout;
import mezz.jei.library.RecipeSlot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkQueues;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * {@link #start()} loads every {@code @Mod} on the class path as Forge does, starts the server with its overworld,
 * and (unless a server-started listener halted it) lets one operator join with the client; {@link #run(String)}
 * runs one console line and returns what it printed. Both are for one JVM; {@link #main} reads standard input.
 */
public final class Main {
    private static final List<FMLModContainer> MODS = new ArrayList<>();
    private static final StringBuilder OUT = new StringBuilder();
    private static MinecraftServer server;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static ClientLevel clientLevel;
    private static LocalPlayer localPlayer;
    private static double mouseX = -1, mouseY = -1;

    private Main() {}

    /**
     * Unlike the game's Main, which parses launch options and runs the client window, this prints
     * the start-up output, then runs standard-input lines read as UTF-8, one at a time, until
     * input ends or the server stops.
     */
    public static void main(String[] args) throws Exception {
        System.out.print(start());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; isRunning() && (line = in.readLine()) != null; ) System.out.print(run(line));
        System.out.flush();
    }

    public static synchronized boolean isRunning() {
        return server != null && server.m_130010_();
    }

    /** Loads the mods and starts the server, once per JVM; returns what it printed. */
    public static synchronized String start() {
        if (server != null) return "";
        OUT.setLength(0);
        Bootstrap.m_135870_();
        for (Class<?> type : PluginScanner.find(Mod.class)) MODS.add(new FMLModContainer(type));
        // Mods load in mod-id order here; Forge's loader orders them by their declared
        // dependencies.
        MODS.sort(Comparator.comparing(FMLModContainer::getModId));
        MODS.forEach(FMLModContainer::constructMod);
        for (Registry<?> registry : List.copyOf(BuiltInRegistries.REGISTRIES.values())) {
            MODS.forEach(mod -> mod.post(registerEvent(registry)));
        }
        MODS.forEach(mod -> mod.getConfigs().forEach(c -> c.load(FMLPaths.CONFIGDIR.get())));
        // Setup and inter-mod events reach the mods one at a time on this thread; Forge dispatches
        // these events to the mods in parallel on worker threads.
        postMods(new FMLCommonSetupEvent());
        client(() -> postMods(new FMLClientSetupEvent()));
        postMods(new InterModEnqueueEvent());
        postMods(new InterModProcessEvent());
        client(Main::loadClientResources);
        say("loaded " + MODS.size() + " mods: " + String.join(", ", MODS.stream().map(FMLModContainer::getModId).toList()));

        server = new MinecraftServer();
        server.setServerThread(Thread.currentThread());
        ServerLifecycleHooks.handleServerAboutToStart(server);
        // Only the overworld is created here; the game's server also loads the Nether and the End.
        level = new ServerLevel(server, Level.f_46428_);
        server.addLevel(level);
        postMods(new AddPackFindersEvent(PackType.SERVER_DATA, server.m_129891_()::addPackFinder));
        reloadData();
        // This /reload finishes before the command returns; the game's reload runs in the
        // background and applies on a later tick.
        server.m_129892_().m_82094_().register(Commands.m_82127_("reload").requires(s -> s.m_6761_(2)).executes(c -> {
            c.getSource().m_288197_(() -> Component.m_237113_("Reloading!"), true);
            reloadData();
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), null));
            return 1;
        }));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (!server.m_130010_()) {
            say("server halted after start");
            return flush();
        }
        say("server started");
        join();
        return flush();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RegisterEvent registerEvent(Registry<?> registry) {
        return new RegisterEvent((ResourceKey) registry.m_123023_(), registry);
    }

    private static void postMods(Event event) {
        MODS.forEach(mod -> mod.post(event));
    }

    private static void client(Runnable work) {
        EffectiveSide.runAs(LogicalSide.CLIENT, work);
    }

    private static void server(Runnable work) {
        server.setServerThread(Thread.currentThread());
        EffectiveSide.runAs(LogicalSide.SERVER, work);
    }

    /** The client's registration events, its packs and a resource reload. */
    private static void loadClientResources() {
        Minecraft mc = Minecraft.m_91087_();
        postMods(new RegisterColorHandlersEvent.Block(mc.m_91298_()));
        postMods(new RegisterColorHandlersEvent.Item(mc.getItemColors()));
        postMods(new EntityRenderersEvent.RegisterRenderers());
        RegisterClientReloadListenersEvent listeners = new RegisterClientReloadListenersEvent();
        postMods(listeners);
        PackRepository packs = new PackRepository(PackType.CLIENT_RESOURCES);
        postMods(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, packs::addPackFinder));
        packs.m_10506_();
        MultiPackResourceManager manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs.m_10524_());
        listeners.getListeners().forEach(l -> PreparableReloadListener.runNow(l, manager));
    }

    /** The server's data (re)load: packs, tags, recipes, then the mods' reload listeners. */
    private static void reloadData() {
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        server.reloadResources(event.getListeners());
    }

    /** One operator joins: the server player, the client's level and player, the link between their menus. */
    private static void join() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        ServerPlayer.setSynchronizerHook(Main::synchronizer);
        player = new ServerPlayer(server, level, profile);
        server.m_6846_().m_5749_(profile);
        server.m_6846_().addPlayer(player);
        level.m_7967_(player);
        Minecraft mc = Minecraft.m_91087_();
        clientLevel = new ClientLevel(Level.f_46428_);
        localPlayer = new LocalPlayer(clientLevel, profile);
        localPlayer.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        clientLevel.m_7967_(localPlayer);
        mc.f_91073_ = clientLevel;
        mc.f_91074_ = localPlayer;
        mc.f_91072_.setServerLink(new MultiPlayerGameMode.ServerLink() {
            @Override public void click(int containerId, int slotId, int button, ClickType type) {
                server(() -> {
                    AbstractContainerMenu menu = player.f_36096_;
                    // The server applies a click here after checking only the container id; the
                    // game's click packet handler also checks that the menu is still valid and
                    // that the slot index is in range, and resyncs on a stale state id.
                    if (menu.f_38840_ != containerId) return;
                    menu.m_150399_(slotId, button, type, player);
                    menu.m_38946_();
                });
            }

            @Override public void close(int containerId) {
                server(() -> {
                    if (player.f_36096_.f_38840_ == containerId && player.f_36096_ != player.f_36095_) player.m_6915_();
                });
            }
        });
        server(() -> {
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        });
        say(profile.getName() + " joined as operator at " + player.m_20183_().m_123344_());
        tick();
    }

    /** Sends a server menu's slots, carried stack and data (copies the menu hands over) to the client's menu of the same container id. */
    private static ContainerSynchronizer synchronizer(ServerPlayer owner) {
        return new ContainerSynchronizer() {
            private void send(AbstractContainerMenu menu, Consumer<AbstractContainerMenu> change) {
                // Unlike the game, which sends slot contents as encoded packets, a slot or
                // carried-stack change is queued here as a MenuChange and applied straight to the
                // client's menu; data values still go as a ContainerSetData packet that is encoded
                // and read back.
                NetworkQueues.queueToClient(p -> p == owner, new MenuChange(menu.f_38840_, change));
            }

            @Override public void m_142589_(AbstractContainerMenu menu, List<ItemStack> stacks, ItemStack carried, int[] data) {
                send(menu, m -> m.m_182410_(0, stacks, carried));
                for (int i = 0; i < data.length; i++) m_142145_(menu, i, data[i]);
            }

            @Override public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
                send(menu, m -> m.m_182406_(slot, 0, stack));
            }

            @Override public void m_142529_(AbstractContainerMenu menu, ItemStack carried) {
                send(menu, m -> m.m_142503_(carried));
            }

            @Override public void m_142145_(AbstractContainerMenu menu, int id, int value) {
                NetworkQueues.queueToClient(p -> p == owner, new ClientboundContainerSetDataPacket(menu.f_38840_, id, value));
            }
        };
    }

    /** A change to the client's menu of that container id. */
    private record MenuChange(int containerId, Consumer<AbstractContainerMenu> change) {}

    private static AbstractContainerMenu clientMenu(int containerId) {
        if (localPlayer.f_36096_.f_38840_ == containerId) return localPlayer.f_36096_;
        return containerId == localPlayer.f_36095_.f_38840_ ? localPlayer.f_36095_ : null;
    }

    /** The client side of a client-bound entry that is not a channel message (runs as the client). */
    private static void toClient(Object payload) {
        if (payload instanceof NetworkHooks.OpenScreen open) {
            if (!MenuScreens.openFromServer(open)) say("no screen is bound to menu " + BuiltInRegistries.f_256818_.m_7981_(open.type()));
        } else if (payload instanceof MenuChange change) {
            AbstractContainerMenu menu = clientMenu(change.containerId());
            if (menu != null) change.change().accept(menu);
        } else if (payload instanceof Packet<?> packet) {
            Object decoded = decode(packet);
            if (decoded instanceof ClientboundBlockEntityDataPacket data) {
                BlockEntity entity = clientLevel.m_7702_(data.m_131705_());
                // The connection argument is null here; the game passes the client's connection.
                if (entity != null) entity.onDataPacket(null, data);
            } else if (decoded instanceof ClientboundContainerSetDataPacket data) {
                AbstractContainerMenu menu = clientMenu(data.m_131971_());
                if (menu != null) menu.m_7511_(data.m_131975_(), data.m_131976_());
            }
        }
    }

    /** A game packet as the other side reads it: written, then read back by the packet's own constructor. */
    private static Object decode(Packet<?> packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        packet.m_5779_(buf);
        try {
            return packet.getClass().getConstructor(FriendlyByteBuf.class).newInstance(buf);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + packet.getClass().getName(), e);
        }
    }

    /** What travels between the sides: menu changes, client-bound blocks and messages, server-bound messages. */
    private static void sync() {
        server(() -> {
            player.f_36095_.m_38946_();
            if (player.f_36096_ != player.f_36095_) player.f_36096_.m_38946_();
            NetworkQueues.deliverToServer(player);
        });
        for (BlockPos pos : level.drainChangedBlocks()) {
            BlockState state = level.m_8055_(pos);
            BlockEntity entity = level.m_7702_(pos);
            CompoundTag tag = entity == null ? null : entity.m_5995_();
            client(() -> {
                // Each changed block goes to the client with its entity's update tag loaded
                // straight in. In the game a changed block sends only the entity's own update
                // packet, which is none by default, and update tags travel with chunk data through
                // Forge's handleUpdateTag. An override of either method is therefore not used
                // here.
                clientLevel.m_7731_(pos, state, 3);
                BlockEntity copy = clientLevel.m_7702_(pos);
                if (copy != null && tag != null) copy.m_142466_(tag);
            });
        }
        NetworkQueues.deliverToClient(player, Main::toClient);
        Minecraft.m_91087_().runTasks();
    }

    /** One game tick: the server's (its levels and player), the traffic both ways, then the client's. */
    private static void tick() {
        server(() -> {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, () -> true));
            server.tickServer();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, () -> true));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
        });
        sync();
        client(() -> {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            Minecraft.m_91087_().tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.START, clientLevel, () -> true));
            clientLevel.m_104804_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.END, clientLevel, () -> true));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, localPlayer));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, localPlayer));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        });
        sync();
    }

    /** Runs one console line; returns what it printed. */
    public static synchronized String run(String line) {
        OUT.setLength(0);
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return "";
        if (!isRunning() || player == null) return "the server is not running\n";
        String[] a = line.split("\\s+");
        try {
            action(line, a);
            if (isRunning()) sync();
        } catch (RuntimeException e) {
            say("error: " + e);
            e.printStackTrace();
        }
        if (player != null) messages(player);
        if (localPlayer != null) messages(localPlayer);
        return flush();
    }

    private static void action(String line, String[] a) {
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "setblock" -> {
                BlockPos pos = pos(a, 1);
                // ID may carry properties, as in minecraft:oak_stairs[waterlogged=true].
                String[] id = a[4].split("[\\[\\]]");
                BlockState state = registered(BuiltInRegistries.f_256975_, id[0]).m_49966_();
                for (String pair : id.length > 1 ? id[1].split(",") : new String[0]) state = withProperty(state, pair.split("=")[0], pair.split("=")[1]);
                if (a.length > 5) state = withFacing(state, a[5]);
                BlockState placed = state;
                server(() -> level.m_7731_(pos, placed, 3));
                say("set " + pos.m_123344_() + " to " + level.m_8055_(pos));
            }
            case "break" -> {
                BlockPos pos = pos(a, 1);
                boolean[] broken = {false};
                server(() -> broken[0] = player.f_8941_.m_9280_(pos));
                say((broken[0] ? "broke " : "could not break ") + pos.m_123344_());
            }
            case "give" -> {
                ItemStack stack = new ItemStack(registered(BuiltInRegistries.f_257033_, a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                if (a.length > 3) stack.m_41751_(parseTag(line.substring(line.indexOf(a[3], line.indexOf(a[2]) + a[2].length()))));
                Inventory inventory = player.m_150109_();
                inventory.m_6836_(inventory.f_35977_, stack);
                say("hotbar slot " + inventory.f_35977_ + ": " + inventory.m_8020_(inventory.f_35977_));
            }
            case "look" -> say("looking at " + describe(lookAt(pos(a, 1))));
            case "use" -> use(lookAt(pos(a, 1)), a.length > 4 && a[4].equals("sneak"));
            case "useitem" -> use(null, a.length > 1 && a[1].equals("sneak"));
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                int done = 0;
                while (done < n && isRunning()) {
                    tick();
                    done++;
                }
                say("ticked " + done + " (game time " + level.m_46467_() + ")");
            }
            case "inspect" -> {
                BlockPos pos = pos(a, 1);
                BlockState state = level.m_8055_(pos);
                say(pos.m_123344_() + ": " + state);
                BlockState[] seen = {null};
                client(() -> seen[0] = clientLevel.m_8055_(pos));
                if (seen[0] != state) say("  the client sees " + seen[0]);
                BlockEntity entity = level.m_7702_(pos);
                if (entity != null) say(entity.m_187481_().toString());
            }
            case "inv" -> {
                Inventory inventory = player.m_150109_();
                say("selected hotbar slot " + inventory.f_35977_);
                for (int i = 0; i < inventory.m_6643_(); i++) {
                    ItemStack stack = inventory.m_8020_(i);
                    if (!stack.m_41619_()) say("slot " + i + ": " + stack + (stack.m_41783_() != null ? " " + stack.m_41783_() : ""));
                }
            }
            case "screen" -> client(Main::describeScreen);
            case "click", "scroll", "key", "type", "drag", "close" -> client(() -> input(line, a));
            case "probe" -> {
                BlockPos pos = pos(a, 1);
                server(() -> TheOneProbe.INSTANCE.probe(ProbeMode.NORMAL, player, level, pos).lines().forEach(Main::say));
            }
            case "jei" -> client(Main::describeJei);
            case "craft" -> {
                BlockPos pos = pos(a, 1);
                AEItemKey what = AEItemKey.of(new ItemStack(registered(BuiltInRegistries.f_257033_, a[4])));
                int crafts = a.length > 5 ? Integer.parseInt(a[5]) : 1;
                server(() -> say(level.m_7702_(pos) instanceof IInWorldGridNodeHost host && host.getGridNode(null) != null
                        && host.getGridNode(null).getGrid() instanceof Grid grid
                        ? grid.getCraftingService().craft(what, crafts) : "no ME grid at " + pos.m_123344_()));
            }
            case "stop" -> stop();
            default -> {
                if (!line.startsWith("/")) {
                    say("unknown action: " + a[0]);
                    return;
                }
                int[] result = {0};
                server(() -> result[0] = server.m_129892_().m_230957_(commandSource(), line));
                say(line + " -> " + result[0]);
            }
        }
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static <T> T registered(Registry<T> registry, String id) {
        return registry.m_6612_(new ResourceLocation(id)).orElseThrow(() -> new IllegalArgumentException("unknown id " + id));
    }

    private static CompoundTag parseTag(String snbt) {
        try {
            return TagParser.m_129359_(snbt);
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException("bad NBT: " + e.getMessage());
        }
    }

    private static BlockState withFacing(BlockState state, String value) {
        return withProperty(state, "facing", value);
    }

    private static BlockState withProperty(BlockState state, String property, String value) {
        Property<?> found = state.m_60734_().m_49965_().m_61081_(property);
        if (found == null) throw new IllegalArgumentException(state + " has no " + property);
        String name = value.toLowerCase(Locale.ROOT);
        return state.withValue(found, name).orElseThrow(() -> new IllegalArgumentException("no " + property + " " + name));
    }

    private static CommandSourceStack commandSource() {
        return new CommandSourceStack(player::m_213846_, new Vec3(player.m_20185_(), player.m_20186_(), player.m_20189_()), level,
                server.m_129944_(player.m_36316_()), player.m_6302_(), server, player);
    }

    /** Both players turn to the block's centre; returns what the server player's look ray hits. */
    private static HitResult lookAt(BlockPos pos) {
        for (Player p : List.of(player, localPlayer)) {
            Vec3 eye = p.m_146892_();
            double dx = pos.m_123341_() + 0.5 - eye.f_82479_, dy = pos.m_123342_() + 0.5 - eye.f_82480_, dz = pos.m_123343_() + 0.5 - eye.f_82481_;
            p.m_146922_((float) -Math.toDegrees(Math.atan2(dx, dz)));
            p.m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        }
        return player.m_19907_(64.0D, 1.0F, false);
    }

    private static String describe(HitResult hit) {
        return hit instanceof BlockHitResult block && hit.m_6662_() == HitResult.Type.BLOCK
                ? block.m_82425_().m_123344_() + " face " + block.m_82434_() + " (" + level.m_8055_(block.m_82425_()) + ")" : "nothing";
    }

    /**
     * A right click with the main hand, as the game does it: the client's key event (which may cancel it), then on a
     * block the client's use and the server's (Forge's RightClickBlock, the block's use, the item's useOn); when that
     * does not act, or with no block, the item's use on each side.
     */
    private static void use(HitResult hit, boolean sneak) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        player.m_20260_(sneak);
        localPlayer.m_20260_(sneak);
        try {
            boolean[] cancelled = {false};
            client(() -> cancelled[0] = MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, hand)));
            if (cancelled[0]) {
                say("the client's use key event was cancelled");
                return;
            }
            if (hit != null && !(hit instanceof BlockHitResult && hit.m_6662_() == HitResult.Type.BLOCK)) {
                say("no block in sight");
                return;
            }
            InteractionResult[] result = {InteractionResult.PASS, InteractionResult.PASS};
            if (hit != null) {
                BlockHitResult block = (BlockHitResult) hit;
                client(() -> result[0] = ServerPlayerGameMode.useItemOn(localPlayer, clientLevel, localPlayer.m_21120_(hand), hand, block));
                server(() -> result[1] = ServerPlayerGameMode.useItemOn(player, level, player.m_21120_(hand), hand, block));
                say("used on " + describe(hit) + ": client " + result[0] + ", server " + result[1]);
            }
            // Item use is skipped when either side's block use acted; in the game the client
            // decides this from its own result alone.
            if (result[0].m_19077_() || result[1].m_19077_() || player.m_21120_(hand).m_41619_()) return;
            client(() -> result[0] = useItem(localPlayer, clientLevel, hand));
            server(() -> result[1] = useItem(player, level, hand));
            say("used " + player.m_21120_(hand) + ": client " + result[0] + ", server " + result[1]);
        } finally {
            player.m_20260_(false);
            localPlayer.m_20260_(false);
        }
    }

    private static InteractionResult useItem(Player user, Level world, InteractionHand hand) {
        ItemStack stack = user.m_21120_(hand);
        if (stack.m_41619_()) return InteractionResult.PASS;
        // Unlike the game, which uses the item through the game mode, this skips the cooldown
        // check and Forge's RightClickItem event.
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(world, user, hand);
        if (result.m_19095_() != stack) user.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }

    private static void describeScreen() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) {
            say("no screen open");
            return;
        }
        say(screen.getClass().getName() + " \"" + screen.m_96636_().getString() + "\" " + screen.f_96543_ + "x" + screen.f_96544_);
        for (GuiEventListener child : screen.m_6702_()) {
            if (!(child instanceof AbstractWidget w)) {
                say("  " + child.getClass().getSimpleName());
                continue;
            }
            say("  " + w.getClass().getSimpleName() + " at " + w.m_252754_() + "," + w.m_252907_() + " " + w.m_5711_() + "x" + w.m_93694_()
                    + " \"" + w.m_6035_().getString() + "\"" + (w instanceof EditBox box ? " value \"" + box.m_94155_() + "\"" : "")
                    + (w.f_93623_ ? "" : " inactive") + (w.f_93624_ ? "" : " hidden") + (w.m_93696_() ? " focused" : ""));
        }
        GuiGraphics graphics = new GuiGraphics();
        try {
            // Screens are drawn only when described, so widget hover and the hovered slot update
            // only then, unlike the game's drawing on every frame.
            screen.m_88315_(graphics, (int) mouseX, (int) mouseY, 0F);
        } catch (LinkageError e) {
            say("the screen could not be drawn (no native graphics): " + e);
        }
        graphics.dump().lines().forEach(text -> say("  draws " + text));
    }

    private static void input(String line, String[] a) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) {
            say("no screen open");
            return;
        }
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "click" -> {
                moveMouse(a);
                int button = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                boolean used = screen.m_6375_(mouseX, mouseY, button);
                screen.m_6348_(mouseX, mouseY, button);
                say("click " + (int) mouseX + "," + (int) mouseY + (used ? " used" : " not used"));
            }
            case "scroll" -> {
                moveMouse(a);
                say("scroll " + (screen.m_6050_(mouseX, mouseY, Double.parseDouble(a[3])) ? "used" : "not used"));
            }
            case "key" -> {
                int code = Integer.parseInt(a[1]);
                String mode = a.length > 2 ? a[2] : "";
                if (mode.equals("up")) {
                    InputConstants.setKeyDown(code, false);
                    say("key " + code + " released");
                    return;
                }
                InputConstants.setKeyDown(code, true);
                boolean used = screen.m_7933_(code, 0, 0);
                if (!mode.equals("down")) InputConstants.setKeyDown(code, false);
                say("key " + code + (used ? " used" : " not used") + (mode.equals("down") ? ", held" : ""));
            }
            case "drag" -> {
                ItemStack stack = new ItemStack(registered(BuiltInRegistries.f_257033_, a[1]));
                JeiRuntime runtime = JustEnoughItems.getRuntime();
                boolean dropped = runtime != null && runtime.dropGhostIngredient(screen, Ingredients.typed(stack),
                        Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                say("drag " + stack + " to " + a[2] + "," + a[3] + (dropped ? " accepted" : " not accepted"));
            }
            case "type" -> {
                String text = line.substring(line.indexOf(' ') + 1);
                // As from a keyboard: each key is pressed (its GLFW key code), then its character goes to the screen open by then.
                for (char c : text.toCharArray()) {
                    int code = keyCode(c);
                    if (code >= 0 && Minecraft.m_91087_().f_91080_ != null) {
                        InputConstants.setKeyDown(code, true);
                        Minecraft.m_91087_().f_91080_.m_7933_(code, 0, 0);
                        InputConstants.setKeyDown(code, false);
                    }
                    if (Minecraft.m_91087_().f_91080_ != null) Minecraft.m_91087_().f_91080_.m_5534_(c, 0);
                }
                say("typed \"" + text + "\"");
            }
            default -> {
                screen.m_7379_();
                say("closed " + screen.getClass().getSimpleName());
            }
        }
    }

    /** The GLFW key code of the US-layout key that types the character (shifted ones by their unshifted key), else -1. */
    private static int keyCode(char c) {
        int shifted = "~!@#$%^&*()_+{}|:\"<>?".indexOf(c);
        if (shifted >= 0) c = "`1234567890-=[]\\;',./".charAt(shifted);
        c = Character.toUpperCase(c);
        return c == ' ' || c == '\'' || c >= ',' && c <= '9' || c == ';' || c == '=' || c >= 'A' && c <= ']' || c == '`' ? c : -1;
    }

    /** The cursor goes to X Y (GUI coordinates); the client's mouse handler has it in window pixels. */
    private static void moveMouse(String[] a) {
        mouseX = Double.parseDouble(a[1]);
        mouseY = Double.parseDouble(a[2]);
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91067_.setPosition(mouseX * mc.m_91268_().m_85443_() / mc.m_91268_().m_85445_(),
                mouseY * mc.m_91268_().m_85444_() / mc.m_91268_().m_85446_());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void describeJei() {
        JeiRuntime runtime = JustEnoughItems.getRuntime();
        if (runtime == null) {
            say("JEI is not running");
            return;
        }
        IFocusGroup focuses = new IFocusGroup() {};
        for (IRecipeCategory<?> category : runtime.getCategories()) {
            List<?> recipes = runtime.getRecipes(category.getRecipeType());
            say(category.getRecipeType().getUid() + " \"" + category.getTitle().getString() + "\": " + recipes.size() + " recipes");
            for (Object recipe : recipes) {
                RecipeLayout<?> layout = RecipeLayout.create((IRecipeCategory) category, recipe, focuses);
                StringBuilder slots = new StringBuilder();
                for (Object slot : layout.getSlots()) {
                    List<?> shown = ((RecipeSlot) slot).getAllIngredients().stream().map(i -> i.getIngredient()).toList();
                    if (!shown.isEmpty()) slots.append(" ").append(((RecipeSlot) slot).getRole()).append(shown);
                }
                say("  " + slots.toString().trim());
            }
        }
    }

    private static void stop() {
        client(() -> {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(clientLevel));
        });
        server(() -> {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            server.m_7570_(false);
        });
        ServerLifecycleHooks.handleServerStopped(server);
        say("stopped");
    }

    private static void messages(Player p) {
        p.messages.forEach(m -> say((p == player ? "[server] " : "[client] ") + m.getString()));
        p.messages.clear();
    }

    private static void say(String text) {
        OUT.append(text).append('\n');
    }

    private static String flush() {
        String text = OUT.toString();
        OUT.setLength(0);
        return text;
    }
}
