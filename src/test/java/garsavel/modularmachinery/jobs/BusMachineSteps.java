package garsavel.modularmachinery.jobs;

import garsavel.modularmachinery.Game;

import java.util.stream.Stream;

/**
 * What the tij_ tests (scripts, viewers) do as a player: a machine whose controller has the given parts ("DX DY DZ ID",
 * see {@link Game#pattern}) and an input bus above and an output bus below, built in the world and formed with its
 * blueprint (so no other machine of the same shape is picked).
 */
final class BusMachineSteps {
    private BusMachineSteps() {
    }

    /** Writes machine NAME (shown as NAME in capitals): the PARTS, then the buses above and below the controller. */
    static void machine(String name, String... parts) {
        Game.pattern(name, ",\"localizedname\":\"" + name.toUpperCase() + "\"", withBuses(parts));
    }

    /** Writes machine NAME with the PARTS, and script NAME_r.zs with its recipe NAME_r: a coal to a diamond in TICKS ticks (loaded on /reload). */
    static void machineWithRecipe(String name, int ticks, String... parts) {
        machine(name, parts);
        Game.script(name + "_r", "import mods.modularmachinery.RecipeBuilder;\nRecipeBuilder.newBuilder(\"" + name + "_r\", \"" + name + "\", " + ticks
                + ").addItemInput(<item:minecraft:coal>).addItemOutput(<item:minecraft:diamond>).build();\n");
    }

    /**
     * The player walks up to X Y Z, places CONTROLLER there with the buses above and below and the PARTS, puts the
     * blueprint of MACHINE into the controller and lets it form.
     */
    static void build(int x, int y, int z, String controller, String machine, String... parts) {
        Game.moveTo(x + 0.5, y - 1, z + 2.5);
        Game.place(x, y, z, "modularmachinery:" + controller, withBuses(parts));
        Game.run(Game.blueprint(machine), "use " + x + " " + y + " " + z, "tick 1");
    }

    private static String[] withBuses(String... parts) {
        return Stream.concat(Stream.of(parts), Stream.of(Game.INPUT_ABOVE, Game.OUTPUT_BELOW)).toArray(String[]::new);
    }
}
