/*
 * Checks that machine-level edits made in the editor reach the machine's definition file, the
 * reloaded registry and the listings. Each test writes two machines with the same title, reloads
 * so the editor's snapshot lists them, opens the editor, and ends with Game.home().
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Machine-level edits in the editor (display name, controller colour and factory, deleting a machine). */
class EditorMachineTest {

    @BeforeEach
    void open() {
        // Both rows show the same title, so rows are picked by registry name, which machine()
        // matches as the start of drawn text.
        Editor.writeMachine("tgh_m1", "TGH Machine", "");
        Editor.writeMachine("tgh_m2", "TGH Machine", "");
        Game.run("/reload");
        Editor.open();
    }

    @AfterEach
    void home() {
        Game.home();
    }

    @Test
    void renamingSavesTheFormattedName() {
        Editor.machine("tgh_m1");
        // The ampersand codes typed here are stored and shown as section-sign codes, as both
        // assertions below check.
        Editor.set("显示名称", "&6&lGold Press");
        String out = Editor.save("保存名称") + Editor.screen();
        assertTrue(out.contains(": §6§lGold Press") && out.contains(": 已保存并重新加载"), out);
        assertTrue(Game.file("machinery", "tgh_m1").contains("\"localizedname\": \"§6§lGold Press\""));
    }

    @Test
    void controllerColourAndFactorySwitchAreSaved() {
        Editor.machine("tgh_m1");
        Editor.press("控制器外观");
        // Two hex digits are refused with the six-digit hint; the retry below uses the full
        // 55AAFF.
        Editor.set("RGB 颜色", "12");
        String out = Editor.press("保存") + Editor.screen();
        assertTrue(out.contains("请输入六位十六进制 RGB 颜色"), out);
        Editor.set("RGB 颜色", "55AAFF");
        Editor.press("独立工厂控制器：关闭");
        Editor.save("保存");
        String json = Game.file("machinery", "tgh_m1");
        assertTrue(json.contains("\"color\": \"55AAFF\"") && json.contains("\"has-factory\": true"), json);
    }

    @Test
    void deletingAMachineRemovesItsFileAndDefinition() {
        Editor.machine("tgh_m2");
        int[] row = Editor.drawn("tgh_m2");
        // Column 395 on the row's drawn y is where the delete click lands; the two ticks let the
        // request and the refreshed snapshot travel.
        Game.run("click 395 " + row[1], "tick", "tick");
        assertFalse(Editor.exists("machinery", "tgh_m2"));
        assertFalse(Game.run("/modularmachinery list").contains("tgh_m2"));
        assertEquals(null, Editor.drawn("tgh_m2"));
        // A machine whose file is already gone cannot be deleted (nor renamed) again.
        Editor.machine("tgh_m1");
        // The file is removed after the row is selected, so the screen still shows a machine whose
        // file the server no longer has.
        Game.remove("machinery", "tgh_m1");
        row = Editor.drawn("tgh_m1");
        String out = Game.run("click 395 " + row[1], "tick", "tick");
        assertTrue(out.contains("[client] 编辑数据无效、来源只读或文件不存在，未保存修改"), out);
    }
}
