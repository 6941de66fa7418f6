/*
 * Each test writes machine tgh_sm and recipe tgh_p1, reloads, and opens that recipe in the editor.
 * It then adds one kind of requirement through the editor's buttons and fields, saves, and checks
 * the recipe JSON the editor wrote. Where the editor should refuse a value (zero durability cost,
 * a count over 64, a minimum above the maximum), the test enters the bad value first, checks the
 * refusal, then corrects it. Afterwards the game returns home.
 */
package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.Editor.expect;
import static org.junit.jupiter.api.Assertions.assertFalse;

import garsavel.modularmachinery.Game;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The special requirement kinds built in the editor (durability, fuel, per-tick fluid, groups, catalyst, smart interface). */
class EditorSpecialRequirementTest {

    @BeforeEach
    void open() {
        // The extra machine JSON declares the smart-interface type tgh_speed, which
        // smartInterfaceInputUsesADeclaredType later picks from the editor's list.
        Editor.writeMachine("tgh_sm", "TGH Special", ",\"smart-interface-types\":[{\"type\":\"tgh_speed\"}]");
        Editor.writeRecipe("tgh_sm", "tgh_p1", 20);
        // The reload loads the machine and recipe files just written, so the editor can list
        // tgh_sm and tgh_p1.
        Game.run("/reload");
        Editor.open();
        Editor.machine("tgh_sm");
        Editor.recipe("tgh_p1", false);
    }

    @AfterEach
    void home() {
        Game.home();
    }

    @Test
    void durabilityFuelAndPerTickFluidInputs() {
        Game.run(Editor.ADD_INPUT);
        Editor.press("工具耐久（输入）");
        Editor.pick("iron_pickaxe", "[1 iron_pickaxe]");
        Editor.set("数量", "2");
        Editor.set("每次扣耐久", "0");
        // With a cost of 0 per use, the save is refused and nothing is written, so the next
        // assertion finds no pickaxe in the recipe JSON.
        expect(Editor.press("保存") + Game.run("tick"), "[client] ");
        assertFalse(Editor.json("recipes", "tgh_p1").contains("iron_pickaxe"));
        // A cost of 5 is accepted and appears as consumeDurability 5 in the JSON.
        Editor.set("每次扣耐久", "5");
        Editor.save("保存");
        Game.run(Editor.ADD_INPUT);
        Editor.press("熔炉燃料（输入）");
        Editor.set("数量", "3200");
        Editor.save("保存");
        Game.run(Editor.ADD_INPUT);
        Editor.press("流体/刻");
        Editor.pick("water", "minecraft:water");
        Editor.set("数量", "50");
        Editor.save("保存");
        String json = Editor.json("recipes", "tgh_p1");
        expect(json, "\"item\":\"minecraft:iron_pickaxe\"");
        expect(json, "\"consumeDurability\":5");
        // The fuel input is written as the item any:fuel, and its amount of 3200 becomes time
        // 3200.
        expect(json, "\"item\":\"any:fuel\"");
        expect(json, "\"time\":3200");
        expect(json, "\"type\":\"modularmachinery:fluid_pertick\"");
        expect(json, "minecraft:water");
    }

    @Test
    void ingredientGroupInputAndWeightedRandomOutput() {
        Game.run(Editor.ADD_INPUT);
        Editor.press("候选物品组（输入）");
        Editor.press("+ 物品");
        Editor.pick("minecraft:coal", "[1 coal]");
        // A count of 65 is outside 1 to 64, so the next attempt to add a candidate is blocked with
        // that prompt until the count is corrected to 2.
        Editor.set("数量", "65");
        Editor.press("+ 物品");
        expect(Editor.screen(), "请将当前候选项数量填写为 1～64");
        Editor.set("数量", "2");
        Editor.press("+ 物品");
        Editor.pick("minecraft:charcoal", "[1 charcoal]");
        Editor.set("数量", "3");
        Editor.save("保存");
        Game.run(Editor.ADD_OUTPUT);
        Editor.press("随机物品组（输出）");
        Editor.press("+ 物品");
        Editor.pick("minecraft:emerald", "[1 emerald]");
        Editor.set("数量", "1");
        // Minimum 1 and maximum 3 become minAmount and maxAmount; the candidate weight of 2 is
        // entered but not asserted.
        Editor.set("最多数量", "3");
        Editor.set("候选权重", "2");
        Editor.save("保存");
        String json = Editor.json("recipes", "tgh_p1");
        expect(json, "\"item\":\"minecraft:coal\",\"amount\":2");
        expect(json, "\"item\":\"minecraft:charcoal\",\"amount\":3");
        expect(json, "\"minAmount\":1");
        expect(json, "\"maxAmount\":3");
        expect(json, "minecraft:emerald");
    }

    @Test
    void catalystWithAModifierAndATooltip() {
        Game.run(Editor.ADD_INPUT);
        Editor.press("催化剂（可选输入）");
        Editor.press("+ 物品");
        Editor.pick("minecraft:emerald", "[1 emerald]");
        // The button labels show how many modifiers or tooltip lines the catalyst has, which is 0
        // before adding.
        Editor.press("修改器（0）");
        Editor.press("+ 修改器");
        Editor.set("修改数值", "2");
        Editor.press("应用");
        Editor.press("提示文字（0）");
        Editor.press("+ 行");
        Editor.set("选中说明行的文字", "Faster");
        Editor.press("应用");
        Editor.save("保存");
        String json = Editor.json("recipes", "tgh_p1");
        expect(json, "minecraft:emerald");
        expect(json, "\"modifiers\":[{");
        // The modifier value entered as 2 is written as multiplier 2.
        expect(json, "\"multiplier\":2");
        expect(json, "\"tooltips\":[\"Faster\"]");
    }

    @Test
    void smartInterfaceInputUsesADeclaredType() {
        Game.run(Editor.ADD_INPUT);
        Editor.press("智能接口数值（输入）");
        Editor.clickText("tgh_speed", 5, 0);
        Editor.set("最小值（包含）", "5");
        // A minimum of 5 above a maximum of 1 leaves the 66x20 save button inactive until the
        // maximum is raised to 9.
        Editor.set("最大值（包含）", "1");
        expect(Editor.screen(), "66x20 \"保存\" inactive");
        Editor.set("最大值（包含）", "9");
        Editor.save("保存");
        String json = Editor.json("recipes", "tgh_p1");
        expect(json, "\"type\":\"modularmachinery:interface_number_input\"");
        expect(json, "\"interface\":\"tgh_speed\"");
        // The inclusive bounds are stored as decimals, so 5 and 9 become 5.0 and 9.0.
        expect(json, "\"min\":5.0,\"max\":9.0");
    }
}
