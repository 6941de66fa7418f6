/*
 * Draws and handles keys for a container screen that edits machine recipes and their requirements,
 * which are held as JSON objects. Many boolean fields record which modal overlay is open.
 * Rendering and Escape handling both read those flags in a fixed priority, so only the topmost
 * overlay draws its tooltips or gets closed. Scroll offsets are shared between drawing and the
 * hover hit tests, so the row arithmetic in both must stay in step. stackFor turns any requirement
 * JSON into one representative ItemStack to use as its icon.
 */
package garsavel.modularmachinery.client.screen;
import com.google.gson.JsonObject;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.ItemTagSelection;
import garsavel.modularmachinery.common.editor.MachineNameFormatting;
import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.registries.ForgeRegistries;

public final class ScreenMachineEditor extends AbstractContainerScreen<MenuMachineEditor> {
    /**
     * Each scroll field is the index of the first visible row; hover code adds the row under the
     * mouse to it to find the list entry.
     */
    private int recipeScroll;
    private int inputScroll;
    private int outputScroll;
    private EditBox localizedName;
    private EditBox recipeDisplayName;
    private final RecipeOptionsPanel recipeOptionsPanel = new RecipeOptionsPanel();
    private boolean recipeOptionsOpen;
    private boolean pickerOpen;
    private boolean typePickerOpen;
    private boolean pickerTags;
    private boolean pickerDurability;
    private final SmartInterfacePanel smartPanel = new SmartInterfacePanel();
    private boolean smartOpen;
    private boolean modifiersOpen;
    private boolean catalystTooltipsOpen;
    private final CatalystTooltipPanel catalystTooltipPanel = new CatalystTooltipPanel();
    private final SelectorBindingPanel selectorPanel = new SelectorBindingPanel();
    private boolean selectorOpen;
    private boolean batchOpen;
    private boolean triggerOpen;
    private EditBox groupWeight;
    /**
     * Index of the selected candidate in the group list; it drives the row highlight, the weight
     * share calculation and the "n/total" counter.
     */
    private int groupIndex;
    private int groupScroll;
    private boolean editorOpen;
    private boolean editorRecipe;
    private boolean colorOpen;
    private boolean namePreviewOpen;
    private boolean namePreviewRecipe;
    private int pickerScroll;
    /**
     * A blank status makes the group editor show its default hint instead.
     */
    private String saveStatus = "";
    private boolean saveFailed;

    /**
     * The panel has three modes: output groups (a whole-group chance, then one weighted pick),
     * catalyst groups, and ordinary input groups where the first affordable candidate is taken.
     */
    private void drawGroupEditor(GuiGraphics graphics) {
        boolean output = outputGroup();
        graphics.m_280509_(0, 0, 440, 260, 0x99000000);
        graphics.m_280509_(58, 18, 382, 248, 0xff252a31);
        graphics.m_280614_(f_96547_, Component.m_237113_(output ? "随机物品组 · 输出" : catalystGroup() ? "催化剂 · 可选输入" : "候选物品组 · 输入"), 70, 29, 0xffffff, false);
        graphics.m_280614_(f_96547_, Component.m_237113_(output ? "先判定整组产出概率，再按权重抽取一种" : catalystGroup() ? "存在时生效；概率控制消耗，缺少仍可加工" : "按顺序选择能付清的一项；每项数量独立"), 70, 50, 0xffb8c0c8, false);
        // The row background grows with groupRows(), ending 2 px below the last 24 px row.
        graphics.m_280509_(66, 62, 374, 64 + groupRows() * 24, 0xff30363d);
        // The loop stops at whichever comes first, the visible row count or the end of the list;
        // with groupScroll 2, four rows and five items it draws indices 2, 3 and 4 only.
        for (int row = 0; row < groupRows() && groupScroll + row < groupItems().size(); row++) {
            int index = groupScroll + row;
            int y = 64 + row * 24;
            JsonObject candidate = groupItems().get(index).getAsJsonObject();
            if (index == groupIndex) graphics.m_280509_(68, y, 372, y + 24, 0xff5b4a28);
            ItemStack stack = stackFor(candidate);
            if (!stack.m_41619_()) graphics.m_280480_(stack, 74, y + 3);
            String id = candidate.get("item").getAsString();
            // Tag candidates show '#' plus the stored id minus its first four characters; an item
            // with no resolvable stack falls back to its raw id.
            String label = ItemTagSelection.isTag(candidate) ? "#" + id.substring(4) : stack.m_41619_() ? id : stack.m_41786_().getString();
            graphics.m_280614_(f_96547_, Component.m_237113_(trim(index + 1 + ". " + label, 244)), 96, y + 2, 0xffffff, false);
            // Output candidates read their min and max amounts and use "chance" as the weight;
            // input candidates show amount and id.
            String detail = output ? candidate.get("minAmount").getAsString() + "～" + candidate.get("maxAmount").getAsString() + " 个  权重 " + candidate.get("chance").getAsString() : "×" + candidate.get("amount").getAsString() + "  " + id;
            graphics.m_280614_(f_96547_, Component.m_237113_(trim(detail, 244)), 96, y + 13, 0xffb8c0c8, false);
            graphics.m_280614_(f_96547_, Component.m_237113_("×"), 355, y + 8, 0xffff5555, false);
        }
        if (groupItems().isEmpty()) graphics.m_280614_(f_96547_, Component.m_237113_(output ? "点击上方 + 物品添加候选产物" : "点击上方 + 物品或 + 标签添加候选项"), 74, 88, 0xffb8c0c8, false);
        if (output) {
            graphics.m_280614_(f_96547_, Component.m_237113_("最少"), 70, 151, 0xffffff, false);
            graphics.m_280614_(f_96547_, Component.m_237113_("最多"), 150, 151, 0xffffff, false);
            graphics.m_280614_(f_96547_, Component.m_237113_("权重"), 232, 151, 0xffffff, false);
            graphics.m_280614_(f_96547_, Component.m_237113_("产出概率"), 70, 175, 0xffffff, false);
            String share = "权重 0 不参与抽取";
            // The share is only computed for a non-empty group, so an empty output group keeps the
            // default message.
            if (!groupItems().isEmpty()) try {
                float weight = Float.parseFloat(groupWeight.m_94155_());
                // Locale.ROOT keeps a dot as the decimal separator; for example, a share of 0.25
                // prints as "25.00%". NaN, infinity or a negative weight are reported as invalid,
                // the same as text that does not parse.
                share = Float.isFinite(weight) && weight >= 0 ? "抽中占比 " + String.format(Locale.ROOT, "%.2f%%", IngredientGroupEditor.selectionShare(requirement(), groupIndex, weight) * 100.0) : "请填写有效权重";
            } catch (NumberFormatException invalid) { share = "请填写有效权重"; }
            graphics.m_280614_(f_96547_, Component.m_237113_(share), 210, 175, 0xff8ed6ff, false);
        } else {
            graphics.m_280614_(f_96547_, Component.m_237113_("选中项数量"), 70, 172, 0xffffff, false);
            graphics.m_280614_(f_96547_, Component.m_237113_("消耗概率 0～1"), 218, 172, 0xffffff, false);
        }
        // The counter is groupIndex+1 over the size, so the first of three items reads "1/3" and
        // an empty list reads "0/0". The suffix shows a scroll hint only when there are more items
        // than rows.
        graphics.m_280614_(f_96547_, Component.m_237113_(groupIndex + (groupItems().isEmpty() ? 0 : 1) + "/" + groupItems().size() + (groupItems().size() > groupRows() ? "  滚轮翻页" : output ? "  权重抽取" : "  上方优先")), 224, 195, 0xffb8c0c8, false);
        // The status is trimmed to 296 px and turns red while saveFailed is set.
        graphics.m_280614_(f_96547_, Component.m_237113_(trim(saveStatus.isBlank() ? "保存全部候选项；取消放弃本次修改" : saveStatus, 296)), 70, 234, saveFailed ? 0xffff7777 : 0xffb8c0c8, false);
    }

    /**
     * The overlay only previews the typed name through MachineNameFormatting.display; nothing is
     * written back.
     */
    private void drawNamePreviewOverlay(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, 440, 260, 0x99000000);
        graphics.m_280509_(58, 38, 382, 238, 0xff252a31);
        graphics.m_280614_(f_96547_, Component.m_237113_(namePreviewRecipe ? "配方名称预览" : "名称预览"), 70, 50, 0xffffff, false);
        graphics.m_280509_(66, 72, 374, 188, 0xff30363d);
        String name = MachineNameFormatting.display(namePreviewRecipe ? recipeDisplayName.m_94155_() : localizedName.m_94155_());
        // In recipe mode a blank display name falls back to the recipe's "name" id, as the game
        // would show it.
        if (namePreviewRecipe && name.isBlank() && recipe() != null) name = recipe().get("name").getAsString();
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(name.isBlank() ? "（名称为空）" : name), 292);
        // The wrapped block is centred on y=130 with a line step of font height + 2. With three
        // lines and a 9 px font this is 130 - 33/2 = 114, using integer division.
        int y = 130 - lines.size() * (f_96547_.f_92710_ + 2) / 2;
        for (FormattedCharSequence line : lines) {
            // Each line is centred horizontally in the 440 px wide area.
            graphics.m_280649_(f_96547_, line, (440 - f_96547_.m_92724_(line)) / 2, y, 0xffffff, false);
            y += f_96547_.f_92710_ + 2;
        }
        graphics.m_280614_(f_96547_, Component.m_237113_(namePreviewRecipe ? "仅预览，返回后点击“保存”生效" : "仅预览，点击“保存名称”后生效"), 74, 195, 0xffb8c0c8, false);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While a save is pending every key is swallowed; Escape (key code 256) still closes the
        // whole screen.
        if (f_97732_.saves().pending()) {
            if (keyCode == 256) m_7379_();
            return true;
        }
        // Colour and name preview sit above the other overlays, so they are closed first.
        if (colorOpen && keyCode == 256) { closeControllerAppearance(); return true; }
        if (namePreviewOpen && keyCode == 256) { closeNamePreview(); return true; }
        // Escape closes exactly one overlay per press, in this priority order. Only when none is
        // open does the key reach the default container handling.
        if (keyCode == 256) {
            if (triggerOpen) { closeRequirementTrigger(); return true; }
            if (batchOpen) { closeRequirementBatch(); return true; }
            if (recipeOptionsOpen) {
                // The options panel may use Escape itself first (its escape() returns true); only
                // otherwise is the whole panel closed.
                if (!recipeOptionsPanel.escape()) closeRecipeOptions();
                return true;
            }
            if (smartOpen) { closeSmartInterface(); return true; }
            if (selectorOpen) { closeSelectorBinding(); return true; }
            if (catalystTooltipsOpen) {
                if (!catalystTooltipPanel.escape()) closeCatalystTooltips();
                return true;
            }
            if (modifiersOpen) { closeCatalystModifiers(); return true; }
            if (typePickerOpen) { closeTypePicker(); return true; }
            if (pickerOpen) { closePicker(); return true; }
            if (editorOpen) { closeEditor(); return true; }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * The hint appears only when the list overflows. It shows the position as scroll+1 out of
     * size-rows+1; for example, ten items in four rows give positions 1 to 7. The counter is drawn
     * 24 px left of the arrow.
     */
    private void drawScrollHint(GuiGraphics graphics, int size, int rows, int scroll, int x, int y) {
        if (size > rows) {
            graphics.m_280614_(f_96547_, Component.m_237113_("↕"), x, y, 0xffb8c0c8, false);
            graphics.m_280614_(f_96547_, Component.m_237113_((scroll + 1) + "/" + Math.max(1, size - rows + 1)), x - 24, y, 0xffb8c0c8, false);
        }
    }

    private String trim(String value, int width) {
        if (f_96547_.m_92895_(value) <= width) return value;
        // The string is cut to the width left after the ellipsis (at least 1 px), so the result
        // plus "..." stays within the width.
        return f_96547_.m_92834_(value, Math.max(1, width - f_96547_.m_92895_("..."))) + "...";
    }

    /**
     * The order of checks matters: smart and fuel requirements get fixed icons before any item or
     * tag lookup. A group uses its first candidate recursively, and an empty group falls through
     * to the later checks.
     */
    private static ItemStack stackFor(JsonObject req) {
        if (SmartInterfaceEditor.isSmart(req)) return new ItemStack(Items.f_42351_);
        if (FuelEditor.isFuel(req)) return new ItemStack(Items.f_42413_);
        if (IngredientGroupEditor.isGroup(req) && req.has("items") && !req.getAsJsonArray("items").isEmpty())
            return stackFor(req.getAsJsonArray("items").get(0).getAsJsonObject());
        if (ItemTagSelection.isTag(req)) {
            // Durability tags pick their representative through DurabilityEditor, so the icon can
            // differ from the plain tag representative.
            return DurabilityEditor.isDurability(req)
                    ? DurabilityEditor.representative(req.get("item").getAsString())
                    : ItemTagSelection.representative(req.get("item").getAsString());
        }
        // A requirement with neither an "item" nor a "fluid" key gets an empty stack.
        String key = req.has("item") ? "item" : req.has("fluid") ? "fluid" : "";
        if (key.isEmpty()) return ItemStack.f_41583_;
        ResourceLocation id = ResourceLocation.m_135820_(req.get(key).getAsString());
        // An unparseable id gives null here, and an empty stack rather than an exception.
        if (id == null) return ItemStack.f_41583_;
        // An item id that is not registered yields an empty stack, so the caller can fall back to
        // text.
        if ("item".equals(key)) return !BuiltInRegistries.f_257033_.m_7804_(id) ? ItemStack.f_41583_ : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(id);
        // A fluid is shown as the item its m_6859_ returns, or as an empty stack when the fluid is
        // not registered.
        return fluid == null ? ItemStack.f_41583_ : new ItemStack(fluid.m_6859_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
        // These three overlays draw no tooltips here.
        if (recipeOptionsOpen || batchOpen || triggerOpen) return;
        // The smart and selector panels get both absolute and screen-relative mouse coordinates
        // and own their tooltips exclusively.
        if (smartOpen) { smartPanel.tooltip(graphics, mouseX, mouseY, mouseX - f_97735_, mouseY - f_97736_); return; }
        if (selectorOpen) { selectorPanel.tooltip(graphics, mouseX, mouseY, mouseX - f_97735_, mouseY - f_97736_); return; }
        // Each of these renderers checks its own hover conditions, so at most the matching ones
        // draw.
        renderTagTooltip(graphics, mouseX, mouseY);
        renderGroupTooltip(graphics, mouseX, mouseY);
        renderDurabilityTooltip(graphics, mouseX, mouseY);
        renderFuelTooltip(graphics, mouseX, mouseY);
        renderFluidTickTooltip(graphics, mouseX, mouseY);
        renderSmartTooltip(graphics, mouseX, mouseY);
        renderSelectorTooltip(graphics, mouseX, mouseY);
        // Recipe list tooltips appear only when no overlay covers the list.
        if (colorOpen || pickerOpen || editorOpen || namePreviewOpen || typePickerOpen || modifiersOpen
                || catalystTooltipsOpen) return;
        int x = mouseX - f_97735_, y = mouseY - f_97736_;
        JsonObject hovered = null;
        // The recipe column spans x 148 to 277 in 22 px rows starting at y=22. With recipeScroll
        // 3, y=70 hovers index 3 + 48/22 = 5.
        if (x >= 148 && x < 278) {
            if (y >= 22 && y < 22 + visibleRows() * 22) {
                int index = recipeScroll + (y - 22) / 22;
                if (index < recipes().size()) hovered = recipes().get(index).getAsJsonObject();
            } else if (y >= 188 && y < 202 && isReadOnly(recipe())) hovered = recipe();
        }
        if (hovered != null) {
            List<Component> lines = new ArrayList<>();
            // The display name is listed only when present and non-blank; the id line always
            // follows.
            if (hovered.has("displayName") && !hovered.get("displayName").getAsString().isBlank())
                lines.add(Component.m_237113_(hovered.get("displayName").getAsString()));
            lines.add(Component.m_237113_("ID: " + hovered.get("name").getAsString()));
            if (isReadOnly(hovered)) {
                lines.add(Component.m_237113_("只读：" + readOnlyReason(hovered)));
                lines.add(Component.m_237113_("生成配方没有独立 JSON，重载时会重新生成"));
            } else {
                lines.add(Component.m_237113_("单击选中；双击编辑名称和运行时间"));
                // Draft recipes get an extra line telling the user they are not in a file until a
                // requirement is saved.
                if (isNewRecipe(hovered)) lines.add(Component.m_237113_("草稿：保存首个需求后才写入文件"));
            }
            graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
        }
    }

    /**
     * The three hover sources are tested in order and the first match wins: the tag picker list,
     * the tag field of the requirement editor, and then the main input/output columns.
     */
    private void renderTagTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = mouseX - f_97735_, y = mouseY - f_97736_;
        ResourceLocation tag = null;
        boolean durability = false;
        if (pickerOpen && pickerTags && x >= 66 && x < 374 && y >= 80 && y < 218) {
            // The row is (y-80)/23 within the picker list; for example, y=126 gives row 2, so the
            // entry is pickerScroll+2.
            int index = pickerScroll + (y - 18 - 62) / 23;
            List<ResourceLocation> items = pickerItems();
            if (index < items.size()) {
                tag = items.get(index);
                durability = pickerDurability;
            }
        } else if (editorOpen && !editorRecipe && ItemTagSelection.isTag(requirement()) && x >= 82 && x < 280 && y >= 52 && y < 78) {
            tag = ItemTagSelection.id(requirement().get("item").getAsString());
            durability = durabilityRequirement();
        } else if (!colorOpen && !pickerOpen && !editorOpen && !namePreviewOpen && !typePickerOpen && !modifiersOpen && !catalystTooltipsOpen && x >= 282 && x < 416) {
            // Input rows start at y=39 and output rows at y=131, with three rows of 22 px each.
            // For example, y=160 is output row (160-131)/22 = 1.
            boolean output = y >= 131;
            int row = (y - (output ? 131 : 39)) / 22;
            // The start-of-column check is needed because Java division truncates toward zero;
            // without it, y=30 would give row 0 instead of no row.
            if (y >= (output ? 131 : 39) && row < 3) {
                // sideIndices maps visible positions on one side to indices in
                // recipeRequirements().
                List<Integer> indices = sideIndices(output);
                int index = (output ? outputScroll : inputScroll) + row;
                if (index < indices.size()) {
                    JsonObject req = recipeRequirements().get(indices.get(index)).getAsJsonObject();
                    // Durability tags are skipped in the main columns, so they get no tag tooltip
                    // here.
                    if (ItemTagSelection.isTag(req) && !DurabilityEditor.isDurability(req)) tag = ItemTagSelection.id(req.get("item").getAsString());
                }
            }
        }
        if (tag == null) return;
        // The flag is copied into an effectively final local so the filter lambda can use it.
        boolean toolsOnly = durability;
        // In durability mode only damageable members are counted and listed.
        List<Item> members = ItemTagSelection.members(tag).stream().filter(item -> !toolsOnly || DurabilityEditor.damageable(item)).toList();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("#" + tag));
        lines.add(Component.m_237113_((durability ? "接受可扣耐久的成员，共 " : "接受标签内任意物品，共 ") + members.size() + " 种；图标仅为示例"));
        // At most five member names are listed, and an ellipsis line marks any more.
        members.stream().limit(5).forEach(item -> lines.add(item.m_7968_().m_41786_()));
        if (members.size() > 5) lines.add(Component.m_237113_("……"));
        graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
    }
}
