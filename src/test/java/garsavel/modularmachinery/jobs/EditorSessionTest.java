/*
 * Tests the edit session end to end: the snapshot sent to the client, the save path that writes,
 * reloads and shows the result again, and the requests the server refuses. Definitions are written
 * once for the class and each test opens the editor itself. After each test, operator status is
 * given back before Game.home(), because one test revokes it.
 */
package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.Editor.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork.PktMachineEditorAction;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;

import java.nio.file.Files;
import java.util.stream.Stream;

import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The editor session, the snapshot transfer and the save pipeline, and the requests it refuses. */
class EditorSessionTest {

    /**
     * Runs once for the class; tests that need other recipes write and reload their own.
     */
    @BeforeAll
    static void definitions() {
        Editor.writeMachine("tgh_ses", "TGH Session", "");
        Editor.writeRecipe("tgh_ses", "tgh_s1", 20);
        Game.run("/reload");
    }

    @AfterEach
    void home() {
        // Given back even when a test fails after revoking it.
        Editor.operator(true);
        Game.home();
    }

    /**
     * A time action names only the recipe, with index -1 and the ticks as text.
     */
    private static PktMachineEditorAction recipeTime(String recipe, int ticks) {
        return new PktMachineEditorAction(PktMachineEditorAction.SET_RECIPE_TIME, "", recipe, -1, Integer.toString(ticks), false);
    }

    @Test
    void anEditIsWrittenAtomicallyReloadedAndShownAgain() throws Exception {
        Editor.open();
        Editor.machine("tgh_ses");
        Editor.recipe("tgh_s1", true);
        Editor.set("时间", "40");
        String out = Editor.save("保存") + Editor.screen();
        assertTrue(out.contains(": 已保存并重新加载") && out.contains(": → 40t"), out);
        assertTrue(Game.file("recipes", "tgh_s1").contains("\"recipeTime\": 40"));
        // No .mmce.tmp file may be left in the recipes folder after the save; try-with-resources
        // closes the listing stream.
        try (Stream<java.nio.file.Path> files = Files.list(Game.CONFIG.resolve("recipes"))) {
            assertTrue(files.noneMatch(f -> f.toString().endsWith(".mmce.tmp")));
        }
        assertTrue(Game.run("/modularmachinery recipes tgh_ses").contains("tgh_s1 on tgh_ses (40t)"));
    }

    @Test
    void aSnapshotOfSeveralChunksReachesTheScreenWhole() {
        StringBuilder requirements = new StringBuilder();
        // 300 one-coal inputs make the snapshot longer than two chunks, as asserted below, so it
        // must arrive in at least three pieces and be put back together whole.
        for (int i = 0; i < 300; i++) {
            requirements.append(i == 0 ? "" : ",").append("{\"type\": \"modularmachinery:item\", \"io-type\": \"input\", \"item\": \"minecraft:coal\", \"amount\": 1}");
        }
        Editor.writeMachine("tgh_big", "TGH Session", "");
        Game.recipe("tgh_big1", "{\"machine\": \"tgh_big\", \"registryName\": \"tgh_big1\", \"recipeTime\": 7, \"requirements\": ["
                + requirements + ",{\"type\": \"modularmachinery:item\", \"io-type\": \"output\", \"item\": \"minecraft:diamond\", \"amount\": 1}]}");
        Game.run("/reload");
        assertTrue(PktMachineEditorRequest.snapshot().length() > 2 * ModularmachineryNetwork.PktMachineEditorSnapshot.CHUNK_BYTES);
        Editor.open();
        Editor.machine("tgh_big");
        Editor.recipe("tgh_big1", false);
        String out = Editor.screen();
        // Cleanup comes before the assertion, so the big recipe leaves the disk and the registry
        // even when the assertion fails.
        Game.remove("recipes", "tgh_big1");
        Game.run("close", "/reload");
        assertTrue(out.contains(": → 7t") && out.contains("[1 diamond]"), out);
    }

    @Test
    void refusedRequestsLeaveTheFileAsItWas() {
        Editor.open();
        Editor.machine("tgh_ses");
        Editor.recipe("tgh_s1", false);
        String before = Game.file("recipes", "tgh_s1");
        // Swapping the revision for that of "{}" makes the request look built against another
        // snapshot, so it is refused as out of date.
        expect(Editor.send(recipeTime("tgh_s1", 60), r -> EditorSaveState.revision("{}"), 0, null), "[client] 编辑器内容已过期，请重新打开编辑器后再修改");
        Editor.operator(false);
        // Without operator status the same valid request is refused.
        expect(Editor.send(recipeTime("tgh_s1", 60)), "[client] 需要管理员权限才能编辑机器和配方");
        Editor.operator(true);
        // A duration of zero ticks is invalid.
        expect(Editor.send(recipeTime("tgh_s1", 0)), "[client] 编辑数据无效、来源只读或文件不存在，未保存修改");
        // A generated (adapter) recipe is read-only: the screen will not edit it and the server refuses it.
        Editor.machine("alloy_furnace");
        // A double-click on a generated recipe is refused by the screen itself.
        String out = Editor.recipe("smelting_0", true);
        assertTrue(out.contains("[client] 由适配器自动生成，请修改适配器模板或源配方"), out);
        // The server also refuses an edit addressed to that generated recipe by its full id.
        expect(Editor.send(recipeTime("smelting_0_minecraft:iron_ore_minecraft:iron_ingot", 60)), "[client] 编辑数据无效、来源只读或文件不存在，未保存修改");
        // An edit packet sent outside the request envelope is not applied.
        EffectiveSide.runAs(LogicalSide.CLIENT, () -> PktMachineEditorAction.setRecipeTime("tgh_s1", 60));
        assertTrue(Game.run("tick").contains("[server] 请使用新版编辑器重新提交修改"));
        // A request naming another window is refused (its answer goes to that window, not this one).
        assertFalse(Editor.send(recipeTime("tgh_s1", 60), r -> r, 1, null).contains("已保存"));
        // None of the refused requests above changed the file.
        assertEquals(before, Game.file("recipes", "tgh_s1"));
    }

    @Test
    void aFileChangedOnDiskSinceTheReloadIsNotOverwritten() {
        Editor.writeRecipe("tgh_ses", "tgh_s2", 20);
        Game.run("/reload");
        Editor.open();
        Editor.machine("tgh_ses");
        Editor.recipe("tgh_s2", true);
        Editor.set("时间", "30");
        // The file is rewritten on disk with 25 ticks after the editor opened; the server notices
        // the change and keeps 25 instead of writing 30.
        Editor.writeRecipe("tgh_ses", "tgh_s2", 25);
        String out = Editor.save("保存");
        assertTrue(out.contains("[client] 配方源文件已发生变化，请重新加载并打开编辑器"), out);
        assertTrue(Editor.json("recipes", "tgh_s2").contains("\"recipeTime\":25"));
    }

    @Test
    void aRepeatedRequestIsAppliedOnce() {
        Editor.writeRecipe("tgh_ses", "tgh_s3", 20);
        Game.run("/reload");
        Editor.open();
        PktMachineEditorAction add = new PktMachineEditorAction(PktMachineEditorAction.ADD_ITEM_REQUIREMENT, "", "tgh_s3", -1,
                "minecraft:apple", false);
        expect(Editor.send(add), "已保存");
        // Kept so that its request id can be reused below.
        PktMachineEditorRequest first = Editor.lastRequest;
        // The same request again, against the document as it is now.
        Editor.send(add, r -> r, 0, first.requestId());
        String json = Game.file("recipes", "tgh_s3");
        // split with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces: one
        // apple gives 2 pieces, counted as 1.
        assertEquals(1, json.split("minecraft:apple", -1).length - 1, json);
    }
}
