package garsavel.modularmachinery.jobs;

import com.blamejared.crafttweaker.api.item.IItemStack;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.integration.crafttweaker.RecipeBuilder;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What the tij_ tests (scripts, viewers) do as a player: a machine whose controller has the given parts ("DX DY DZ ID",
 * see {@link Game#pattern}) and an input bus above and an output bus below, built in the world and formed with its
 * blueprint (so no other machine of the same shape is picked).
 */
final class TijSteps {
    private TijSteps() {
    }

    /** Writes machine NAME (shown as NAME in capitals): the PARTS, then the buses above and below the controller. */
    static void machine(String name, String... parts) {
        Game.pattern(name, ",\"localizedname\":\"" + name.toUpperCase() + "\"", withBuses(parts));
    }

    /** Writes and loads machine NAME with the PARTS, and declares its script recipe NAME_r: a coal to a diamond in TICKS ticks. */
    static void machineWithRecipe(String name, int ticks, String... parts) {
        machine(name, parts);
        Game.run("/reload");
        RecipeBuilder.newBuilder(name + "_r", name, ticks).addItemInput(IItemStack.of(new ItemStack(Items.f_42413_, 1)))
                .addItemOutput(IItemStack.of(new ItemStack(Items.f_42415_, 1))).build();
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
