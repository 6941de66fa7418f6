package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.blamejared.crafttweaker.api.item.IItemStack;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.integration.crafttweaker.MMEventsFacade;
import garsavel.modularmachinery.integration.crafttweaker.RecipeBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** I1: the machine events a script's MMEvents handlers receive (world area x 5000..5099). */
class ScriptEventsTest {

    @AfterEach
    void home() {
        Game.home();
    }

    @Test
    void machineEventsReachTheScriptHandlers() {
        TijSteps.machine("tij_ev");
        Game.recipe("tij_ev_coal", """
                {"machine": "tij_ev", "registryName": "tij_ev_coal", "recipeTime": 5, "requirements": [
                 {"type": "modularmachinery:item", "io-type": "input", "item": "minecraft:coal", "amount": 1},
                 {"type": "modularmachinery:item", "io-type": "output", "item": "minecraft:diamond", "amount": 1}]}""");
        Game.run("/reload");
        AtomicInteger formed = new AtomicInteger(), pre = new AtomicInteger(), post = new AtomicInteger();
        List<Boolean> updates = new ArrayList<>();
        MMEventsFacade.onStructureFormed("tij_ev", e -> formed.incrementAndGet());
        MMEventsFacade.onStructureUpdate("tij_ev", e -> updates.add(e.getController().isFormed()));
        MMEventsFacade.onMachinePreTick("tij_ev", e -> pre.incrementAndGet());
        MMEventsFacade.onMachinePostTick("tij_ev", e -> post.incrementAndGet());
        MMEventsFacade.onControllerGUIRender("tij_ev", e -> e.addExtraInfo("tij heat " + post.get()));

        TijSteps.build(5000, 65, 0, "blockcontroller", "tij_ev");
        Game.feed(5000, 66, 0, "minecraft:coal");
        String out = Game.run("tick 10", "inspect 5000 64 0", "use 5000 65 0", "screen", "close");

        assertTrue(out.contains("id:\"minecraft:diamond\",Count:1b"), out);
        assertEquals(1, formed.get());
        assertEquals(List.of(true), updates);
        assertTrue(pre.get() >= 10 && pre.get() == post.get(), pre + " / " + post);
        assertTrue(out.contains(": tij heat " + post.get()), out);
    }

    @Test
    void aFailingHandlerIsSkippedACancelStopsTheRestAndUnformingOnlyUpdates() {
        TijSteps.machine("tij_ev2");
        Game.run("/reload");
        AtomicInteger formed = new AtomicInteger();
        List<Boolean> updates = new ArrayList<>();
        MMEventsFacade.onStructureFormed("tij_ev2", e -> {
            throw new IllegalStateException("a script's mistake");
        });
        MMEventsFacade.onStructureFormed("tij_ev2", e -> formed.incrementAndGet());
        MMEventsFacade.onStructureUpdate("tij_ev2", e -> updates.add(e.getController().isFormed()));
        MMEventsFacade.onControllerGUIRender("tij_ev2", e -> {
            e.addExtraInfo("tij first");
            e.setCanceled(true);
        });
        MMEventsFacade.onControllerGUIRender("tij_ev2", e -> e.addExtraInfo("tij second"));

        TijSteps.build(5010, 65, 0, "blockcontroller", "tij_ev2");
        String built = Game.run("inspect 5010 65 0");
        String screen = Game.run("use 5010 65 0", "screen", "close");
        String broken = Game.run("break 5010 66 0", "use 5010 65 0 sneak");

        assertTrue(built.contains("formed=true"), built);
        assertEquals(1, formed.get());
        assertTrue(screen.contains("tij first") && !screen.contains("tij second"), screen);
        assertTrue(broken.contains("did not form"), broken);
        assertEquals(List.of(true, false), updates);
    }

    @Test
    void factoryThreadsPostTheirRecipeEventsToTheRecipesHandlers() {
        TijSteps.machine("tij_ev3");
        Game.run("/reload");
        List<String> seen = new ArrayList<>();
        RecipeBuilder.newBuilder("tij_ev3_r", "tij_ev3", 3)
                .addItemInput(IItemStack.of(new ItemStack(Items.f_42413_, 1)))
                .addItemOutput(IItemStack.of(new ItemStack(Items.f_42415_, 1)))
                .addFactoryStartHandler(e -> seen.add("start"))
                .addFactoryPreTickHandler(e -> seen.add("tick " + e.getFactoryRecipeThread().getRecipeTicks()))
                .addFactoryFinishHandler(e -> seen.add("finish"))
                .build();

        TijSteps.build(5020, 65, 0, "blockfactorycontroller", "tij_ev3");
        Game.feed(5020, 66, 0, "minecraft:coal");
        String out = Game.run("tick 6", "inspect 5020 64 0");

        assertTrue(out.contains("id:\"minecraft:diamond\",Count:1b"), out);
        assertEquals(List.of("start", "tick 0", "tick 1", "tick 2", "finish"), seen);
    }
}
