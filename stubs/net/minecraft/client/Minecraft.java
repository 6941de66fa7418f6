// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Minecraft): the one client of the process (player, level, screen,
// font, renderers), with no window; the launcher fills the player and level and drains the task queue.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;

public class Minecraft {
    /** ON_OSX */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** levelRenderer */
    public final LevelRenderer f_91060_ = new LevelRenderer();
    /** mouseHandler */
    public final MouseHandler f_91067_ = new MouseHandler();
    /** gameMode: where slot clicks and closes go */
    public final MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode();

    private final Window window = new Window(1920, 1080, 2.0);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainTarget = new RenderTarget();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderer = new BlockEntityRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    /** getInstance */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** setScreen: the old screen is removed, the new one initialised at the GUI size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** isSameThread: whether the current thread works as the client */
    public boolean m_18695_() {
        return EffectiveSide.get() == LogicalSide.CLIENT;
    }

    /** Runs the task now when working as the client, else queues it. */
    public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else m_6937_(task);
    }

    /** tell: queued, run by {@link #runTasks()} on the client's turn. */
    public void m_6937_(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks as the client; the launcher calls it each client tick. */
    public void runTasks() {
        EffectiveSide.runAs(LogicalSide.CLIENT, () -> {
            while (true) {
                Runnable task;
                synchronized (tasks) {
                    task = tasks.poll();
                }
                if (task == null) return;
                task.run();
            }
        });
    }

    /** Ticks the open screen; the launcher calls it each client tick. */
    public void tick() {
        runTasks();
        if (f_91080_ != null) f_91080_.m_86600_();
    }

    /** getWindow */
    public Window m_91268_() { return window; }

    /** renderBuffers */
    public RenderBuffers m_91269_() { return renderBuffers; }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() { return mainTarget; }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }

    /** getBlockEntityRenderDispatcher */
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderer; }

    /** getBlockColors */
    public BlockColors m_91298_() { return blockColors; }

    /** getItemColors */
    public ItemColors getItemColors() { return itemColors; }

    /** getTextureAtlas: a sprite per texture name */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return name -> new TextureAtlasSprite(atlas, name);
    }

    /** getFrameTime: the partial tick (screens are drawn between whole ticks) */
    public float m_91296_() { return 0F; }
}
