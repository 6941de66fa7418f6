package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.integration.crafttweaker.MachineUpgradeBuilder;
import garsavel.modularmachinery.integration.crafttweaker.MachineUpgradeHelper;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** I3: upgrades a script defines and binds to items, installed in an upgrade bus (world area x 5200..5299). */
class ScriptUpgradesTest {
    private static final String UPGRADE_BUS = "1 0 0 modularmachinery:blockupgradebus";

    @AfterEach
    void home() {
        Game.home();
    }

    /** A machine with an upgrade bus east of the controller and a 20-tick coal-to-diamond script recipe. */
    private static void machineWithUpgradeBus(String name) {
        TijSteps.machineWithRecipe(name, 20, UPGRADE_BUS);
    }

    /** Builds the machine at X 65 0, shift-clicks ITEM into the upgrade bus (returning its screen), feeds a coal. */
    private static String buildWithUpgrade(int x, String machine, String item) {
        TijSteps.build(x, 65, 0, "blockcontroller", machine, UPGRADE_BUS);
        String screen = Game.upgrade(x + 1, 65, 0, item);
        Game.feed(x, 66, 0, "minecraft:coal");
        return screen;
    }

    @Test
    void anUpgradeInTheBusSpeedsTheRecipeAndShowsItsLines() {
        machineWithUpgradeBus("tij_up");
        AtomicInteger finished = new AtomicInteger();
        MachineUpgradeBuilder.newBuilder("tij_fast", "TIJ Fast", 1.0F, 4).duration(0.5F)
                .addBusGUIDescriptions("tij speed")
                .setBusGUIDescriptionHandler(upgrade -> new String[] {"tij x" + upgrade.getStackSize()})
                .addRecipeFinishHandler((event, upgrade) -> finished.incrementAndGet())
                .buildAndRegister();
        MachineUpgradeHelper.addFixedUpgrade("minecraft:emerald", "tij_fast");

        String screen = buildWithUpgrade(5200, "tij_up", "minecraft:emerald");
        String out = Game.run("tick 12", "inspect 5200 64 0", "inspect 5201 65 0");

        assertTrue(screen.contains(": 1x TIJ Fast") && screen.contains(": tij speed") && screen.contains(": tij x1"), screen);
        assertTrue(out.contains("inventory:{Items:[{Slot:0,id:\"minecraft:diamond\",Count:1b}]"), out);
        assertTrue(out.contains("upgrades:{Items:[{Slot:0,id:\"minecraft:emerald\",Count:1b}]"), out);
        assertEquals(1, finished.get());
    }

    @Test
    void anUpgradeForAnotherMachineIsFlaggedAndIgnored() {
        TijSteps.machine("tij_up3", UPGRADE_BUS);
        machineWithUpgradeBus("tij_up2");
        MachineUpgradeBuilder.newBuilder("tij_only3", "TIJ Only3", 1.0F, 4).duration(0.5F)
                .addCompatibleMachines("tij_up3").buildAndRegister();
        MachineUpgradeHelper.addFixedUpgrade("minecraft:copper_ingot", "tij_only3");

        String screen = buildWithUpgrade(5210, "tij_up2", "minecraft:copper_ingot");
        String early = Game.run("tick 12", "inspect 5210 64 0");
        String late = Game.run("tick 10", "inspect 5210 64 0");

        assertTrue(screen.contains(": Incompatible") && screen.contains(": Only3"), screen);
        assertFalse(early.contains("minecraft:diamond"), early);
        assertTrue(late.contains("minecraft:diamond"), late);
    }

    @Test
    void upgradesInTwoBusesAddUpOnceEachCraft() {
        String[] buses = {UPGRADE_BUS, "-1 0 0 modularmachinery:blockupgradebus"};
        TijSteps.machineWithRecipe("tij_up5", 40, buses);
        MachineUpgradeBuilder.newBuilder("tij_half", "TIJ Half", 1.0F, 4).duration(0.5F).buildAndRegister();
        MachineUpgradeHelper.addFixedUpgrade("minecraft:gold_ingot", "tij_half");

        TijSteps.build(5220, 65, 0, "blockcontroller", "tij_up5", buses);
        for (int x : new int[] {5221, 5219}) Game.upgrade(x, 65, 0, "minecraft:gold_ingot");
        Game.feed(5220, 66, 0, "minecraft:coal 2");
        String first = Game.run("tick 16", "inspect 5220 64 0");
        String second = Game.run("tick 8", "inspect 5220 64 0");

        // Two half-time upgrades make each 40-tick craft take 10 ticks: one diamond after 16 ticks, two after 24.
        assertTrue(first.contains("{Slot:0,id:\"minecraft:diamond\",Count:1b}"), first);
        assertTrue(second.contains("{Slot:0,id:\"minecraft:diamond\",Count:2b}"), second);
    }

    @Test
    void scriptsAreToldOfBadUpgradeDeclarations() {
        TijSteps.machine("tij_up4");
        Game.run("/reload");
        MachineUpgradeBuilder.newBuilder("tij_once", "TIJ Once", 1.0F, 1).buildAndRegister();

        assertThrows(IllegalArgumentException.class, () -> MachineUpgradeBuilder.newBuilder("tij_once", "Again", 1.0F, 1));
        assertThrows(IllegalArgumentException.class, () -> MachineUpgradeBuilder.newBuilder("tij_zero", "Zero", 1.0F, 0));
        MachineUpgradeBuilder builder = MachineUpgradeBuilder.newBuilder("tij_bad", "Bad", 1.0F, 1);
        assertThrows(IllegalArgumentException.class, () -> builder.duration(0F));
        assertThrows(IllegalArgumentException.class, () -> builder.addCompatibleMachines("tij_no_such_machine"));
        assertThrows(IllegalArgumentException.class, () -> builder.addModifier(true, "k", "modularmachinery:duration", "sideways", 2F, 1, false));
        assertThrows(IllegalArgumentException.class, () -> MachineUpgradeHelper.addFixedUpgrade("minecraft:stick", "tij_no_such_upgrade"));
        assertThrows(IllegalArgumentException.class, () -> MachineUpgradeHelper.registerSupportedItem("tij:no_such_item"));
        assertThrows(IllegalArgumentException.class,
                () -> MachineUpgradeHelper.addUpgradeToItemStack(new ItemStack(Items.f_42398_), "tij_once"));
    }
}
