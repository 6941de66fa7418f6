/*
 * Covers recipe-level edits on machine tgh_rm, which starts with two 20-tick recipes and is
 * selected in an open editor before each test. Most tests work through the screen and read back
 * the whitespace-stripped recipe file; the last sends actions directly with Editor.send and checks
 * the created file and the refused duplicate.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork.PktMachineEditorAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Recipe-level edits in the editor (create, delete, duration, display name and options). */
class EditorRecipeTest {

    @BeforeEach
    void open() {
        Editor.writeMachine("tgh_rm", "TGH Recipes", "");
        Editor.writeRecipe("tgh_rm", "tgh_r1", 20);
        Editor.writeRecipe("tgh_rm", "tgh_r2", 20);
        Game.run("/reload");
        Editor.open();
        Editor.machine("tgh_rm");
    }

    @AfterEach
    void home() {
        Game.home();
    }

    /**
     * Recipe files whose names start with tgh_rm_editor_, as the file saved for a new recipe here
     * is named; try-with-resources closes the directory stream that Files.list opens.
     */
    private static List<Path> drafts() throws Exception {
        try (Stream<Path> files = Files.list(Game.CONFIG.resolve("recipes"))) {
            return files.filter(f -> f.getFileName().toString().startsWith("tgh_rm_editor_")).toList();
        }
    }

    @Test
    void aNewRecipeIsWrittenWithItsFirstRequirement() throws Exception {
        // Files left by earlier runs are deleted, so the counts below start at zero.
        for (Path old : drafts()) Files.delete(old);
        // A new recipe is only a draft: no file exists until its first requirement is saved, as
        // the next assertion checks.
        assertTrue(Game.run(Editor.ADD_RECIPE).contains("[client] 已新建配方草稿，添加并保存首个需求后写入文件"));
        assertTrue(drafts().isEmpty());
        Game.run(Editor.ADD_INPUT);
        Editor.press("物品");
        Editor.pick("minecraft:coal", "[1 coal]");
        Editor.set("数量", "8");
        Editor.save("保存");
        assertEquals(1, drafts().size());
        String json = Files.readString(drafts().get(0)).replaceAll("\\s+", "");
        // The duration is never set in this test, so 20 is the value the new file carries.
        assertTrue(json.contains("\"machine\":\"tgh_rm\"") && json.contains("\"recipeTime\":20")
                && json.contains("\"item\":\"minecraft:coal\"") && json.contains("\"amount\":8"), json);
        // Three recipes: the two written in setup and the new one.
        assertTrue(Game.run("/modularmachinery recipes tgh_rm").contains("tgh_rm — 3 recipe(s):"));
    }

    @Test
    void deletingARecipeRemovesItsFile() {
        int[] row = Editor.drawn("tgh_r2");
        // Column 525 on the row's drawn y is the delete spot; two ticks carry the request and the
        // reload.
        Game.run("click 525 " + row[1], "tick", "tick");
        assertFalse(Editor.exists("recipes", "tgh_r2"));
        assertFalse(Game.run("/modularmachinery recipes tgh_rm").contains("tgh_r2"));
    }

    @Test
    void displayNameAndOptionsAreSavedTogether() {
        Editor.recipe("tgh_r1", true);
        Editor.set("时间", "0");
        assertTrue(Editor.press("保存").contains("[client] 请输入有效数字"));
        Editor.set("时间", "30");
        Editor.set("配方显示名称", "&bShiny");
        // Toggles are labelled with their current state, so each press flips it: cancel-on-failure
        // goes from off to true, batching and JEI from on to false, as the final assertion checks.
        Editor.press("高级设置");
        Editor.set("配方优先级", "5");
        Editor.press("每 tick 处理失败时取消：关闭（暂停等待）");
        Editor.press("允许批量加工：开启");
        Editor.press("在 JEI 中显示配方：开启");
        Editor.press("工厂线程");
        Editor.set("工厂线程名称", "tgh_core");
        Editor.set("配方线程上限", "2");
        // A tooltip line is added, given its text and applied; the single save at the end writes
        // every field at once.
        Editor.press("附加说明");
        Editor.press("+ 行");
        Editor.set("选中说明行的文字", "&aHot");
        Editor.press("应用");
        String out = Editor.save("保存");
        String json = Editor.json("recipes", "tgh_r1");
        assertTrue(json.contains("\"recipeTime\":30") && json.contains("\"displayName\":\"§bShiny\"") && json.contains("\"priority\":5")
                && json.contains("\"cancelIfPerTickFails\":true") && json.contains("\"parallelized\":false")
                && json.contains("\"loadJEI\":false") && json.contains("\"threadName\":\"tgh_core\"")
                && json.contains("\"maxThreads\":2") && json.contains("\"tooltips\":[\"§aHot\"]"), out + json);
    }

    @Test
    void createAndTimeActionsWriteTheFileTheyName() throws Exception {
        // The name "tgh new!" becomes registry and file name tgh_new_, with the space and the "!"
        // each turned into "_"; deleting the file first lets the create succeed on every run.
        Files.deleteIfExists(Game.CONFIG.resolve("recipes").resolve("tgh_new_.json"));
        PktMachineEditorAction create = new PktMachineEditorAction(PktMachineEditorAction.CREATE_RECIPE, "tgh_rm", "", -1, "tgh new!", false);
        String out = Editor.send(create);
        String json = Editor.json("recipes", "tgh_new_");
        assertTrue(json.contains("\"machine\":\"tgh_rm\"") && json.contains("\"registryName\":\"tgh_new_\"")
                && json.contains("\"recipeTime\":20") && json.contains("\"requirements\":[]"), out + json);
        // Once that file exists, the same create is refused with the generic not-saved message.
        assertTrue(Editor.send(create).contains("[client] 编辑数据无效、来源只读或文件不存在，未保存修改"));
        // A time action names the recipe rather than the machine and carries the new duration as
        // text.
        Editor.send(new PktMachineEditorAction(PktMachineEditorAction.SET_RECIPE_TIME, "", "tgh_r1", -1, "45", false));
        assertTrue(Game.file("recipes", "tgh_r1").contains("\"recipeTime\": 45"));
    }
}
