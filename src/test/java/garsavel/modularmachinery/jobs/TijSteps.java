package garsavel.modularmachinery.jobs;

import garsavel.modularmachinery.Game;

/**
 * What the tij_ tests (scripts, viewers) do as a player: a machine file whose controller has an input bus above and
 * an output bus below, built in the world and formed with its blueprint (so no other machine of the same shape is
 * picked), and a bus fed from the hotbar.
 */
final class TijSteps {
    private TijSteps() {
    }

    /** Writes machine NAME: the controller, an input bus above, an output bus below, after the EXTRA parts (JSON objects). */
    static void machine(String name, String... extra) {
        StringBuilder parts = new StringBuilder();
        for (String part : extra) parts.append(part).append(',');
        parts.append(part(0, 1, 0, "blockinputbus")).append(',').append(part(0, -1, 0, "blockoutputbus"));
        Game.machine(name, "{\"registryname\": \"" + name + "\", \"localizedname\": \"" + name.toUpperCase() + "\", \"parts\": [" + parts + "]}");
    }

    /** A part of a machine file: ELEMENT at X Y Z from the controller (facing north). */
    static String part(int x, int y, int z, String element) {
        return "{\"x\": " + x + ", \"y\": " + y + ", \"z\": " + z + ", \"elements\": \"modularmachinery:" + element + "\"}";
    }

    /**
     * The player walks up to X Y Z, places CONTROLLER there with the buses above and below and the EXTRA setblock
     * lines, puts the blueprint of MACHINE into the controller and lets it form.
     */
    static String build(int x, int y, int z, String controller, String machine, String... extra) {
        Game.moveTo(x + 0.5, y - 1, z + 2.5);
        String[] lines = new String[extra.length + 6];
        lines[0] = "setblock " + x + " " + y + " " + z + " modularmachinery:" + controller;
        lines[1] = "setblock " + x + " " + (y + 1) + " " + z + " modularmachinery:blockinputbus";
        lines[2] = "setblock " + x + " " + (y - 1) + " " + z + " modularmachinery:blockoutputbus";
        System.arraycopy(extra, 0, lines, 3, extra.length);
        lines[extra.length + 3] = "give modularmachinery:itemblueprint 1 {dynamicmachine:\"modularmachinery:" + machine + "\"}";
        lines[extra.length + 4] = "use " + x + " " + y + " " + z;
        lines[extra.length + 5] = "tick 1";
        return Game.run(lines);
    }

    /** The player walks back to where it joined (0.5 0 0.5), where other tests' sessions start. */
    static void home() {
        Game.moveTo(0.5, 0, 0.5);
    }

    /** Shift-clicks COUNT of ITEM from the hotbar into the item bus at X Y Z. */
    static String feed(int x, int y, int z, String item, int count) {
        return Game.run("give " + item + " " + count, "use " + x + " " + y + " " + z, "key 340 down", "click 408 337", "key 340 up", "close");
    }
}
