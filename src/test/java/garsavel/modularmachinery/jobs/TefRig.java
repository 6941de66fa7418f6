package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.util.ArrayList;
import java.util.List;

/**
 * The machines of the section E/F tests (names tef_*, x 3000..3999, y 64, z 10): a chiseled quartz
 * marker west of the controller plus the given parts ("dx dy dz id", the controller facing north),
 * built, bound and formed as a player does it, and fed through the input bus's screen.
 */
final class TefRig {
    static final int Y = 64, Z = 10;

    private TefRig() {
    }

    /** Writes machine {@code name} with the marker and {@code parts}; {@code extra} is more JSON keys (",\"k\":v"). */
    static void machine(String name, String extra, String... parts) {
        StringBuilder json = new StringBuilder("{\"registryname\":\"" + name + "\"" + extra
                + ",\"parts\":[{\"x\":-1,\"y\":0,\"z\":0,\"elements\":\"minecraft:chiseled_quartz_block\"}");
        for (String part : parts) {
            String[] p = part.split(" ");
            json.append(",{\"x\":").append(p[0]).append(",\"y\":").append(p[1]).append(",\"z\":").append(p[2])
                    .append(",\"elements\":\"").append(p[3]).append("\"}");
        }
        Game.machine(name, json + "]}");
    }

    /** Places {@code controller} at x,Y,Z with the marker and parts, walks the player 3 blocks south, binds and forms it. */
    static String build(String name, int x, String controller, String... parts) {
        List<String> lines = new ArrayList<>(List.of("close", "setblock " + x + " " + Y + " " + Z + " " + controller,
                "setblock " + (x - 1) + " " + Y + " " + Z + " minecraft:chiseled_quartz_block"));
        for (String part : parts) {
            String[] p = part.split(" ");
            lines.add("setblock " + (x + Integer.parseInt(p[0])) + " " + (Y + Integer.parseInt(p[1])) + " "
                    + (Z + Integer.parseInt(p[2])) + " " + p[3]);
        }
        Game.moveTo(x + 0.5, Y - 1, Z + 3.5);
        lines.addAll(List.of("look " + x + " " + Y + " " + Z, "/modularmachinery bind " + name, "/modularmachinery form"));
        String out = Game.run(lines.toArray(String[]::new));
        assertTrue(out.contains("machine '" + name + "' formed"), out);
        return out;
    }

    /** Gives {@code stack} ("id [count [nbt]]") and shift-clicks it from the hotbar into the bus at x,y,z. */
    static String feed(int x, int y, int z, String stack) {
        return Game.run("give " + stack, "use " + x + " " + y + " " + z, "key 340 down", "click 408 337", "key 340 up", "close");
    }

    static String inspect(int x, int y, int z) {
        return Game.run("inspect " + x + " " + y + " " + z);
    }

    /** The player back at the spawn point, no screen open, an empty hand. */
    static void home() {
        Game.run("close", "give minecraft:air");
        Game.moveTo(0, 0, 0);
    }
}
