/*
 * Implements a client-side container screen that edits one machine recipe: its duration and
 * display name, or a single requirement chosen through a searchable item, fluid or tag picker.
 * beginRequirementDraft builds a requirement draft from a picker choice and opens the editor.
 * setEditorVisible then places the widgets and enables or disables them for the kind of
 * requirement, and saveEditor parses the fields and either submits a change or writes into the
 * recipe JSON. Any pending save reported by f_97732_.saves() locks most widgets until it finishes.
 * pickerItems filters the registries for the picker and caches the result per query and mode.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonObject;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.ItemTagSelection;
import garsavel.modularmachinery.common.editor.MachineNameFormatting;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.editor.RecipeTooltipEditor;
import garsavel.modularmachinery.common.editor.RequirementResourceSelection;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.PktMachineEditorRecipeOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;

public final class ScreenMachineEditor extends AbstractContainerScreen<MenuMachineEditor> {
    private EditBox amount, chance, duration, pickerSearch, recipeDisplayName;
    private Button editorSave, editorCancel, pickerCancel, recipeNamePreview, recipeAdvanced;
    /**
     * Stays null unless advanced options were applied, in which case saveEditor reads the options
     * from the current recipe.
     */
    private RecipeOptionsEditor.Options recipeOptionsDraft;
    private Button requirementReselect;
    /**
     * Passed to the create calls in beginRequirementDraft as the input or output direction of the
     * new requirement.
     */
    private boolean pickerOutput;
    private BasicRequirementType pickerType = BasicRequirementType.ITEM;
    private EditBox toolDamage;
    private Button catalystModifiers, catalystTooltips;
    private final List<AbstractWidget> groupWidgets = new ArrayList<>();
    private Button groupUp, groupDown, groupAddItem, groupAddTag;
    private EditBox groupMax, groupWeight;
    /**
     * The selected entry of groupItems(). groupUp is enabled only when it is above 0, and
     * groupDown only when it is below size minus one. For example, with index 2 of 3 items,
     * groupDown turns off.
     */
    private int groupIndex;
    /**
     * Holds the draft built by beginRequirementDraft while addingRequirement is set.
     */
    private JsonObject pendingRequirement;
    private boolean addingRequirement, pickerReplacing, editorOpen, editorRecipe;
    private String saveStatus = "";
    private boolean saveFailed;

    /**
     * Every later step dereferences amount and the other widget fields, so the method returns
     * early while amount is still null. The nested ternaries pick a layout in a fixed priority
     * order: durability or fuel, then output, then group, then plain. For a plain item
     * requirement, amount lands at left+206, top+104 with width 86.
     */
    private void setEditorVisible(boolean visible) {
        if (amount == null) return;
        boolean group = editingGroup();
        boolean output = outputGroup(), durability = durabilityRequirement(), fuel = fuelRequirement();
        amount.f_93624_ = visible && !editorRecipe;
        // In group mode amount stays off while groupItems() is empty, because there is no member
        // for it to apply to.
        amount.f_93623_ = amount.f_93624_ && (!group || !groupItems().isEmpty());
        amount.m_252865_(f_97735_ + (durability || fuel ? 226 : output ? 98 : group ? 148 : 206));
        amount.m_253211_(f_97736_ + (durability ? 100 : output ? 146 : group ? 167 : 104));
        amount.m_93674_(durability || fuel ? 120 : output ? 44 : group ? 56 : 86);
        amount.m_257544_(durability
                ? Tooltip.m_257550_(Component.m_237113_("使用次数为 1～64；同一件工具可以承担多次使用\n总次数通常乘本次批量倍率，并可在多件匹配工具之间分担"))
                : FluidTickEditor.isRate(requirement())
                ? Tooltip.m_257550_(Component.m_237113_("速率为 1～2000000000 mB/t 的整数\n每个成功推进的配方 tick 处理一次，批量倍率通常放大速率\n缺流体或输出满仓时暂停；不设置概率"))
                : fuel
                ? Tooltip.m_257550_(Component.m_237113_("所需熔炉燃烧时间为 1～2000000000 tick，不是配方运行时间\n煤炭和木炭通常各提供 1600 tick，实际以模组燃料规则为准\n批量倍率放大所需时间；混合燃料可合并支付，多出的时间丢弃"))
                : null);
        chance.m_252865_(f_97735_ + (durability || fuel ? 226 : output ? 126 : group ? 300 : 206));
        chance.m_253211_(f_97736_ + (durability ? 156 : output ? 170 : group ? 167 : 143));
        chance.m_93674_(durability || fuel ? 120 : output ? 70 : group ? 64 : 86);
        toolDamage.f_93624_ = visible && durability;
        toolDamage.f_93623_ = toolDamage.f_93624_ && !f_97732_.saves().pending();
        groupMax.f_93624_ = groupWeight.f_93624_ = visible && output;
        groupMax.f_93623_ = groupWeight.f_93623_ = groupMax.f_93624_ && !groupItems().isEmpty() && !f_97732_.saves().pending();
        // Chance is hidden for energy requirements and rate-based fluid requirements, since
        // neither carries a probability.
        chance.f_93624_ = visible && !editorRecipe && !isEnergy(requirement()) && !FluidTickEditor.isRate(requirement());
        chance.f_93623_ = chance.f_93624_;
        chance.m_257544_(Tooltip.m_257550_(Component.m_237113_(catalystGroup() ? "消耗概率范围 0～1；0 不扣除催化剂，但存在时效果仍生效\n缺少催化剂不会阻止配方加工；支持科学计数法"
                : durability ? "扣耐久概率为 0～1；0 不扣耐久，但开工仍需匹配且可损坏的工具\n支持科学计数法" : fuel ? "消耗概率为 0～1；0 不扣燃料，但开工仍需足够燃烧时间\n概率控制本次燃料扣除，不改变所需时间；支持科学计数法"
                : "概率范围 0～1，支持小数和科学计数法")));
        duration.f_93624_ = visible && editorRecipe;
        duration.f_93623_ = duration.f_93624_;
        duration.m_252865_(f_97735_ + 170);
        duration.m_253211_(f_97736_ + (editorRecipe ? 115 : 104));
        recipeDisplayName.f_93624_ = visible && editorRecipe;
        recipeDisplayName.f_93623_ = recipeDisplayName.f_93624_;
        recipeNamePreview.f_93624_ = visible && editorRecipe;
        recipeNamePreview.f_93623_ = recipeNamePreview.f_93624_;
        recipeAdvanced.f_93624_ = visible && editorRecipe;
        // A recipe that isNewRecipe reports as new cannot open advanced options yet, so the button
        // is shown but stays disabled.
        recipeAdvanced.f_93623_ = recipeAdvanced.f_93624_ && !isNewRecipe(recipe()) && !f_97732_.saves().pending();
        recipeAdvanced.m_257544_(Tooltip.m_257550_(Component.m_237113_(isNewRecipe(recipe()) ? "新配方请先保存首个需求，再编辑高级设置"
                : "设置优先级、失败策略、批量加工、JEI 显示、工厂线程和附加说明\n应用后仍需在此窗口点击保存；取消放弃整次修改")));
        requirementReselect.m_252865_(f_97735_ + (group ? 70 : 286));
        requirementReselect.m_253211_(f_97736_ + (group ? 190 : 55));
        requirementReselect.m_93674_(group ? 80 : 72);
        // Outside group mode the reselect button appears only when
        // RequirementResourceSelection.key finds a resource. It is enabled only when canReplace
        // allows replacing that resource.
        requirementReselect.f_93624_ = visible && !editorRecipe && (group || !RequirementResourceSelection.key(requirement()).isEmpty());
        requirementReselect.f_93623_ = requirementReselect.f_93624_ && (group ? !groupItems().isEmpty() : RequirementResourceSelection.canReplace(requirement()));
        requirementReselect.m_257544_(Tooltip.m_257550_(Component.m_237113_(requirementReselect.f_93623_
                ? "重新搜索选择；保留数量、概率和输入输出方向，保存后生效"
                : "NBT、旧版表达式、无可用成员的标签或标签输出请在源文件中修改")));
        editorSave.m_252865_(f_97735_ + (editorRecipe ? 228 : group ? 228 : 170));
        editorSave.m_253211_(f_97736_ + (editorRecipe ? 208 : group ? 208 : durability ? 185 : 177));
        editorCancel.m_252865_(f_97735_ + (editorRecipe ? 298 : group ? 298 : 240));
        editorCancel.m_253211_(f_97736_ + (editorRecipe ? 208 : group ? 208 : durability ? 185 : 177));
        // This loop overwrites both flags on every group widget, so the narrowing steps below it
        // must come after it.
        for (AbstractWidget widget : groupWidgets) {
            widget.f_93624_ = visible && group;
            widget.f_93623_ = widget.f_93624_ && !f_97732_.saves().pending();
            // If a hidden group widget is what m_7222_ returns, m_7522_ is cleared so it cannot
            // keep that widget.
            if (!widget.f_93624_ && m_7222_() == widget) m_7522_(null);
        }
        groupAddItem.m_252865_(f_97735_ + (output ? 304 : 238));
        // The &= operators only narrow flags that the loop already set. On output groups the tag
        // button is removed and the item button moves to x+304.
        groupAddTag.f_93624_ &= !output;
        groupAddTag.f_93623_ &= !output;
        groupUp.f_93623_ &= groupIndex > 0;
        groupDown.f_93623_ &= groupIndex + 1 < groupItems().size();
        groupUp.m_257544_(Tooltip.m_257550_(Component.m_237113_(output ? "上移显示顺序；抽取概率由权重决定" : "上移，提高优先顺序")));
        groupDown.m_257544_(Tooltip.m_257550_(Component.m_237113_(output ? "下移显示顺序；抽取概率由权重决定" : "下移，降低优先顺序")));
        catalystModifiers.f_93624_ = visible && catalystGroup();
        catalystModifiers.f_93623_ = catalystModifiers.f_93624_ && !f_97732_.saves().pending();
        // The modifiers array is read only for catalyst groups; otherwise the label shows 0.
        catalystModifiers.m_93666_(Component.m_237113_("修改器（" + (catalystGroup() ? requirement().getAsJsonArray("modifiers").size() : 0) + "）"));
        catalystTooltips.f_93624_ = visible && catalystGroup();
        catalystTooltips.f_93623_ = catalystTooltips.f_93624_ && !f_97732_.saves().pending();
        catalystTooltips.m_93666_(Component.m_237113_("提示文字（" + (catalystGroup() ? RecipeTooltipEditor.read(requirement()).size() : 0) + "）"));
        editorSave.f_93624_ = visible;
        editorSave.f_93623_ = visible;
        editorCancel.f_93624_ = visible;
        editorCancel.f_93623_ = visible;
        // This runs after every flag above, so a pending save overrides them. The widgets not
        // listed here already check pending() on their own.
        if (f_97732_.saves().pending()) {
            amount.f_93623_ = chance.f_93623_ = duration.f_93623_ = recipeDisplayName.f_93623_ = false;
            editorSave.f_93623_ = editorCancel.f_93623_ = requirementReselect.f_93623_ = recipeNamePreview.f_93623_ = false;
        }
        editorSave.m_93666_(Component.m_237113_(f_97732_.saves().pending() ? "保存中…" : "保存"));
        if (!visible && (m_7222_() == amount || m_7222_() == chance || m_7222_() == duration || m_7222_() == recipeDisplayName
                || m_7222_() == recipeNamePreview || m_7222_() == recipeAdvanced || m_7222_() == requirementReselect)) m_7522_(null);
        if ((!groupMax.f_93624_ && m_7222_() == groupMax) || (!groupWeight.f_93624_ && m_7222_() == groupWeight)) m_7522_(null);
        if (!toolDamage.f_93624_ && m_7222_() == toolDamage) m_7522_(null);
        syncMainWidgets();
    }

    /**
     * Shows or hides the search box and the cancel button together. The cancel label depends on
     * whether the picker is replacing an existing requirement.
     */
    private void setPickerVisible(boolean visible) {
        if (pickerSearch == null) return;
        pickerSearch.f_93624_ = pickerSearch.f_93623_ = pickerCancel.f_93624_ = pickerCancel.f_93623_ = visible;
        pickerCancel.m_93666_(Component.m_237113_(pickerReplacing ? "返回" : "关闭"));
        if (!visible && m_7222_() == pickerSearch) m_7522_(null);
        syncMainWidgets();
    }

    /**
     * Recipe mode requires a whole-number duration from 1 to 2,000,000,000. Text such as "abc",
     * "0" or "3000000000" ends in the NumberFormatException handler, and the editor stays open.
     */
    private void saveEditor() {
        JsonObject current = recipe();
        if (current == null) return;
        try {
            if (editorRecipe) {
                int ticks = Integer.parseInt(duration.m_94155_());
                if (ticks < 1 || ticks > 2_000_000_000) throw new NumberFormatException();
                // For an existing recipe the change is sent as a PktMachineEditorRecipeOptions and
                // the method returns without closeEditor. A new recipe instead has its duration
                // and formatted name written into the local JSON.
                if (!isNewRecipe(current)) {
                    RecipeOptionsEditor.Options options = recipeOptionsDraft == null
                            ? RecipeOptionsEditor.read(current) : recipeOptionsDraft;
                    submitMutation(new PktMachineEditorRecipeOptions(current.get("name").getAsString(),
                            recipeDisplayName.m_94155_(), ticks, options.priority(), options.cancel(),
                            options.threadName(), options.maxThreads(), options.parallelized(),
                            options.loadJEI(), options.tooltips()));
                    return;
                }
                current.addProperty("duration", ticks);
                current.addProperty("displayName", MachineNameFormatting.display(recipeDisplayName.m_94155_()));
            } else {
                // The editor stays open when sendEdit rejects the input or when a save is still
                // pending.
                if (!sendEdit()) return;
                if (f_97732_.saves().pending()) return;
            }
            closeEditor();
        } catch (NumberFormatException ignored) {
            // The message is shown only when f_91074_ is non-null; otherwise the failure is
            // silent.
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("请输入有效数字"), true);
            }
        }
    }

    /**
     * The draft builder is chosen in priority order: fluid tick, then durability, then basic type.
     * Basic fluids start at 1000, items at 1, fluid ticks at 100, and durability uses 1, 1 and a
     * chance of 1. State is set before syncFields and setEditorVisible so both see the new draft,
     * and m_7522_ then receives amount.
     */
    private void beginRequirementDraft(String selected) {
        JsonObject current = recipe();
        if (current == null) return;
        JsonObject draft = pickerFluidTick ? FluidTickEditor.create(selected, pickerOutput, 100)
                : pickerDurability ? DurabilityEditor.create(selected, 1, 1, 1F)
                : pickerType.create(selected, pickerOutput, pickerType == BasicRequirementType.FLUID ? 1000 : 1, 1F);
        closePicker();
        saveStatus = "";
        saveFailed = false;
        pendingRequirement = draft;
        addingRequirement = true;
        editorRecipe = false;
        editorOpen = true;
        syncFields();
        setEditorVisible(true);
        m_7522_(amount);
    }

    /**
     * pickerDurability limits items and tag members to those DurabilityEditor.damageable accepts.
     * pickerFluidTick makes beginRequirementDraft use FluidTickEditor.
     */
    private boolean pickerTags, pickerDurability, cachedPickerDurability, pickerFluidTick;
    private int pickerScroll;
    /**
     * Starts null, while the computed query is never null, so the first pickerItems call always
     * rebuilds the list.
     */
    private String cachedPickerQuery;
    private BasicRequirementType cachedPickerType;
    private boolean cachedPickerTags;
    private List<ResourceLocation> cachedPickerResults = List.of();

    /**
     * The query is trimmed, lowercased and split on whitespace. For example, " Iron  Ingot"
     * becomes the terms "iron" and "ingot", and an empty query gives no terms. Tag mode passes the
     * whole query string to ItemTagSelection.matches instead of the terms.
     */
    private List<ResourceLocation> pickerItems() {
        String query = pickerSearch == null ? "" : pickerSearch.m_94155_().trim().toLowerCase(Locale.ROOT);
        // Results are reused until the query or the picker mode changes.
        if (query.equals(cachedPickerQuery) && pickerType == cachedPickerType && pickerTags == cachedPickerTags
                && pickerDurability == cachedPickerDurability) {
            return cachedPickerResults;
        }
        // A rebuilt list resets pickerScroll to 0, so an offset left from the previous list cannot
        // point past the end of the new one.
        pickerScroll = 0;
        String[] terms = query.isEmpty() ? new String[0] : query.split("\\s+");
        List<ResourceLocation> result = new ArrayList<>();
        if (pickerTags) {
            BuiltInRegistries.f_257033_.m_203613_().forEach(tag -> {
                // A tag is listed only if, after the durability filter, it still has members.
                // Member display names are computed only when matches asks for them.
                List<Item> members = ItemTagSelection.members(tag.f_203868_()).stream()
                        .filter(member -> !pickerDurability || DurabilityEditor.damageable(member)).toList();
                if (!members.isEmpty() && ItemTagSelection.matches(query, tag.f_203868_(), () ->
                        members.stream().map(member -> member.m_7968_().m_41786_().getString()).toList())) {
                    result.add(tag.f_203868_());
                }
            });
        } else if (pickerType == BasicRequirementType.FLUID) {
            for (Map.Entry<ResourceKey<Fluid>, Fluid> entry : BuiltInRegistries.f_257020_.m_6579_()) {
                Fluid fluid = entry.getValue();
                // Fluids.f_76191_ is always skipped, and so is any fluid for which m_7444_ of its
                // m_76145_ returns false.
                if (fluid == Fluids.f_76191_ || !fluid.m_7444_(fluid.m_76145_())) continue;
                ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid);
                String name = new FluidStack(fluid, 1000).getDisplayName().getString().toLowerCase(Locale.ROOT);
                if (matchesPicker(terms, id, name, tag -> fluid.m_205069_().m_203616_()
                        .anyMatch(value -> value.f_203868_().toString().contains(tag)))) result.add(id);
            }
        } else {
            for (Map.Entry<ResourceKey<Item>, Item> entry : BuiltInRegistries.f_257033_.m_6579_()) {
                Item item = entry.getValue();
                // Items.f_41852_ is always skipped. In durability mode, items that
                // DurabilityEditor.damageable rejects are skipped too.
                if (item == Items.f_41852_ || pickerDurability && !DurabilityEditor.damageable(item)) continue;
                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                String name = item.m_7626_(item.m_7968_()).getString().toLowerCase(Locale.ROOT);
                if (matchesPicker(terms, id, name, tag -> item.m_204114_().m_203616_()
                        .anyMatch(value -> value.f_203868_().toString().contains(tag)))) result.add(id);
            }
        }
        // Results are ordered by the full identifier text, so all entries from one namespace sit
        // together. The sorted list is cached along with every mode flag it depends on.
        result.sort(Comparator.comparing(ResourceLocation::toString));
        cachedPickerQuery = query;
        cachedPickerType = pickerType;
        cachedPickerTags = pickerTags;
        cachedPickerDurability = pickerDurability;
        cachedPickerResults = result;
        return result;
    }
}
