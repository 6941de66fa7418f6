package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.client.preview.StructurePreviewHelper;
import garsavel.modularmachinery.common.selection.PlayerStructureSelectionHelper;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The blueprint, its preview screen, the construct tool, the world projection and auto assembly. */
class WorldToolsTest {
    static final String TOWER = "0 1 0 minecraft:cracked_stone_bricks", TOP = "0 2 0 minecraft:polished_diorite";

    /** The player at home, with no construct-tool selection left marked. */
    @AfterEach
    void home() {
        ServerPlayer player = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0);
        PlayerStructureSelectionHelper.purgeSelection(player);
        PlayerStructureSelectionHelper.sendSelection(player);
        Game.home();
    }

    /** Right-clicking a controller puts the held blueprint into its slot, and a blueprint-only machine forms with it. */
    @Test
    void blueprintGoesIntoTheControllerSlot() {
        MarkedMachineRig.machine("tef_f1", ",\"requires-blueprint\":true", TOWER);
        Game.run("/reload", "setblock 3500 64 10 modularmachinery:blockcontroller", "setblock 3499 64 10 minecraft:chiseled_quartz_block",
                "setblock 3500 65 10 minecraft:cracked_stone_bricks", "tick 40");
        Game.moveTo(3500.5, 63, 13.5);
        assertTrue(Game.run("inspect 3500 64 10").contains("formed=false"));
        String out = Game.run(Game.blueprint("tef_f1"), "use 3500 64 10", "inv", "tick 2", "inspect 3500 64 10");
        assertTrue(out.contains("blueprint:{Items:[{Slot:0,id:\"modularmachinery:itemblueprint\",Count:1b,tag:{dynamicmachine:\"modularmachinery:tef_f1\"}}]"), out);
        assertTrue(out.contains("formed:1b") && out.contains("machineName:\"tef_f1\"") && !out.contains("\nslot 0: 1 itemblueprint"), out);
    }

    /** Using a blueprint opens its preview; layer mode, layer steps and dynamic size change the controls. */
    @Test
    void blueprintPreviewScreenControls() {
        MarkedMachineRig.machine("tef_f2", ",\"dynamic-patterns\":[{\"name\":\"tef\",\"faces\":[\"east\"],\"minSize\":1,\"maxSize\":3,"
                + "\"parts\":[{\"x\":0,\"y\":0,\"z\":0,\"elements\":\"minecraft:oak_planks\"}],\"structure-size-offset-start\":{\"x\":1,\"y\":0,\"z\":0},"
                + "\"structure-size-offset\":{\"x\":1,\"y\":0,\"z\":0}}]", TOWER, TOP);
        Game.run("/reload");
        String out = Game.run(Game.blueprint("tef_f2"), "useitem", "screen");
        assertTrue(out.contains("ScreenBlueprint \"Machine Blueprint\""), out);
        assertTrue(out.contains("\"<\" inactive") && out.contains("\">\" inactive") && out.contains("\"Y\"") && out.contains("\"−\" inactive")
                && out.contains("\"+\"\n"), out);
        out = Game.run("click 444 326", "screen");
        assertTrue(out.contains("\"3D\"") && out.contains("\"<\" inactive") && out.contains("\">\"\n"), out);
        out = Game.run("click 422 326", "click 553 196", "screen");
        assertTrue(out.contains("\"<\"\n") && out.contains("\"−\"\n"), out);
    }

    /**
     * "P" on the blueprint preview starts a projection; placed at a controller it shows the lowest unfinished layer, moves up as
     * layers are built and ends when done; the machine projector on a controller projects its machine, which ends out of range.
     */
    @Test
    void worldProjectionFollowsTheBuildLayerByLayer() {
        MarkedMachineRig.machine("tef_f4", "", TOWER, TOP);
        Game.run("/reload", "setblock 3540 64 10 modularmachinery:blockcontroller", "setblock 3539 64 10 minecraft:chiseled_quartz_block");
        Game.moveTo(3540.5, 63, 13.5);
        String out = Game.run(Game.blueprint("tef_f4"), "useitem", "click 538 326", "screen",
                "use 3540 64 10");
        assertTrue(out.contains("[client] Look at a spot and right-click to place the projection") && out.contains("no screen open"), out);
        assertTrue(out.contains("the client's use key event was cancelled"), out);
        assertEquals(new BlockPos(3540, 64, 10), StructurePreviewHelper.getRenderPos());
        assertEquals(1, StructurePreviewHelper.getRenderLayer());
        Game.run("setblock 3540 65 10 minecraft:cracked_stone_bricks", "tick 1");
        assertEquals(2, StructurePreviewHelper.getRenderLayer());
        Game.run("setblock 3540 66 10 minecraft:polished_diorite", "tick 1");
        assertFalse(StructurePreviewHelper.isPreviewing(), "a finished structure ends the projection");

        Game.run("setblock 3540 66 10 minecraft:air", "/modularmachinery bind tef_f4", "give modularmachinery:machine_projector", "use 3540 64 10", "tick 1");
        assertEquals(new BlockPos(3540, 64, 10), StructurePreviewHelper.getRenderPos(), "the machine projector projects the controller's machine");
        assertEquals(2, StructurePreviewHelper.getRenderLayer());
        Game.moveTo(3580.5, 63, 13.5);
        Game.run("tick 1");
        assertNull(StructurePreviewHelper.getRenderPos(), "out of range ends the projection");
    }

    /** The construct tool marks two corners (a controller click included) and the client gets the box (register saving it is in CommandsTest). */
    @Test
    void constructToolMarksTheSelectionAndSyncsIt() {
        Game.moveTo(3560.5, 63, 13.5);
        String out = Game.run("setblock 3560 64 10 modularmachinery:blockcontroller", "setblock 3560 65 10 minecraft:cracked_stone_bricks",
                "setblock 3561 65 10 minecraft:white_wool", "give modularmachinery:itemconstructtool", "use 3560 64 10", "screen", "use 3561 65 10 sneak");
        assertTrue(out.contains("[server] First corner set at 3560, 64, 10") && out.contains("no screen open"), out);
        assertTrue(out.contains("[server] Second corner set at 3561, 65, 10"), out);
        assertEquals(new BlockPos(3561, 65, 10), PlayerStructureSelectionHelper.clientSelection.getSecondCorner());
    }

    /** Selection rules: a box larger than 65536 blocks is not saved. */
    @Test
    void oversizedSelectionIsRefused() {
        Game.moveTo(3560.5, 90, 20.5);
        String out = Game.run("setblock 3530 60 0 minecraft:white_wool", "setblock 3590 120 40 minecraft:white_wool",
                "setblock 3561 90 25 modularmachinery:blockcontroller", "give modularmachinery:itemconstructtool",
                "use 3530 60 0", "use 3590 120 40 sneak", "look 3561 90 25", "/modularmachinery register tef_f3big");
        assertTrue(out.contains("[server] The selection holds 152561 blocks; at most 65536 are allowed"), out);
        assertFalse(Files.exists(Game.CONFIG.resolve("machinery").resolve("tef_f3big.json")));
    }

    /**
     * The assembler item on a controller with a blueprint builds its machine in survival, block by block, paying with the
     * player's items; without every material it refuses, and a second request within a second is turned away.
     */
    @Test
    void autoAssemblyBuildsTheBlueprintMachineFromTheInventory() {
        MarkedMachineRig.machine("tef_f5", "", TOWER, TOP);
        Game.run("/reload", "setblock 3580 64 10 modularmachinery:blockcontroller", "setblock 3579 64 10 minecraft:chiseled_quartz_block");
        Game.moveTo(3580.5, 63, 13.5);
        String out = Game.run(Game.blueprint("tef_f5"), "use 3580 64 10",
                "give minecraft:stick", "use 3580 64 10", "use 3580 64 10");
        assertTrue(out.contains("[server] Not enough materials to build the whole machine"), out);
        assertTrue(out.contains("[server] Please wait a moment before assembling again"), out);
        Game.run("tick 25", "give minecraft:polished_diorite 3", "use 3580 64 10", "click 408 360", "click 408 302", "close",
                "give minecraft:cracked_stone_bricks", "use 3580 64 10", "click 408 360", "click 426 302", "close", "give minecraft:stick");
        out = Game.run("use 3580 64 10", "tick 12", "inspect 3580 65 10", "inspect 3580 66 10", "inv");
        assertTrue(out.contains("[server] Assembly finished"), out);
        assertTrue(out.contains("3580, 65, 10: Block{minecraft:cracked_stone_bricks}") && out.contains("3580, 66, 10: Block{minecraft:polished_diorite}"), out);
        assertTrue(out.contains("slot 9: 2 polished_diorite") && !out.contains("cracked_stone_bricks\n"), out);
    }

    /** A waterlogged stair on a pattern position is an occupied block, skipped and left standing. */
    @Test
    void autoAssemblyKeepsAWaterloggedBlock() {
        MarkedMachineRig.machine("tef_f5w", ",\"requires-blueprint\":true", TOWER);
        Game.run("/reload", "setblock 3600 64 10 modularmachinery:blockcontroller", "setblock 3599 64 10 minecraft:chiseled_quartz_block",
                "setblock 3600 65 10 minecraft:stone_brick_stairs[waterlogged=true]");
        Game.moveTo(3600.5, 63, 13.5);
        Game.run(Game.blueprint("tef_f5w"), "use 3600 64 10", "give minecraft:cracked_stone_bricks", "use 3600 64 10", "click 408 360",
                "click 408 302", "close", "give minecraft:stick");
        String out = Game.run("use 3600 64 10", "tick 25", "inspect 3600 65 10");
        assertTrue(out.contains("(occupied by ") && out.contains("3600, 65, 10: Block{minecraft:stone_brick_stairs}"), out);
    }
}
