package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.SneakFormedRig.at;
import static garsavel.modularmachinery.jobs.SneakFormedRig.client;
import static garsavel.modularmachinery.jobs.SneakFormedRig.network;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ME item buses between machines and one ME network, their screens and memory-card settings. */
class MEItemBusTest {

    @AfterEach
    void home() {
        Game.home();
    }

    static void itemNetwork(int x, int y, int z) {
        network("item", x, y, z, "modularmachinery:blockmeitemoutputbus", "modularmachinery:blockmeiteminputbus",
                Game.item("output", "minecraft:coal", 3), Game.item("input", "minecraft:coal", 2));
    }

    /** A config slot marked from the carried stack and scrolled to 2 is kept stocked from the network, and the machine uses it; the memory card copies the marks. */
    @Test
    void inputBusKeepsMarkedItemsStockedForTheMachine() {
        itemNetwork(6000, 64, 10);
        at(6002, 64, 10, "give minecraft:coal 1", "use 6002 64 10");
        // carry the hotbar's coal, click the first config slot, put the coal back, scroll the slot up by one
        String screen = Game.run("click 408 357", "click 408 211", "click 408 357", "tick", "scroll 408 211 1", "tick 2", "screen");
        assertTrue(screen.contains("draws 420,209: Requested amount: 2"), screen);
        String out = Game.run("close", "tick 40", "inspect 6002 64 10", "inspect 6004 64 10");
        assertTrue(out.contains("itemConfig:{Items:[{Slot:0,id:\"minecraft:coal\",Count:1b}],Size:16,Counts:[I;2,"), out);
        assertTrue(out.contains("id:\"minecraft:diamond\""), "the consumer crafted from the stocked coal: " + out);

        out = Game.run("give ae2:memory_card 1", "use 6002 64 10 sneak", "inv");
        assertTrue(out.contains("Config:\"block.modularmachinery.blockmeiteminputbus\""), out);
        Game.run("setblock 6002 70 10 modularmachinery:blockmeiteminputbus");
        out = at(6002, 70, 10, "use 6002 70 10", "inspect 6002 70 10");
        assertTrue(out.contains("[server] chat.ae2.settings_loaded"), out);
        assertTrue(out.contains("itemConfig:{Items:[{Slot:0,id:\"minecraft:coal\",Count:1b}],Size:16,Counts:[I;2,"), out);
    }

    /** Machine output buffered in the ME output bus goes into the network; the screen's steps and typed value set the slot cap, which the memory card carries. */
    @Test
    void outputBusPushesIntoTheNetworkAndKeepsItsStackCap() {
        itemNetwork(6000, 64, 30);
        String out = at(6001, 64, 30, "tick 6", "use 6001 64 30", "tick", "screen");
        assertTrue(out.contains("Stack size") && out.contains("2,147,483,647") && out.contains("coal]"), out);
        // the ME input bus draws what the output bus pushed
        Game.run("close", "give minecraft:coal 1");
        at(6002, 64, 30, "use 6002 64 30", "click 408 357", "click 408 211", "click 408 357", "close", "tick 30");
        assertTrue(Game.run("inspect 6002 64 30").contains("inventory:{Items:[{Slot:0,id:\"minecraft:coal\",Count:1b}]"));

        // type 1.5e3 into the field, commit with Enter, then step -1000 and +1 (panel at 392,168; field at 400,256)
        at(6001, 64, 30, "use 6001 64 30", "tick", "click 410 262", "key 259", "key 259", "key 259", "key 259", "key 259",
                "key 259", "key 259", "key 259", "key 259", "key 259", "type 1.5e3", "key 257", "tick");
        out = Game.run("click 470 240", "tick", "click 405 215", "tick", "screen");
        assertTrue(out.contains("draws 466,190: 501"), out);
        out = Game.run("close", "inspect 6001 64 30");
        assertTrue(out.contains("configuredStackSize:501"), out);

        out = Game.run("give ae2:memory_card 1", "use 6001 64 30 sneak", "inv");
        assertTrue(out.contains("Data:{configuredStackSize:501}"), out);
        Game.run("setblock 6001 70 30 modularmachinery:blockmeitemoutputbus");
        out = at(6001, 70, 30, "use 6001 70 30", "inspect 6001 70 30");
        assertTrue(out.contains("configuredStackSize:501"), out);
        // a card holding output-bus settings is refused by an input bus, whose marks stay
        Game.run("setblock 6002 70 30 modularmachinery:blockmeiteminputbus");
        out = at(6002, 70, 30, "use 6002 70 30", "inspect 6002 70 30");
        assertTrue(out.contains("[server] chat.ae2.invalid_machine") && out.contains("itemConfig:{Items:[]"), out);
    }

    /** ME item bus rules: marks (also dragged from JEI) change only while the bus's screen is open; a re-marked slot gives its old items back to the network. */
    @Test
    void marksChangeOnlyThroughTheOpenScreen() {
        itemNetwork(6000, 64, 130);
        at(6002, 64, 130, "give minecraft:coal 1", "use 6002 64 130", "click 408 357", "click 408 211", "click 408 357", "tick 20");
        // JEI: an iron ingot dragged onto the third config slot (436,203)
        String out = Game.run("drag minecraft:iron_ingot 444 211", "tick", "inspect 6002 64 130");
        assertTrue(out.contains("inventory:{Items:[{Slot:0,id:\"minecraft:coal\"") && out.contains("{Slot:2,id:\"minecraft:iron_ingot\""), out);
        // the coal slot re-marked with the carried ingot: the coal goes back, no ingot is in the network
        out = Game.run("give minecraft:iron_ingot 1", "click 408 357", "click 408 211", "click 408 357", "tick 20", "inspect 6002 64 130");
        assertTrue(out.contains("inventory:{Items:[]") && out.contains("itemConfig:{Items:[{Slot:0,id:\"minecraft:iron_ingot\""), out);

        // with the screens closed, a client's packets change nothing
        Game.run("close");
        client(() -> {
            ModularmachineryNetwork.PktMEItemInputBusCount.send(new BlockPos(6002, 64, 130), 2, 50);
            ModularmachineryNetwork.PktMEItemInputBusGhost.send(new BlockPos(6002, 64, 130), 1, new ItemStack(Items.f_42413_));
            ModularmachineryNetwork.PktMEItemOutputBusStackSizeSet.send(new BlockPos(6001, 64, 130), 7);
        });
        out = Game.run("tick", "inspect 6002 64 130", "inspect 6001 64 130");
        assertTrue(out.contains("{Slot:2,id:\"minecraft:iron_ingot\"") && out.contains("Counts:[I;1,0,1,0,") && !out.contains("{Slot:1,"), out);
        assertTrue(out.contains("configuredStackSize:2147483647"), out);
    }
}
