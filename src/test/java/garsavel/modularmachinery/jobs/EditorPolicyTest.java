/*
 * Saves per-requirement policies on recipe tgh_y1 and reads them back from the whitespace-stripped
 * recipe file. Setup writes machine tgh_pm with one input bus tagged tgh_left and a 20-tick
 * recipe, reloads, opens the editor and selects the recipe without opening its recipe editor.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.network.PktMachineEditorSelector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Per-requirement policies (trigger tick and repeat, batch policy, selector-tag binding) saved from the editor. */
class EditorPolicyTest {

    @BeforeEach
    void open() {
        // The structure declares one selector tag, tgh_left, the only tag the binding test can
        // save.
        Game.machine("tgh_pm", """
                {"registryname": "tgh_pm", "localizedname": "TGH Policies", "parts": [
                  {"x": 0, "y": 1, "z": 0, "elements": "modularmachinery:blockinputbus", "selector-tag": "tgh_left"}]}""");
        Editor.writeRecipe("tgh_pm", "tgh_y1", 20);
        Game.run("/reload");
        Editor.open();
        Editor.machine("tgh_pm");
        Editor.recipe("tgh_y1", false);
    }

    @AfterEach
    void home() {
        Game.home();
    }

    @Test
    void triggerTickAndRepeatAreCheckedAgainstTheDuration() {
        // The row's editor selects the requirement; back out of it and open its trigger settings.
        Editor.clickText("[1 coal]", 40, 0);
        Editor.press("取消");
        Editor.press("触发设置");
        // 25 is not below the 20-tick duration, so the hint appears and the 66x20 save button is
        // listed inactive, which press() would skip.
        Editor.set("触发 tick", "25");
        String out = Editor.screen();
        assertTrue(out.contains(": 触发 tick 须小于配方运行时间") && out.contains("66x20 \"保存\" inactive"), out);
        Editor.set("触发 tick", "10");
        // Pressed from its default state; the assertion below only checks that the
        // triggerRepeatable key is now written.
        Editor.press("重复触发：默认（关闭，省略字段）");
        Editor.save("保存");
        String json = Editor.json("recipes", "tgh_y1");
        assertTrue(json.contains("\"triggerTime\":10") && json.contains("\"triggerRepeatable\":"), json);
    }

    @Test
    void batchPolicyExemptsARequirementFromBatching() {
        // Shift + right click on the requirement row.
        Game.run("key 340 down");
        Editor.clickText("[1 coal]", 40, 1);
        Game.run("key 340 up");
        Editor.press("不随批量放大：整批只算一份");
        Editor.save("保存");
        String json = Editor.json("recipes", "tgh_y1");
        assertTrue(json.contains("\"parallelizeUnaffected\":true"), json);
    }

    @Test
    void selectorTagBindsOnlyTagsTheStructureDeclares() {
        // Right click on the requirement row.
        Editor.clickText("[1 coal]", 40, 1);
        Editor.clickText("tgh_left", 5, 0);
        Editor.save("保存");
        assertTrue(Editor.json("recipes", "tgh_y1").contains("\"selector-tag\":\"tgh_left\""), Editor.json("recipes", "tgh_y1"));
        String before = Editor.json("recipes", "tgh_y1");
        // This packet skips the picker and goes straight to the server, naming requirement 0 and a
        // tag the structure does not declare; the refusal must leave the file equal to the copy
        // taken above.
        String out = Editor.send(new PktMachineEditorSelector("tgh_y1", 0, "tgh_nowhere"));
        assertTrue(out.contains("[client] 接口分组保存失败：该分组未在对应机器结构中声明"), out);
        assertEquals(before, Editor.json("recipes", "tgh_y1"));
    }
}
