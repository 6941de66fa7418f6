package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Item buses, fluid and energy hatches, parallel controller, upgrade bus, smart interface, common behaviour. */
class ComponentBlocksTest {

    @AfterEach
    void home() {
        Game.home();
        Game.config("display.energy.Display_Energy_Type", "FE");
        Game.config("display.energy.FE_RF_Tooltip", true);
    }

    /**
     * Machine NAME at controller x 64 10 facing north: input bus left behind it, output bus behind it and PART (as
     * {@link Game#pattern} takes it); its recipe takes a coal and the REQUIREMENTS in TICKS. Loads it and places the buses.
     */
    static void machine(String name, int x, String extra, String part, int ticks, String... requirements) {
        Game.pattern(name, extra, "-1 0 1 modularmachinery:blockinputbus", "0 0 1 modularmachinery:blockoutputbus", part);
        Game.recipe(name, name, ticks, "", Stream.concat(Stream.of(Game.item("input", "minecraft:coal", 1)), Stream.of(requirements)).toArray(String[]::new));
        Game.moveTo(x + 0.5, 64, 5.5);
        Game.run("/reload", "setblock " + (x - 1) + " 64 11 modularmachinery:blockinputbus", "setblock " + x + " 64 11 modularmachinery:blockoutputbus");
    }

    static final String DIAMOND = Game.item("output", "minecraft:diamond", 1);

    /**
     * A tiny bus placed from its item has one slot; an input bus pulls from the chest beside it,
     * an output bus pushes into the chest beside it; the group input config is stored on the bus;
     * a broken bus drops its contents.
     */
    @Test
    void itemBusesMoveItemsKeepGroupConfigAndDropContents() {
        Game.moveTo(2620.5, 64, 5.5);
        Game.run("setblock 2621 64 11 minecraft:stone", "give minecraft:chest 1 {BlockEntityTag:{Items:[{Slot:0b,id:\"minecraft:coal\",Count:5b}]}}",
                "use 2621 64 11 sneak", "setblock 2620 64 11 minecraft:stone",
                "give modularmachinery:blockinputbus 1 {BlockStateTag:{size:\"tiny\"}}", "use 2620 64 11 sneak");
        String pulled = Game.run("tick 70", "inspect 2620 64 10", "inspect 2621 64 10");
        assertTrue(pulled.contains("[size=tiny]") && pulled.contains("inventory:{Items:[{Slot:0,id:\"minecraft:coal\",Count:5b}],Size:1}"), pulled);
        assertTrue(pulled.contains("{Items:[],id:\"minecraft:chest\""), pulled);

        Game.run("give minecraft:air 1", "use 2620 64 10", "click 544 191", "click 410 225", "type 7", "key 257", "tick 1", "click 420 250", "close");
        String group = Game.run("inspect 2620 64 10");
        assertTrue(group.contains("groupId:7,groupInput:1b"), group);

        Game.run("setblock 2623 64 10 modularmachinery:blockoutputbus", "setblock 2624 64 10 minecraft:chest");
        Game.feed(2623, 64, 10, "minecraft:emerald 3");
        String pushed = Game.run("tick 70", "inspect 2624 64 10");
        assertTrue(pushed.contains("id:\"minecraft:emerald\",Count:3b"), pushed);

        assertTrue(Game.run("give minecraft:iron_pickaxe 1", "break 2620 64 10").contains("broke"));
        String drops = Game.pickUp(2620, 64, 10);
        assertTrue(drops.contains("5 coal") && drops.contains("1 blockinputbus"), drops);
    }

    /** A bucket fills an input hatch (its gauge shows the fluid) but not an output hatch; a tiny hatch is too small for a bucket. */
    @Test
    void bucketFillsInputHatchOnly() {
        Game.moveTo(2660.5, 64, 5.5);
        Game.run("setblock 2660 64 10 modularmachinery:blockfluidinputhatch", "setblock 2662 64 10 modularmachinery:blockfluidoutputhatch",
                "give minecraft:water_bucket 1", "use 2660 64 10");
        String filled = Game.run("inv", "inspect 2660 64 10", "give minecraft:air 1", "use 2660 64 10", "screen", "close");
        assertTrue(filled.contains("slot 0: 1 bucket") && filled.contains("tank:{FluidName:\"minecraft:water\",Amount:1000}"), filled);
        assertTrue(filled.contains("1000"), filled);
        String refused = Game.run("give minecraft:water_bucket 1", "use 2662 64 10", "close", "inv", "inspect 2662 64 10");
        assertTrue(refused.contains("slot 0: 1 water_bucket") && refused.contains("Amount:0"), refused);

        Game.run("setblock 2664 64 11 minecraft:stone", "give modularmachinery:blockfluidinputhatch 1 {BlockStateTag:{size:\"tiny\"}}",
                "use 2664 64 11 sneak", "give minecraft:water_bucket 1", "use 2664 64 10", "close");
        assertTrue(Game.run("inspect 2664 64 10").contains("[size=tiny]") && Game.run("inv").contains("slot 0: 1 water_bucket"));
    }

    /** A machine's energy output hatch pushes the FE its recipe makes into the input hatch beside it, whose gauge shows it; an output hatch takes none. */
    @Test
    void energyOutputHatchPushesIntoInputHatch() {
        machine("tcd_d6", 2700, "", "1 0 1 modularmachinery:blockenergyoutputhatch", 10, Game.requirement("energy", "output", "\"energyPerTick\":100"));
        Game.run("setblock 2701 64 11 modularmachinery:blockenergyoutputhatch", "setblock 2701 65 11 modularmachinery:blockenergyinputhatch",
                "setblock 2702 64 11 modularmachinery:blockenergyoutputhatch", "setblock 2700 64 10 modularmachinery:blockcontroller", "tick 1");
        Game.feed(2699, 64, 11, "minecraft:coal");
        String energy = Game.run("tick 20", "inspect 2701 65 11", "inspect 2702 64 11");
        assertTrue(energy.contains("energy:1000,id:\"modularmachinery:blockenergyinputhatch\""), energy);
        assertTrue(energy.contains("energy:0,id:\"modularmachinery:blockenergyoutputhatch\""), energy);
        Game.moveTo(2701.5, 64, 5.5);
        assertTrue(Game.run("use 2701 65 11", "screen").contains("1000 / 100000 FE"));
    }

    /** The parallel controller's GUI sets its value (kept within the tier's max), and the machine runs that many copies at once. */
    @Test
    void parallelControllerSetsHowManyCopiesRun() {
        machine("tcd_d7", 2740, "", "1 0 2 modularmachinery:blockparallelcontroller", 10, DIAMOND);
        Game.run("setblock 2741 64 12 modularmachinery:blockparallelcontroller", "setblock 2740 64 10 modularmachinery:blockcontroller", "tick 1");
        Game.moveTo(2741.5, 64, 7.5);
        String max = Game.run("use 2741 64 12", "click 410 240", "key 259", "type 99", "key 257", "close", "tick 1", "inspect 2741 64 12");
        assertTrue(max.contains("parallelism:4"), max);
        assertTrue(Game.run("use 2741 64 12", "click 410 220", "close", "tick 1", "use 2741 64 12", "click 410 220", "close", "tick 1",
                "inspect 2741 64 12").contains("parallelism:2"));
        Game.moveTo(2740.5, 64, 5.5);
        Game.feed(2739, 64, 11, "minecraft:coal 3");
        String out = Game.run("tick 12", "inspect 2740 64 11", "inspect 2739 64 11");
        assertTrue(out.contains("id:\"minecraft:diamond\",Count:2b"), out);
    }

    /** An upgrade bus in the structure lists its upgrades, and a speed upgrade halves the recipe time (taking twice the input). */
    @Test
    void speedUpgradeInUpgradeBusHalvesRecipeTime() {
        machine("tcd_d8", 2780, "", "1 0 2 modularmachinery:blockupgradebus", 40, DIAMOND);
        Game.run("setblock 2781 64 12 modularmachinery:blockupgradebus", "setblock 2780 64 10 modularmachinery:blockcontroller", "tick 1");
        Game.moveTo(2781.5, 64, 7.5);
        String gui = Game.upgrade(2781, 64, 12, "modularmachinery:upgrade_speed 1");
        assertTrue(gui.contains("Bound to:") && gui.contains("1x Speed"), gui);
        Game.moveTo(2780.5, 64, 5.5);
        Game.feed(2779, 64, 11, "minecraft:coal 2");
        String halved = Game.run("tick 25", "inspect 2780 64 11", "inspect 2780 64 10");
        assertTrue(halved.contains("minecraft:diamond"), halved);
    }

    /** A broken elite upgrade bus drops the upgrades of all its slots, also those past a normal bus's three. */
    @Test
    void brokenLargeUpgradeBusDropsAllItsUpgrades() {
        Game.moveTo(2790.5, 64, 5.5);
        Game.run("setblock 2790 64 11 minecraft:stone", "give modularmachinery:blockupgradebus 1 {BlockStateTag:{type:\"elite\"}}", "use 2790 64 11 sneak");
        for (String upgrade : List.of("speed", "energy", "output", "time")) Game.upgrade(2790, 64, 10, "modularmachinery:upgrade_" + upgrade);
        assertTrue(Game.run("give minecraft:iron_pickaxe 1", "break 2790 64 10").contains("broke"));
        String drops = Game.pickUp(2790, 64, 10);
        assertTrue(drops.contains("upgrade_speed") && drops.contains("upgrade_energy") && drops.contains("upgrade_output") && drops.contains("upgrade_time"), drops);
    }

    /** A smart interface gets the machine's type on forming; a recipe waits until the value typed in its GUI is in range. */
    @Test
    void smartInterfaceValueGatesTheRecipe() {
        machine("tcd_d9", 2820, ",\"smart-interface-types\":[{\"type\":\"heat\",\"default-value\":5,\"header-info\":\"Heat setting\",\"value-info\":\"Heat: %s\"}]",
                "1 0 2 modularmachinery:blocksmartinterface", 10,
                Game.requirement("interface_number_input", "input", "\"interface\":\"heat\",\"min\":10,\"max\":20"), DIAMOND);
        Game.run("setblock 2821 64 12 modularmachinery:blocksmartinterface", "setblock 2820 64 10 modularmachinery:blockcontroller", "tick 1");
        Game.feed(2819, 64, 11, "minecraft:coal");
        assertFalse(Game.run("tick 15", "inspect 2820 64 11").contains("minecraft:diamond"), "heat 5 is below 10");
        Game.moveTo(2821.5, 64, 7.5);
        String gui = Game.run("use 2821 64 12", "screen");
        assertTrue(gui.contains("Heat setting") && gui.contains("Heat: 5.0"), gui);
        Game.run("click 420 290", "key 259", "key 259", "key 259", "type 15", "key 257", "close");
        assertTrue(Game.run("tick 15", "inspect 2820 64 11").contains("minecraft:diamond"));
    }

    /**
     * A casing placed from a tagged item takes that variant and its pick-block keeps it; the
     * comparator reads how full a bus is; layer 1 of a formed controller is tinted with the
     * machine's colour; the modular-magic placeholder blocks exist.
     */
    @Test
    void variantsComparatorTintAndPlaceholders() {
        machine("tcd_d10", 2860, ",\"color\":\"ff8800\"", "1 0 1 modularmachinery:blockcasing", 10);
        Game.run("setblock 2861 64 12 minecraft:stone", "give modularmachinery:blockcasing 1 {BlockStateTag:{casing:\"vent\"}}",
                "use 2861 64 12 sneak", "setblock 2860 64 10 modularmachinery:blockcontroller", "tick 1");
        assertTrue(Game.run("inspect 2861 64 11").contains("[casing=vent]"));
        BlockPos casing = new BlockPos(2861, 64, 11);
        BlockState vent = Game.level().m_8055_(casing);
        assertEquals("{BlockStateTag:{casing:\"vent\"}}", String.valueOf(
                vent.m_60734_().getCloneItemStack(vent, null, Game.level(), casing, null).m_41783_()));

        assertEquals(0, ControllerBlocksTest.comparator(2859, 64, 11));
        Game.feed(2859, 64, 11, "minecraft:coal");
        assertEquals(1, ControllerBlocksTest.comparator(2859, 64, 11));

        BlockPos controller = new BlockPos(2860, 64, 10);
        var client = Minecraft.m_91087_().f_91073_;
        var colors = Minecraft.m_91087_().m_91298_();
        assertEquals(0xff8800, colors.m_92577_(client.m_8055_(controller), client, controller, 1));
        assertEquals(0xFFFFFF, colors.m_92577_(client.m_8055_(controller), client, controller, 0));

        String placeholders = Game.run("setblock 2870 64 10 modularmagic:blockstarlightproviderinput", "setblock 2871 64 10 modularmagic:blockmanaprovideroutput");
        assertFalse(placeholders.contains("error"), placeholders);
    }

    /**
     * Faults: edits sent from beyond reach (parallelism, group input) change nothing; two smart
     * interfaces get different types, and a replaced one takes the type left free.
     */
    @Test
    void editsFromAfarAreRefusedAndInterfacesGetDistinctTypes() {
        Game.moveTo(2900.5, 64, 5.5);
        Game.run("give minecraft:air 1", "setblock 2900 64 10 modularmachinery:blockparallelcontroller", "use 2900 64 10");
        Game.moveTo(2900.5, 64, 40.5);
        assertTrue(Game.run("click 410 220", "close", "tick 1", "inspect 2900 64 10").contains("parallelism:4"));
        Game.moveTo(2902.5, 64, 5.5);
        Game.run("setblock 2902 64 10 modularmachinery:blockinputbus", "use 2902 64 10", "click 544 191");
        Game.moveTo(2902.5, 64, 40.5);
        assertTrue(Game.run("click 420 250", "close", "tick 1", "inspect 2902 64 10").contains("groupInput:0b"));

        Game.machine("tcd_df", """
                {"registryname":"tcd_df","parts":[
                 {"x":-1,"y":0,"z":1,"elements":"modularmachinery:blocksmartinterface"},
                 {"x":1,"y":0,"z":1,"elements":"modularmachinery:blocksmartinterface"},
                 {"x":0,"y":0,"z":1,"elements":"minecraft:smooth_quartz"}],
                 "smart-interface-types":[{"type":"speed","default-value":1,"priority":2},{"type":"heat","default-value":5,"priority":1}]}""");
        Game.run("/reload", "setblock 2910 64 10 modularmachinery:blockcontroller", "setblock 2909 64 11 modularmachinery:blocksmartinterface",
                "setblock 2911 64 11 modularmachinery:blocksmartinterface", "setblock 2910 64 11 minecraft:smooth_quartz", "tick 1");
        String left = Game.run("inspect 2909 64 11"), right = Game.run("inspect 2911 64 11");
        assertTrue(left.contains("key:\"heat\",number:5.0d") && right.contains("key:\"speed\",number:1.0d"), left + right);
        Game.run("setblock 2909 64 11 minecraft:air", "setblock 2909 64 11 modularmachinery:blocksmartinterface", "tick 50");
        assertTrue(Game.run("inspect 2909 64 11").contains("key:\"heat\""));
    }

    /** Faults: an energy hatch item's tooltip gives its tier's storage and transfer unless switched off; the gauge shows the configured unit. */
    @Test
    void energyFiguresFollowTheDisplayConfig() {
        Game.moveTo(2940.5, 64, 5.5);
        Game.run("setblock 2940 64 10 modularmachinery:blockcontroller", "give modularmachinery:blockenergyoutputhatch 1 {BlockStateTag:{size:\"big\"}}",
                "use 2940 64 10", "scroll 408 360 0");
        String tooltip = Game.run("screen");
        assertTrue(tooltip.contains("Energy storage: 10000000 FE") && tooltip.contains("8192 FE/t"), tooltip);
        Game.config("display.energy.FE_RF_Tooltip", false);
        assertFalse(Game.run("screen").contains("Energy storage"));

        Game.config("display.energy.Display_Energy_Type", "GT_EU");
        String gauge = Game.run("close", "give minecraft:air 1", "setblock 2942 64 10 modularmachinery:blockenergyinputhatch", "use 2942 64 10", "screen");
        assertTrue(gauge.contains("0 / 25000 EU"), gauge);
    }
}
