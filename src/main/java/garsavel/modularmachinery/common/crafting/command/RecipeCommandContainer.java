/*
 * Holds a recipe's start, tick and finish command lists, reads them from JSON, writes them back,
 * and runs them on the server at a controller. parse and toJson round-trip: toJson leaves out
 * empty lists, and parse of an object with none of the three keys returns the shared EMPTY
 * instance. All three run methods go through run, which builds one command source per call and
 * substitutes {tick} only when given a non-negative tick count.
 */
package garsavel.modularmachinery.common.crafting.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The server commands a recipe runs at the controller: {@code startCommands} when it starts,
 * {@code tickCommands} on every tick ({@code {tick}} is replaced by the tick count) and
 * {@code finishCommands} when it finishes. Each key is an optional array of command strings.
 */
public final class RecipeCommandContainer {
    private static final String START = "startCommands", TICK = "tickCommands", FINISH = "finishCommands";
    /**
     * Shared instance returned by empty() and by parse when all three lists come out empty.
     */
    private static final RecipeCommandContainer EMPTY = new RecipeCommandContainer(List.of(), List.of(), List.of());

    private final List<String> start;
    private final List<String> tick;
    private final List<String> finish;

    /**
     * The lists are copied, so later changes to the lists passed in do not reach this container.
     */
    private RecipeCommandContainer(List<String> start, List<String> tick, List<String> finish) {
        this.start = List.copyOf(start);
        this.tick = List.copyOf(tick);
        this.finish = List.copyOf(finish);
    }

    public static RecipeCommandContainer empty() {
        return EMPTY;
    }

    /** Reads the three command keys of {@code json}; other keys are ignored. */
    public static RecipeCommandContainer parse(JsonObject json) {
        List<String> start = read(json, START), tick = read(json, TICK), finish = read(json, FINISH);
        return start.isEmpty() && tick.isEmpty() && finish.isEmpty() ? EMPTY : new RecipeCommandContainer(start, tick, finish);
    }

    private static List<String> read(JsonObject json, String key) {
        if (!json.has(key)) return List.of();
        // A present key holding anything but an array, or an entry that is not a JSON string,
        // fails the whole parse with IllegalArgumentException rather than being skipped.
        if (!json.get(key).isJsonArray()) throw new IllegalArgumentException("'" + key + "' has to be an array of command strings!");
        List<String> commands = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray(key)) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("every '" + key + "' entry has to be a command string!");
            }
            commands.add(element.getAsString());
        }
        return commands;
    }

    public boolean isEmpty() {
        return start.isEmpty() && tick.isEmpty() && finish.isEmpty();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        write(json, START, start);
        write(json, TICK, tick);
        write(json, FINISH, finish);
        return json;
    }

    private static void write(JsonObject json, String key, List<String> commands) {
        if (commands.isEmpty()) return;
        JsonArray array = new JsonArray();
        commands.forEach(array::add);
        json.add(key, array);
    }

    public void runStartCommands(TileController controller) {
        // -1 marks a run without a tick count, so {tick} stays as written in start and finish
        // commands.
        run(controller, start, -1);
    }

    public void runTickCommands(TileController controller, int tickCount) {
        run(controller, tick, tickCount);
    }

    public void runFinishCommands(TileController controller) {
        run(controller, finish, -1);
    }

    private static void run(TileController controller, List<String> commands, int tickCount) {
        // Does nothing for an empty list, a null controller or a level that is not a ServerLevel,
        // so calls on the client side are ignored.
        if (commands.isEmpty() || controller == null || !(controller.m_58904_() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        CommandSourceStack source = server.m_129893_().m_81327_(level)
                .m_81348_(Vec3.m_82512_(controller.m_58899_())).m_81325_(2).m_81324_();
        for (String command : commands) {
            // For example, at tick 40 the command 'say {tick}' runs as 'say 40'.
            String line = tickCount < 0 ? command : command.replace("{tick}", Integer.toString(tickCount));
            try {
                server.m_129892_().m_230957_(source, line);
            } catch (RuntimeException failure) {
                Modularmachinery.LOG.warn("[MMCE] recipe command '{}' failed: {}", line, failure.toString());
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecipeCommandContainer c && start.equals(c.start) && tick.equals(c.tick) && finish.equals(c.finish);
    }

    @Override
    public int hashCode() {
        // Combines the hashes of the same three lists that equals compares, so equal containers
        // get equal hashes.
        return start.hashCode() * 31 * 31 + tick.hashCode() * 31 + finish.hashCode();
    }
}
