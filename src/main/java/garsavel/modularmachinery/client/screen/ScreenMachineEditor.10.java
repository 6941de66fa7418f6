/*
 * Draws hover tooltips for the recipe requirement lists of a machine editor screen. Each method
 * makes the mouse position relative to f_97735_ and f_97736_ and maps it to a row of the input
 * list (top 39) or the output list (top 131). It then adds the scroll offset and looks the row up
 * through sideIndices to get an entry of recipeRequirements. Lines are shown only when the
 * matching editor class recognises that kind of requirement. Every method returns early while any
 * overlay flag it checks is set, so no tooltip draws over an open overlay; the group tooltip also
 * covers rows inside the group editor.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonObject;
import garsavel.modularmachinery.common.editor.CatalystEditor;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.ItemTagSelection;
import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public final class ScreenMachineEditor extends AbstractContainerScreen<MenuMachineEditor> {
    /**
     * Each flag is set while its overlay is open. The fuel, durability and list-group tooltips
     * check only the first seven flags; the selector tooltip adds selectorOpen, batchOpen and
     * triggerOpen, and the smart and fluid tooltips add smartOpen as well.
     */
    private boolean colorOpen;
    private boolean pickerOpen;
    private boolean editorOpen;
    private boolean namePreviewOpen;
    private boolean typePickerOpen;
    private boolean modifiersOpen;
    private boolean catalystTooltipsOpen, selectorOpen, batchOpen, triggerOpen;
    private boolean smartOpen;
    /**
     * inputScroll and outputScroll are row offsets added to the hovered visible row to get a
     * position in sideIndices; groupScroll does the same for rows of the group editor.
     */
    private int inputScroll;
    private int outputScroll;
    private int groupScroll;

    /**
     * Handles fuel requirements. It shows the time value and the chance, which reads 1 when the
     * key is absent, and adds a warning line when FuelEditor.canEdit rejects the requirement.
     */
    private void renderFuelTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (colorOpen || pickerOpen || editorOpen || namePreviewOpen || typePickerOpen || modifiersOpen || catalystTooltipsOpen) {
            return;
        }
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        // Columns 282 to 415 span the full row, including the strip at 406 to 415 that
        // renderSelectorTooltip also uses.
        if (relX < 282 || relX >= 416) {
            return;
        }
        // Any relY from 131 down selects the output list. The input band ends at 105, so relY 105
        // to 130 lies between the two lists and returns at the next check.
        boolean output = relY >= 131;
        int listTop = output ? 131 : 39;
        // Each list band is 66 pixels tall, which is three visible rows of 22.
        if (relY < listTop || relY >= listTop + 66) {
            return;
        }
        List<Integer> indices = sideIndices(output);
        // Example: relY 100 on the input side gives (100 - 39) / 22 = 2, so with inputScroll 3 the
        // hovered entry is position 5 of sideIndices(false).
        int index = (output ? outputScroll : inputScroll) + (relY - listTop) / 22;
        // Blank rows below the last entry produce no tooltip.
        if (index >= indices.size()) {
            return;
        }
        // sideIndices holds positions into recipeRequirements, so the row goes through it rather
        // than indexing the requirements directly.
        JsonObject req = recipeRequirements().get(indices.get(index)).getAsJsonObject();
        if (!FuelEditor.isFuel(req)) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("任意熔炉燃料：" + req.get("time").getAsString() + " 燃烧 tick"));
        lines.add(Component.m_237113_("消耗概率 " + (req.has("chance") ? req.get("chance").getAsString() : "1")
                + "；批量通常放大所需燃烧时间"));
        lines.add(Component.m_237113_("燃料可混用，多余燃烧时间丢弃；容器燃料使用后留下容器"));
        lines.add(Component.m_237113_("概率 0 不扣燃料，但开工仍需足够燃烧时间；图标仅为示例"));
        if (!FuelEditor.canEdit(req)) {
            lines.add(Component.m_237113_("包含高级条件，请修改源文件"));
        }
        graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Only the 10-pixel column from 406 to 415 triggers this tooltip. It shows the selector-tag,
     * or a no-limit label when the key is absent, for any requirement kind.
     */
    private void renderSelectorTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (colorOpen || pickerOpen || editorOpen || namePreviewOpen || typePickerOpen || modifiersOpen || catalystTooltipsOpen || selectorOpen || batchOpen || triggerOpen) return;
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        if (relX < 406 || relX >= 416) return;
        boolean output = relY >= 131;
        int listTop = output ? 131 : 39;
        if (relY < listTop || relY >= listTop + 66) return;
        List<Integer> indices = sideIndices(output);
        int index = (output ? outputScroll : inputScroll) + (relY - listTop) / 22;
        if (index >= indices.size()) return;
        JsonObject req = recipeRequirements().get(indices.get(index)).getAsJsonObject();
        graphics.m_280666_(this.f_96547_, List.of(
                Component.m_237113_("接口分组：" + (req.has("selector-tag") ? req.get("selector-tag").getAsString() : "不限接口")),
                Component.m_237113_("右键需求行修改；标签精确匹配，区分大小写")), mouseX, mouseY);
    }

    /**
     * Covers the input side only, because the band 39 to 104 is fixed, so output rows never reach
     * the lookup. The column stops at 405, which leaves the selector strip to the selector
     * tooltip. The range shows min twice when max is absent.
     */
    private void renderSmartTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (colorOpen || pickerOpen || editorOpen || namePreviewOpen || typePickerOpen || modifiersOpen || catalystTooltipsOpen || selectorOpen || batchOpen || triggerOpen || smartOpen) return;
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        if (relX < 282 || relX >= 406 || relY < 39 || relY >= 105) return;
        List<Integer> indices = sideIndices(false);
        int index = inputScroll + (relY - 39) / 22;
        if (index >= indices.size()) return;
        JsonObject req = recipeRequirements().get(indices.get(index)).getAsJsonObject();
        if (!SmartInterfaceEditor.isSmart(req)) return;
        graphics.m_280666_(this.f_96547_, List.of(
                Component.m_237113_("智能接口类型：" + req.get("interface").getAsString()),
                Component.m_237113_("范围：[" + req.get("min").getAsString() + ", "
                        + (req.has("max") ? req.get("max").getAsString() : req.get("min").getAsString()) + "]（包含两端）"),
                Component.m_237113_("单击修改；不消耗物品，不受批量倍率影响")), mouseX, mouseY);
    }

    /**
     * Handles rate-based fluids on either side. The wording switches between input and output by
     * the same 131 split, and amount is presented as a per-tick rate. The column ends at 405, as
     * in the smart tooltip.
     */
    private void renderFluidTickTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (colorOpen || pickerOpen || editorOpen || namePreviewOpen || typePickerOpen || modifiersOpen || catalystTooltipsOpen || selectorOpen || batchOpen || triggerOpen || smartOpen) return;
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        if (relX < 282 || relX >= 406) return;
        boolean output = relY >= 131;
        int listTop = output ? 131 : 39;
        if (relY < listTop || relY >= listTop + 66) return;
        List<Integer> indices = sideIndices(output);
        int index = (output ? outputScroll : inputScroll) + (relY - listTop) / 22;
        if (index >= indices.size()) return;
        JsonObject req = recipeRequirements().get(indices.get(index)).getAsJsonObject();
        if (!FluidTickEditor.isRate(req)) return;
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("持续流体" + (output ? "输出：" : "输入：") + req.get("fluid").getAsString()));
        lines.add(Component.m_237113_("速率 " + req.get("amount").getAsString() + " mB/t；每个配方进度 tick 处理一次"));
        lines.add(Component.m_237113_("批量倍率通常放大速率；缺料或满仓时暂停，不设置概率"));
        lines.add(Component.m_237113_(FluidTickEditor.canEdit(req) ? "单击修改速率或更换流体" : "包含 NBT 等高级条件，请修改源文件"));
        graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Uses the same hit test as the fuel tooltip. It adds a tag note when ItemTagSelection.isTag
     * accepts the requirement, and a warning when DurabilityEditor.canEdit rejects it.
     */
    private void renderDurabilityTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (colorOpen || pickerOpen || editorOpen || namePreviewOpen || typePickerOpen || modifiersOpen || catalystTooltipsOpen) {
            return;
        }
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        if (relX < 282 || relX >= 416) {
            return;
        }
        boolean output = relY >= 131;
        int listTop = output ? 131 : 39;
        if (relY < listTop || relY >= listTop + 66) {
            return;
        }
        List<Integer> indices = sideIndices(output);
        int index = (output ? outputScroll : inputScroll) + (relY - listTop) / 22;
        if (index >= indices.size()) return;
        JsonObject req = recipeRequirements().get(indices.get(index)).getAsJsonObject();
        if (!DurabilityEditor.isDurability(req)) return;
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("耐久输入：" + req.get("item").getAsString()));
        // In the text, chance falls back to 1 when the key is absent, matching the fuel tooltip.
        lines.add(Component.m_237113_("使用 " + req.get("amount").getAsString() + " 次，每次扣 "
                + req.get("consumeDurability").getAsString() + " 耐久；概率 "
                + (req.has("chance") ? req.get("chance").getAsString() : "1")));
        lines.add(Component.m_237113_("同件工具可反复使用；最后不足一次的剩余耐久也算一次"));
        lines.add(Component.m_237113_("批量放大使用次数；概率 0 保留工具，开工仍需足量可用次数"));
        if (ItemTagSelection.isTag(req)) {
            lines.add(Component.m_237113_("仅接受标签内可扣耐久的成员；图标仅为示例"));
        }
        if (!DurabilityEditor.canEdit(req)) {
            lines.add(Component.m_237113_("含高级条件，请修改源文件"));
        }
        graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Has two sources. A hovered row of the open group editor is handled first and returns on its
     * own; otherwise a hovered grouped requirement in the recipe lists becomes group.
     */
    private void renderGroupTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        JsonObject group = null;
        // Editor rows are 24 pixels tall starting at 64, and groupRows() sets how many are
        // hit-tested. For example, relY 100 with groupScroll 0 gives (100 - 64) / 24 = 1.
        if (editorOpen && editingGroup() && relX >= 68 && relX < 350 && relY >= 64 && relY < 64 + groupRows() * 24) {
            int index = groupScroll + (relY - 64) / 24;
            if (index >= groupItems().size()) return;
            JsonObject item = groupItems().get(index).getAsJsonObject();
            String itemId = item.get("item").getAsString();
            List<Component> lines = new ArrayList<>();
            // For tag entries, the first four characters of the item string are dropped and a #
            // prefix is shown instead.
            lines.add(Component.m_237113_(ItemTagSelection.isTag(item) ? "#" + itemId.substring(4) : itemId));
            // Output groups show a min to max range and a weight; input groups show a fixed
            // amount.
            lines.add(Component.m_237113_(outputGroup()
                    ? "产出 " + item.get("minAmount").getAsString() + "～"
                    + item.get("maxAmount").getAsString() + " 个；权重 "
                    + item.get("chance").getAsString()
                    : "需要 " + item.get("amount").getAsString() + " 个；单击选中后修改数量"));
            if (outputGroup()) {
                lines.add(Component.m_237113_("抽中占比不包含整组产出概率；每次抽出一种产物"));
            }
            if (ItemTagSelection.isTag(item)) {
                lines.add(Component.m_237113_("接受标签内任意物品；图标仅为示例"));
            }
            graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
            return;
        }
        // This list branch runs only when the editor branch did not return. If no row matches,
        // group stays null and isGroup decides whether anything is drawn.
        if (!colorOpen && !pickerOpen && !editorOpen && !namePreviewOpen && !typePickerOpen && !modifiersOpen
                && !catalystTooltipsOpen && relX >= 282 && relX < 416) {
            boolean output = relY >= 131;
            int listTop = output ? 131 : 39;
            if (relY < listTop || relY >= listTop + 66) return;
            List<Integer> indices = sideIndices(output);
            int index = (output ? outputScroll : inputScroll) + (relY - listTop) / 22;
            if (index < indices.size()) group = recipeRequirements().get(indices.get(index)).getAsJsonObject();
        }
        if (!IngredientGroupEditor.isGroup(group)) return;
        List<Component> lines = new ArrayList<>();
        // randomOutput needs io-type to be exactly the string output. Any other or missing value
        // is treated as an input group or a catalyst.
        boolean randomOutput = group.has("io-type") && "output".equals(group.get("io-type").getAsString());
        lines.add(Component.m_237113_(randomOutput ? "随机物品输出组：按权重选择候选项"
                : CatalystEditor.isCatalyst(group) ? "催化剂：可选输入，存在时应用修改器"
                : "候选物品组：每份加工选择能付清的一项"));
        if (CatalystEditor.isCatalyst(group)) {
            lines.add(Component.m_237113_("缺少仍可加工；消耗概率为 0 时保留催化剂，效果仍生效"));
            if (group.has("modifiers") && group.get("modifiers").isJsonArray()) {
                lines.add(Component.m_237113_("修改器：" + group.getAsJsonArray("modifiers").size() + " 项"));
            }
            if (group.has("tooltips") && group.get("tooltips").isJsonArray()) {
                // Only primitive tooltip entries are copied, at most four of them, so arrays or
                // objects inside tooltips are skipped.
                group.getAsJsonArray("tooltips").asList().stream().filter(tip -> tip.isJsonPrimitive()).limit(4)
                        .forEach(line -> lines.add(Component.m_237113_(line.getAsString())));
            }
        } else if (!randomOutput) {
            lines.add(Component.m_237113_("不能将不同候选项的不足数量拼凑；批量可分别选择"));
        }
        // At most six candidate items are listed, and longer groups are cut off with no marker.
        // Each entry must be an object holding the keys its branch reads: minAmount, maxAmount and
        // chance for random output, or amount otherwise.
        group.getAsJsonArray("items").asList().stream().limit(6).forEach(element -> {
            JsonObject item = element.getAsJsonObject();
            lines.add(Component.m_237113_(item.get("item").getAsString()
                    + (randomOutput ? " ×" + item.get("minAmount").getAsString() + "～"
                    + item.get("maxAmount").getAsString() + "  权重 " + item.get("chance").getAsString()
                    : " ×" + item.get("amount").getAsString())));
        });
        if (!IngredientGroupEditor.canEdit(group)) lines.add(Component.m_237113_("包含高级条件，请修改源文件"));
        graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
    }

}
