package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Drives the machine editor as a player does: the command, then the screen's widgets and rows found by
 * what the screen lists and draws (`screen`), clicked and typed into with the console lines.
 */
final class Editor {
    private static final Pattern WIDGET = Pattern.compile("^  (\\w+) at (\\d+),(\\d+) (\\d+)x(\\d+) \"(.*?)\"( value \"(.*)\")?(.*)$");
    private static final Pattern DRAWN = Pattern.compile("^  draws (\\d+),(\\d+): (.*)$");

    private Editor() {
    }

    /** Writes machine NAME for the editor tests, shown as TITLE: an input bus above its controller; EXTRA is more keys (",\"key\":value"). */
    static void writeMachine(String name, String title, String extra) {
        Game.pattern(name, ",\"localizedname\":\"" + title + "\"" + extra, Game.INPUT_ABOVE);
    }

    /** Writes recipe NAME of MACHINE for the editor tests: 8 coal to 1 diamond in TICKS ticks. */
    static void writeRecipe(String machine, String name, int ticks) {
        Game.recipe(machine, name, ticks, "", Game.item("input", "minecraft:coal", 8), Game.item("output", "minecraft:diamond", 1));
    }

    /** A definition file of the config folder as the editor saved it, without its whitespace. */
    static String json(String folder, String name) {
        return Game.file(folder, name).replaceAll("\\s+", "");
    }

    static void expect(String out, String text) {
        assertTrue(out.contains(text), out);
    }

    /** Opens the editor; the snapshot arrives with the next tick. */
    static String open() {
        return Game.run("/modularmachinery gui", "tick");
    }

    /** The open screen as listed after one frame has been drawn (panels refresh their buttons as they draw). */
    static String screen() {
        Game.run("screen");
        return Game.run("screen");
    }

    /** Clicks the centre of the shown, active widget with that label. */
    static String press(String label) {
        for (String line : screen().split("\n")) {
            Matcher m = WIDGET.matcher(line);
            if (m.matches() && m.group(6).equals(label) && !m.group(9).contains("inactive") && !m.group(9).contains("hidden")) {
                return clickAt(m, 0);
            }
        }
        return fail("no active widget \"" + label + "\" on\n" + screen());
    }

    /** Clicks the first drawn text starting with {@code text} (at {@code dx} right of where it starts). */
    static String clickText(String text, int dx, int button) {
        int[] at = drawn(text);
        if (at == null) return fail("\"" + text + "\" is not drawn on\n" + screen());
        return Game.run("click " + (at[0] + dx) + " " + (at[1] + 3) + " " + button);
    }

    static int[] drawn(String text) {
        for (String line : screen().split("\n")) {
            Matcher m = DRAWN.matcher(line);
            if (m.matches() && m.group(3).startsWith(text)) return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
        return null;
    }

    /** Selects a machine row by its registry name, scrolling the machine list down until it shows. */
    static void machine(String name) {
        if (drawn(name) == null) for (int i = 0; i < 60; i++) Game.run("scroll 300 200 1");
        for (int i = 0; i < 60 && drawn(name) == null; i++) Game.run("scroll 300 200 -1");
        clickText(name, 10, 0);
    }

    /** Selects (or with {@code edit}, double-clicks to edit) a recipe row by its id. */
    static String recipe(String id, boolean edit) {
        if (drawn(id) == null) for (int i = 0; i < 60; i++) Game.run("scroll 450 200 1");
        for (int i = 0; i < 60 && drawn(id) == null; i++) Game.run("scroll 450 200 -1");
        String out = clickText(id, 10, 0);
        return edit ? out + clickText(id, 10, 0) : out;
    }

    /** Replaces the text of the shown edit box with that label. */
    static String set(String label, String value) {
        for (String line : screen().split("\n")) {
            Matcher m = WIDGET.matcher(line);
            if (m.matches() && m.group(1).equals("EditBox") && m.group(6).equals(label) && !m.group(9).contains("hidden")) {
                StringBuilder out = new StringBuilder(clickAt(m, 0)).append(Game.run("key 269"));
                for (int i = 0; i < m.group(8).length(); i++) out.append(Game.run("key 259"));
                return out.append(Game.run("type " + value)).toString();
            }
        }
        return fail("no edit box \"" + label + "\" on\n" + screen());
    }

    /** The "+" buttons that add a recipe and an input or output requirement. */
    static final String ADD_RECIPE = "click 529 151", ADD_INPUT = "click 681 168", ADD_OUTPUT = "click 681 260";

    /** In the open resource picker: searches for {@code query} and picks the row drawing {@code shown}. */
    static String pick(String query, String shown) {
        set("搜索物品", query);
        return clickText(shown, 0, 0);
    }

    /** Presses the button and lets the request, its result and the new snapshot travel. */
    static String save(String label) {
        return press(label) + Game.run("tick", "tick");
    }

    private static String clickAt(Matcher m, int button) {
        int x = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2;
        int y = Integer.parseInt(m.group(3)) + Integer.parseInt(m.group(5)) / 2;
        return Game.run("click " + x + " " + y + " " + button);
    }

    /**
     * Sends a mutation from the client side as the screen's submit does (one save begun on the open
     * menu, the request through the mod's channel), with the revision and window id passed through
     * {@code revision} / {@code window}; returns what the next ticks printed.
     */
    static String send(Object mutation, UnaryOperator<String> revision, int windowOffset, UUID reuse) {
        PktMachineEditorRequest[] sent = new PktMachineEditorRequest[1];
        EffectiveSide.runAs(LogicalSide.CLIENT, () -> {
            MenuMachineEditor menu = (MenuMachineEditor) ((AbstractContainerScreen<?>) Minecraft.m_91087_().f_91080_).m_6262_();
            UUID id = menu.saves().begin();
            sent[0] = new PktMachineEditorRequest(menu.f_38840_ + windowOffset, reuse == null ? id : reuse,
                    revision.apply(EditorSaveState.revision(menu.snapshot())), mutation);
            ModularmachineryNetwork.CHANNEL.sendToServer(sent[0]);
        });
        lastRequest = sent[0];
        return Game.run("tick", "tick");
    }

    static PktMachineEditorRequest lastRequest;

    static String send(Object mutation) {
        return send(mutation, r -> r, 0, null);
    }

    /** Grants or takes away the player's operator status, as the server's op list holds it. */
    @SuppressWarnings("unchecked")
    static void operator(boolean op) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        try {
            Field ops = PlayerList.class.getDeclaredField("ops");
            ops.setAccessible(true);
            UUID id = server.m_6846_().m_11314_().get(0).m_36316_().getId();
            if (op) ((Set<UUID>) ops.get(server.m_6846_())).add(id);
            else ((Set<UUID>) ops.get(server.m_6846_())).remove(id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean exists(String folder, String name) {
        return Files.exists(Game.CONFIG.resolve(folder).resolve(name + ".json"));
    }
}
