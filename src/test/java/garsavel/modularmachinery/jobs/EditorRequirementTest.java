/*
 * Adds, edits, replaces and deletes requirements of recipe tgh_q1 (8 coal in, 1 diamond out) on
 * machine tgh_qm, and checks that the only requirement of tgh_q2 cannot be removed. Each test
 * starts with the editor open on that machine. Changes go through the type picker and the resource
 * picker, and are read back from the whitespace-stripped recipe file or from the recipes command.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork.PktMachineEditorAction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Plain item, tag, fluid and energy requirements added, edited, replaced and deleted in the editor. */
class EditorRequirementTest {

    @BeforeEach
    void open() {
        Editor.writeMachine("tgh_qm", "TGH Requirements", "");
        Editor.writeRecipe("tgh_qm", "tgh_q1", 20);
        // Unlike tgh_q1, this recipe has a single requirement, which the last test tries to
        // delete.
        Game.recipe("tgh_q2", """
                {"machine": "tgh_qm", "registryName": "tgh_q2", "recipeTime": 20, "requirements": [
                  {"type": "modularmachinery:item", "io-type": "input", "item": "minecraft:coal", "amount": 8}]}""");
        Game.run("/reload");
        Editor.open();
        Editor.machine("tgh_qm");
    }

    @AfterEach
    void home() {
        Game.home();
    }

    @Test
    void eachPlainKindIsAddedFromTheTypePicker() {
        Editor.recipe("tgh_q1", false);
        Game.run(Editor.ADD_INPUT);
        Editor.press("流体");
        // "e" is the inventory key: typed into the search box it stays there and the editor stays open
        Editor.set("搜索物品", "water");
        assertTrue(Editor.screen().contains("\"搜索物品\" value \"water\""), Editor.screen());
        Editor.pick("water", "minecraft:water");
        Editor.set("数量", "500");
        Editor.save("保存");
        Game.run(Editor.ADD_INPUT);
        // The tag picker lists tags, so the row to pick is drawn as "#minecraft:planks".
        Editor.press("物品标签（输入）");
        Editor.pick("planks", "#minecraft:planks");
        Editor.set("数量", "4");
        Editor.save("保存");
        Game.run(Editor.ADD_INPUT);
        // Energy has no resource picker; the amount entered is saved as energyPerTick.
        Editor.press("能量");
        Editor.set("数量", "100");
        Editor.save("保存");
        Game.run(Editor.ADD_OUTPUT);
        Editor.press("物品");
        // No amount is set, so the output keeps amount 1, as the assertion checks.
        Editor.pick("minecraft:emerald", "[1 emerald]");
        Editor.save("保存");
        String json = Editor.json("recipes", "tgh_q1");
        // Stripping whitespace keeps key order, so these substrings also pin the order type,
        // io-type, fluid, amount.
        assertTrue(json.contains("\"type\":\"modularmachinery:fluid\",\"io-type\":\"input\",\"fluid\":\"minecraft:water\",\"amount\":500")
                && json.contains("minecraft:planks\",\"amount\":4") && json.contains("\"energyPerTick\":100")
                && json.contains("\"io-type\":\"output\",\"item\":\"minecraft:emerald\",\"amount\":1"), json);
        String out = Game.run("/modularmachinery recipes tgh_qm");
        assertTrue(out.contains("500") && out.contains("minecraft:emerald (OUTPUT)"), out);
    }

    @Test
    void aRequirementIsEditedReplacedAndDeleted() {
        Editor.recipe("tgh_q1", false);
        // An offset of 40 lands inside the coal row and opens that requirement's editor.
        Editor.clickText("[1 coal]", 40, 0);
        Editor.set("数量", "65");
        // 65 is above the 1–64 range allowed for plain items; the 16 entered next passes.
        assertTrue(Editor.press("保存").contains("[client] 普通物品需求数量为 1～64，可通过批量倍率放大"));
        Editor.set("数量", "16");
        Editor.set("概率", "1.5");
        // 1.5 lies outside 0–1, so this save is refused as well.
        assertTrue(Editor.press("保存").contains("[client] 请输入有效数量和 0～1 的概率"));
        Editor.set("概率", "0.5");
        // Picking again swaps coal for charcoal while keeping amount 16 and chance 0.5.
        Editor.press("重新选择");
        Editor.pick("minecraft:charcoal", "[1 charcoal]");
        Editor.save("保存");
        String json = Editor.json("recipes", "tgh_q1");
        assertTrue(json.contains("\"item\":\"minecraft:charcoal\",\"amount\":16,\"chance\":0.5") && !json.contains("minecraft:coal"), json);
        // An offset of 133 hits the row's delete spot; the two ticks let the deletion be saved.
        Editor.clickText("[1 diamond]", 133, 0);
        Game.run("tick", "tick");
        assertFalse(Editor.json("recipes", "tgh_q1").contains("minecraft:diamond"), Editor.json("recipes", "tgh_q1"));
    }

    /** An item dragged out of JEI onto an input row becomes that requirement's item once saved; a generated recipe refuses it. */
    @Test
    void anItemDraggedOntoAnInputRowReplacesItsItem() {
        Editor.recipe("tgh_q1", false);
        // These coordinates are also used for the drag onto the generated recipe further down.
        int[] row = Editor.drawn("[1 coal]");
        // The item is dropped 10 right of and 3 below the start of the row's text; two ticks let
        // the save finish.
        String out = Game.run("drag minecraft:gold_ingot " + (row[0] + 10) + " " + (row[1] + 3), "tick", "tick");
        String json = Editor.json("recipes", "tgh_q1");
        assertTrue(json.contains("\"io-type\":\"input\",\"item\":\"minecraft:gold_ingot\",\"amount\":8") && !json.contains("minecraft:coal"), out + json);
        Editor.machine("alloy_furnace");
        Editor.recipe("smelting_0", false);
        out = Game.run("drag minecraft:gold_ingot " + (row[0] + 10) + " " + (row[1] + 3), "tick", "tick");
        assertTrue(out.contains("[client] 由适配器自动生成，请修改适配器模板或源配方"), out);
    }

    @Test
    void theLastRequirementOfARecipeStays() {
        Editor.recipe("tgh_q2", false);
        String before = Game.file("recipes", "tgh_q2");
        // The screen refuses to remove the only requirement, and the direct action for index 0
        // below gets the same answer.
        assertTrue(Editor.clickText("[1 coal]", 133, 0).contains("[client] 配方至少需要一个需求，请先添加替代需求，或删除整个配方"));
        String out = Editor.send(new PktMachineEditorAction(PktMachineEditorAction.DELETE_REQUIREMENT, "", "tgh_q2", 0, "", false));
        assertTrue(out.contains("[client] 配方至少需要一个需求，请先添加替代需求，或删除整个配方"), out);
        assertEquals(before, Game.file("recipes", "tgh_q2"));
    }
}
