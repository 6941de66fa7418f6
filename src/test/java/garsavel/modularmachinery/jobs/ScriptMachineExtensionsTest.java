package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.blamejared.crafttweaker.api.item.IItemStack;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.integration.crafttweaker.FactoryRecipeThreadBuilder;
import garsavel.modularmachinery.integration.crafttweaker.MMEventsFacade;
import garsavel.modularmachinery.integration.crafttweaker.MachineModifierFacade;
import garsavel.modularmachinery.integration.crafttweaker.MultiBlockModifierBuilder;
import garsavel.modularmachinery.integration.crafttweaker.RecipeBuilder;
import garsavel.modularmachinery.integration.crafttweaker.SmartInterfaceTypeBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** I4: what a script adds to a loaded machine: multiblock modifiers, core threads, smart-interface types (x 5300..5399). */
class ScriptMachineExtensionsTest {

    @AfterEach
    void home() {
        Game.home();
    }

    @Test
    void aMultiblockModifierAppliesWhileItsCellsStand() {
        TijSteps.machineWithRecipe("tij_mb", 20);
        MultiBlockModifierBuilder.newBuilder("tij_boost").addCell("modularmachinery:blockcasing", -1, 0, 0)
                .addModifier("modularmachinery:duration", "input", 1, 0.5F).addToMachine("tij_mb");

        TijSteps.build(5300, 65, 0, "blockcontroller", "tij_mb", "-1 0 0 modularmachinery:blockcasing");
        Game.feed(5300, 66, 0, "minecraft:coal");
        String out = Game.run("tick 12", "inspect 5300 64 0");

        assertTrue(out.contains("id:\"minecraft:diamond\",Count:1b"), out);
    }

    @Test
    void aCoreThreadRunsItsRecipesOnTheFactory() {
        TijSteps.machineWithRecipe("tij_core", 10);
        FactoryRecipeThreadBuilder.createCoreThread("tij_furnace").addRecipe("tij_core_r").addToMachine("tij_core");

        TijSteps.build(5310, 65, 0, "blockfactorycontroller", "tij_core");
        Game.feed(5310, 66, 0, "minecraft:coal");
        String running = Game.run("tick 3", "probe 5310 65 0");
        String done = Game.run("tick 10", "inspect 5310 64 0");

        assertTrue(running.contains("tij_furnace: Working"), running);
        assertTrue(done.contains("id:\"minecraft:diamond\",Count:1b"), done);
    }

    @Test
    void aSmartInterfaceTypeTakesThePlayersValueForTheRecipe() {
        String smartInterface = "-1 0 0 modularmachinery:blocksmartinterface";
        TijSteps.machine("tij_si", smartInterface);
        Game.run("/reload");
        MachineModifierFacade.addSmartInterfaceType("tij_si", SmartInterfaceTypeBuilder.create("tij_speed", 3F));
        RecipeBuilder.newBuilder("tij_si_r", "tij_si", 2).addItemInput(IItemStack.of(new ItemStack(Items.f_42413_, 1)))
                .addSmartInterfaceDataInput("tij_speed", 7F).addItemOutput(IItemStack.of(new ItemStack(Items.f_42415_, 1))).build();
        List<Double> updates = new ArrayList<>();
        MMEventsFacade.onSmartInterfaceUpdate("tij_si", e -> updates.add(e.getNewData().getNumber()));

        TijSteps.build(5320, 65, 0, "blockcontroller", "tij_si", smartInterface);
        Game.feed(5320, 66, 0, "minecraft:coal");
        String before = Game.run("tick 5", "inspect 5320 64 0", "use 5319 65 0", "screen");
        String after = Game.run("click 450 290", "key 259", "key 259", "key 259", "type 7", "click 530 290", "close", "tick 5", "inspect 5320 64 0");

        assertTrue(before.contains(": tij_speed: 3.0") && !before.contains("minecraft:diamond"), before);
        assertEquals(List.of(7.0), updates);
        assertTrue(after.contains("id:\"minecraft:diamond\",Count:1b"), after);
    }

    @Test
    void scriptsAreToldOfBadMachineExtensions() {
        assertThrows(IllegalArgumentException.class, () -> MultiBlockModifierBuilder.newBuilder("tij_x")
                .addCell("modularmachinery:blockcasing", 1, 0, 0).addModifier("modularmachinery:duration", "input", 1, 2F)
                .addToMachine("tij_no_such_machine"));
        assertThrows(IllegalStateException.class, () -> MultiBlockModifierBuilder.newBuilder("tij_x")
                .addModifier("modularmachinery:duration", "input", 1, 2F).build());
        assertThrows(IllegalArgumentException.class, () -> MultiBlockModifierBuilder.newBuilder("tij_x")
                .addModifier("modularmachinery:duration", "input", 2, 2F));
        assertThrows(IllegalArgumentException.class, () -> FactoryRecipeThreadBuilder.createCoreThread(" "));
        assertThrows(IllegalArgumentException.class, () -> FactoryRecipeThreadBuilder.createCoreThread("tij_t")
                .addRecipe("tij_core_r").addToMachine("tij_no_such_machine"));
        assertThrows(IllegalArgumentException.class, () -> MachineModifierFacade.setMaxThreads("tij_core", -1));
        assertThrows(IllegalArgumentException.class, () -> SmartInterfaceTypeBuilder.create("", 1F));
        assertThrows(IllegalArgumentException.class,
                () -> MachineModifierFacade.addSmartInterfaceType("tij_no_such_machine", SmartInterfaceTypeBuilder.create("tij_t", 1F)));
    }
}
