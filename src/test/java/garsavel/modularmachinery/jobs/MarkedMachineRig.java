package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.util.stream.Stream;

/**
 * The machines of the recipe and world-tool tests (names tef_*, x 3000..3999, y 64, z 10): a chiseled quartz marker west of the
 * controller (so no other machine of the same shape is picked) plus the given parts ("DX DY DZ ID", see
 * {@link Game#pattern}), built, bound and formed as a player does it.
 */
final class MarkedMachineRig {
    static final int Y = 64, Z = 10;

    private MarkedMachineRig() {
    }

    /** Writes machine {@code name} with the marker and {@code parts}; {@code extra} is more JSON keys (",\"k\":v"). */
    static void machine(String name, String extra, String... parts) {
        Game.pattern(name, extra, marked(parts));
    }

    /** Places {@code controller} at x,Y,Z with the marker and parts, walks the player 3 blocks south, binds and forms it. */
    static void build(String name, int x, String controller, String... parts) {
        Game.run("close");
        Game.place(x, Y, Z, controller, marked(parts));
        Game.moveTo(x + 0.5, Y - 1, Z + 3.5);
        String out = Game.run("look " + x + " " + Y + " " + Z, "/modularmachinery bind " + name, "/modularmachinery form");
        assertTrue(out.contains("machine '" + name + "' formed"), out);
    }

    private static String[] marked(String... parts) {
        return Stream.concat(Stream.of("-1 0 0 minecraft:chiseled_quartz_block"), Stream.of(parts)).toArray(String[]::new);
    }
}
