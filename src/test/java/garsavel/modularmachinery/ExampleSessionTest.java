package garsavel.modularmachinery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The README's example: the example machine forms, its input bus is fed and the output bus holds the result; its
 * script's recipe is listed and its line drawn on the controller's screen.
 */
class ExampleSessionTest {

    @Test
    void exampleMachineCraftsItsRecipe() throws Exception {
        Game.machine("example_press", Files.readString(Path.of("../../example/machinery/example_press.json")));
        Game.recipe("example_press_diamond", Files.readString(Path.of("../../example/recipes/example_press_diamond.json")));
        Game.script("example_press", Files.readString(Path.of("../../example/scripts/example_press.zs")));
        Game.run("/reload");
        String out = Game.run(Files.readAllLines(Path.of("../../example/session.txt")).stream()
                .filter(line -> !line.equals("stop")).toArray(String[]::new));
        assertTrue(out.contains("formed with 2 components"), out);
        assertTrue(out.contains("id:\"minecraft:diamond\",Count:1b"), out);
        assertTrue(out.contains("example_press_emerald on example_press (40t)") && out.contains(": Feed 8 coal or 4 iron ingots\n"), out);
    }
}
