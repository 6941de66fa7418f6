// Stand-in for Minecraft 1.20.1 (net.minecraft.server.MinecraftServer): the one server: its levels, players,
// commands, data (packs, tags, recipes), a task queue run on its thread, ticking and stopping.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final PackRepository packRepository = new PackRepository(PackType.SERVER_DATA);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ReloadableResources resources = new ReloadableResources(
            new MultiPackResourceManager(PackType.SERVER_DATA, List.of()), new ReloadableServerResources());
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;

    /** The thread that counts as the server thread (the creating thread until changed). */
    public void setServerThread(Thread thread) { this.serverThread = thread; }
    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public PlayerList m_6846_() { return playerList; }
    public Commands m_129892_() { return commands; }
    public GameProfileCache m_129927_() { return profileCache; }
    public RecipeManager m_129894_() { return recipeManager; }
    public RegistryAccess m_206579_() { return RegistryAccess.BUILT_IN; }
    public ResourceManager m_177941_() { return resources.f_206584_(); }
    /** Forge's accessor of the current data load. */
    public ReloadableResources getServerResources() { return resources; }
    /** isDedicatedServer: no, the host runs client and server in one process (an integrated server). */
    public boolean m_6982_() { return false; }
    public PackRepository m_129891_() { return packRepository; }
    public boolean m_130010_() { return running; }

    /** Operators get permission level 4, others 0. */
    public int m_129944_(GameProfile profile) { return playerList.m_11303_(profile) ? 4 : 0; }

    /** The server's own command source (the log gets its feedback), in the overworld at permission 4. */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        return new CommandSourceStack(message -> LOGGER.info("{}", message.getString()), new Vec3(0, 0, 0), overworld, 4,
                "Server", this, null);
    }

    public boolean m_18695_() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread; from another thread it is queued for the next tick. */
    public void execute(Runnable task) {
        if (m_18695_() && running) task.run();
        else tasks.add(task);
    }

    /** Runs the queued tasks, then ticks each level once. */
    public void tickServer() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        for (ServerLevel level : new ArrayList<>(levels.values())) level.m_8793_(() -> true);
    }

    public void m_7570_(boolean waitForShutdown) { running = false; }

    /**
     * (Re)loads the data packs: the pack repository's packs (class path plus added sources) become the
     * resource manager; tags and recipes load from it, then the given listeners run in order.
     */
    public void reloadResources(Collection<? extends PreparableReloadListener> listeners) {
        packRepository.m_10506_();
        ResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, packRepository.m_10524_());
        resources = new ReloadableResources(manager, resources.f_206585_());
        TagLoader.loadAll(manager);
        PreparableReloadListener.runNow(recipeManager, manager);
        for (PreparableReloadListener listener : listeners) PreparableReloadListener.runNow(listener, manager);
    }

    /** The resource manager and managers of the current data load. */
    public record ReloadableResources(ResourceManager f_206584_, ReloadableServerResources f_206585_) {}
}
