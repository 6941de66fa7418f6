package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;

/**
 * The machines of the ME and integration tests (names tkl_*, x 6000..6399): a controller with parts beside it and a marker
 * block above (so no other machine of the same shape is picked), formed by a sneak-use, and the player standing in
 * front of a block.
 */
final class SneakFormedRig {
    private SneakFormedRig() {
    }

    /** In front of the block (its north face), then the lines. */
    static String at(int x, int y, int z, String... lines) {
        Game.moveTo(x + 0.5, y, z - 1.5);
        return Game.run(lines);
    }

    /** Writes machine tkl_NAME of the PARTS ("DX DY DZ ID", see {@link Game#pattern}), shown as "TKL NAME". */
    static void machine(String name, String... parts) {
        Game.pattern("tkl_" + name, ",\"localizedname\":\"TKL " + name + "\"", parts);
    }

    /**
     * Builds the loaded machine tkl_NAME, its controller at X Y Z and its PARTS, lets one tick pass (new block entities load
     * then: an ME block creates its grid node) and forms it by a sneak-use with an empty hand.
     */
    static void form(String name, int x, int y, int z, String... parts) {
        Game.place(x, y, z, "modularmachinery:blockcontroller", parts);
        String out = at(x, y, z, "tick", "give minecraft:air 1", "use " + x + " " + y + " " + z + " sneak");
        assertTrue(out.contains("TKL " + name + " formed"), out);
    }

    /**
     * A source machine (controller at x, ME output block at x+1) whose recipe makes {@code made} every 2 ticks into the
     * ME network that the ME input block at x+2 shares with a consumer machine (controller at x+3, item output bus at
     * x+4) whose recipe turns {@code used} into 1 diamond. The machines and recipes are tkl_&lt;name&gt;_src and tkl_&lt;name&gt;_use.
     */
    static void network(String name, int x, int y, int z, String outBlock, String inBlock, String made, String used) {
        String[] source = {"1 0 0 " + outBlock, "0 1 0 minecraft:gold_block"};
        String[] user = {"-1 0 0 " + inBlock, "1 0 0 modularmachinery:blockoutputbus", "0 1 0 minecraft:emerald_block"};
        machine(name + "_src", source);
        machine(name + "_use", user);
        Game.recipe("tkl_" + name + "_src", "tkl_" + name + "_src", 2, "", made);
        Game.recipe("tkl_" + name + "_use", "tkl_" + name + "_use", 5, "", used, Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload");
        form(name + "_src", x, y, z, source);
        form(name + "_use", x + 3, y, z, user);
    }

    /** On the client, as the player's game does it (JEI drags, forged packets). */
    static void client(Runnable work) {
        EffectiveSide.runAs(LogicalSide.CLIENT, work);
    }
}
