package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.DefinitionsTest.controllerWithBlueprint;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /reload reloads the definitions on the server and pushes them to the client (its screens and JEI). */
class DefinitionSyncTest {

    @AfterEach
    void home() {
        Game.home();
    }

    static void syncMachine(String name) {
        Game.machine("tab_sync", "{\"localizedname\":\"" + name + "\",\"requires-blueprint\":true,"
                + "\"parts\":[{\"x\":0,\"y\":-1,\"z\":0,\"elements\":\"minecraft:oak_planks\"},{\"x\":0,\"y\":1,\"z\":0,\"elements\":\"minecraft:birch_planks\"}]}");
    }

    /** The client's controller screen names the machine from the client's copy of the definitions. */
    static String screen(int x) {
        return Game.run("give minecraft:air", "use " + x + " 61 5", "screen", "close");
    }

    /** After /reload the client shows the changed machine and the new recipe (screen and JEI). */
    @Test
    void reloadPushesChangedDefinitionsToTheClient() {
        syncMachine("Tab Sync One");
        Game.run("/reload");
        String out = controllerWithBlueprint(1400, "tab_sync", "setblock 1400 60 5 minecraft:oak_planks",
                "setblock 1400 62 5 minecraft:birch_planks", "tick 40") + screen(1400);
        assertTrue(out.contains("draws 401,179: Tab Sync One"), out);

        syncMachine("Tab Sync Two");
        Game.recipe("tab_sync_dye", """
                {"machine":"tab_sync","registryName":"tab_sync_dye","recipeTime":10,"requirements":[
                 {"type":"modularmachinery:item","io-type":"output","item":"minecraft:pink_dye","amount":3}]}""");
        out = Game.run("/reload", "tick 2", "jei") + screen(1400);
        assertTrue(out.contains("draws 401,179: Tab Sync Two"), out);
        assertTrue(out.contains("  OUTPUT[3 pink_dye]\n"), out);
    }

    /** Definitions larger than one network chunk (256 KiB) still reach the client whole. */
    @Test
    void definitionsLargerThanOneChunkReachTheClient() {
        syncMachine("Tab Sync Small");
        Game.run("/reload");
        controllerWithBlueprint(1410, "tab_sync", "setblock 1410 60 5 minecraft:oak_planks", "setblock 1410 62 5 minecraft:birch_planks", "tick 40");
        StringBuilder parts = new StringBuilder("{\"requires-blueprint\":true,\"parts\":[");
        for (int i = 0; i < 6000; i++) parts.append(i == 0 ? "" : ",").append("{\"x\":").append(i % 100).append(",\"y\":").append(i / 100)
                .append(",\"z\":7,\"elements\":\"minecraft:stone\",\"preview-nbt\":{\"Items\":[]}}");
        Game.machine("tab_sync_big", parts.append("]}").toString());
        syncMachine("Tab Sync Large");
        String out = Game.runLogged("/reload", "tick 2") + screen(1410);
        Game.remove("machinery", "tab_sync_big");
        Game.run("/reload");
        assertTrue(out.contains("draws 401,179: Tab Sync Large"), out);
        assertTrue(out.contains("tab_sync_big — 6000 part(s)"), out);
    }
}
