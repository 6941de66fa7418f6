package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.blamejared.crafttweaker.api.item.IItemStack;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.integration.crafttweaker.RecipeBuilder;
import garsavel.modularmachinery.integration.crafttweaker.RecipePrimer;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** I2: recipes a script declares through RecipeBuilder / RecipePrimer (world area x 5100..5199). */
class ScriptRecipesTest {

    @AfterEach
    void home() {
        Game.home();
    }

    private static IItemStack stack(Item item, int count) {
        return IItemStack.of(new ItemStack(item, count));
    }

    @Test
    void aScriptRecipeCraftsWithItsHandlers() {
        TijSteps.machine("tij_sr");
        Game.run("/reload");
        AtomicInteger started = new AtomicInteger(), finished = new AtomicInteger();
        RecipeBuilder.newBuilder("tij_sr_diamonds", "tij_sr", 5)
                .addItemInput(stack(Items.f_42413_, 2))
                .addItemOutput(stack(Items.f_42415_, 3))
                .addStartHandler(e -> started.incrementAndGet())
                .addFinishHandler(e -> finished.incrementAndGet())
                .build();

        TijSteps.build(5100, 65, 0, "blockcontroller", "tij_sr");
        Game.feed(5100, 66, 0, "minecraft:coal 2");
        String out = Game.run("tick 10", "inspect 5100 64 0");

        assertTrue(out.contains("id:\"minecraft:diamond\",Count:3b"), out);
        assertEquals(1, started.get());
        assertEquals(1, finished.get());
    }

    @Test
    void aFailedCheckKeepsTheRecipeFromStarting() {
        TijSteps.machine("tij_sc");
        Game.run("/reload");
        AtomicInteger checks = new AtomicInteger();
        RecipeBuilder.newBuilder("tij_sc_blocked", "tij_sc", 2)
                .addItemInput(stack(Items.f_42413_, 1))
                .addItemOutput(stack(Items.f_42415_, 1))
                .addPostCheckHandler(e -> {
                    checks.incrementAndGet();
                    e.setFailed("tij.cooling");
                })
                .build();

        TijSteps.build(5110, 65, 0, "blockcontroller", "tij_sc");
        Game.feed(5110, 66, 0, "minecraft:coal");
        String out = Game.run("tick 5", "inspect 5110 66 0", "inspect 5110 64 0");

        assertTrue(checks.get() > 0);
        assertTrue(out.contains("id:\"minecraft:coal\",Count:1b") && !out.contains("minecraft:diamond"), out);
    }

    @Test
    void scriptRecipesWaitForTheirMachineAndYieldToRecipeFiles() {
        String hidden = "INPUT[7 gold_nugget] OUTPUT[5 emerald]";
        Runnable late = () -> RecipeBuilder.newBuilder("tij_late_r", "tij_late", 5)
                .addItemInput(stack(Items.f_42587_, 7)).addItemOutput(stack(Items.f_42616_, 5)).build();
        Game.reload(late);
        assertFalse(Game.run("jei").contains(hidden));

        TijSteps.machine("tij_late");
        Game.recipe("tij_late_file", """
                {"machine": "tij_late", "registryName": "tij_late_file", "recipeTime": 5, "requirements": [
                 {"type": "modularmachinery:item", "io-type": "input", "item": "minecraft:apple", "amount": 3},
                 {"type": "modularmachinery:item", "io-type": "output", "item": "minecraft:stick", "amount": 4}]}""");
        Game.reload(() -> {
            late.run();
            RecipeBuilder.newBuilder("tij_late_file", "tij_late", 5)
                    .addItemInput(stack(Items.f_42413_, 6)).addItemOutput(stack(Items.f_42398_, 6)).build();
        });
        String jei = Game.run("jei");

        assertTrue(jei.contains(hidden), jei);
        assertTrue(jei.contains("INPUT[3 apple] OUTPUT[4 stick]") && !jei.contains("INPUT[6 coal]"), jei);
    }

    /**
     * At a start of its own (the launcher in another JVM and folder, with the default machines and their recipes), the
     * mod loads the machines before CraftTweaker's scripts run, so no recipe is reported without its machine.
     */
    @Test
    void aStartPreparesTheMachinesForTheScripts() throws Exception {
        String log = Game.launch(Files.createTempDirectory("mm-script-start"), 5, List.of(), "/modularmachinery list", "stop");
        assertTrue(log.contains("[MMCE] prepared machine definitions for CraftTweaker server scripts") && log.contains("alloy_furnace — 3 part(s)"), log);
        assertFalse(log.contains("which did not load"), log);
    }

    @Test
    void theBuilderRefusesBadDeclarations() {
        assertThrows(IllegalArgumentException.class, () -> RecipeBuilder.newBuilder("Bad Name!", "tij_sr", 5));
        RecipePrimer primer = RecipeBuilder.newBuilder("tij_sr_bad", "tij_sr", 5);
        assertThrows(IllegalStateException.class, () -> primer.setChance(0.5F));
        assertThrows(IllegalArgumentException.class, () -> primer.addItemInput(stack(Items.f_42413_, 1), 0));
        primer.addItemOutput(stack(Items.f_42415_, 1));
        assertThrows(IllegalArgumentException.class, () -> primer.setChance(1.5F));
        assertThrows(IllegalArgumentException.class, () -> primer.consumeDurability(1));
        assertThrows(IllegalArgumentException.class, () -> primer.addEnergyPerTickInput(0));
    }
}
