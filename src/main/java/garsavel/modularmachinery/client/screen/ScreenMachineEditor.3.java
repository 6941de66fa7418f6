/*
 * Client screen for editing the recipes in a machine JSON document. It combines a main list view,
 * a type picker, a resource picker, a requirement editor and several modal panels: trigger, batch,
 * selector, smart interface, recipe options, controller appearance and name preview. Each panel
 * has a boolean flag, and every open or close method sets its flag before calling syncMainWidgets,
 * so the main widgets hide while any panel is open. Picker picks are routed by pickerReplacing and
 * groupPickerIndex into a new draft, a replacement in pendingRequirement, or an ingredient-group
 * candidate. Edits go out through submitMutation, and while the menu's saves() is pending, main
 * widgets stay inactive and some panels refuse to open or close.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.ItemTagSelection;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.editor.RequirementResourceSelection;
import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.PktMachineEditorSmartInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public final class ScreenMachineEditor extends AbstractContainerScreen<MenuMachineEditor> {

    /**
     * Root JSON being edited; createRecipe reads defaultRecipeParallelized from it and treats a
     * missing key as true.
     */
    private JsonObject document;
    /**
     * Index into the machine's recipes array; createRecipe points it at the newly appended draft.
     */
    private int recipeIndex;
    /**
     * Index into the selected recipe's requirements; openSmartInterface stores a negative value
     * here when a new condition is being added.
     */
    private int requirementIndex;
    /**
     * Row offsets of the recipe, input and output lists; createRecipe resets both requirement
     * lists to 0.
     */
    private int recipeScroll;
    private int inputScroll;
    private int outputScroll;
    private EditBox amount;
    private EditBox pickerSearch;
    private EditBox localizedName;
    private EditBox recipeDisplayName;
    private Button namePreviewClose;
    private final RecipeOptionsPanel recipeOptionsPanel = new RecipeOptionsPanel();
    /**
     * When non-null, openRecipeOptions reopens the panel with this draft instead of rereading the
     * recipe.
     */
    private RecipeOptionsEditor.Options recipeOptionsDraft;
    private boolean recipeOptionsOpen;
    private boolean pickerOpen;

    /**
     * True when the type picker was opened for outputs; it hides input-only types and makes
     * chooseItemTag, chooseDurability and beginFuelDraft return early.
     */
    private boolean pickerOutput;
    private boolean typePickerOpen;
    private BasicRequirementType pickerType = BasicRequirementType.ITEM;
    /**
     * Picker mode modifiers layered on pickerType; openTypePicker and the choose methods reset
     * them so one choice never leaks into the next.
     */
    private boolean pickerTags;
    private boolean pickerDurability;
    private boolean pickerFluidTick;
    private Button durabilityType;
    private Button durabilityTagType;
    private Button fuelType;
    private Button smartType;
    private final SmartInterfacePanel smartPanel = new SmartInterfacePanel();
    private boolean smartOpen;
    private Button itemTagType;
    private Button ingredientGroupType;
    private Button catalystType;
    private boolean modifiersOpen;
    private boolean catalystTooltipsOpen;
    private final SelectorBindingPanel selectorPanel = new SelectorBindingPanel();
    private boolean selectorOpen;
    private boolean batchOpen;
    private final RequirementBatchPanel batchPanel = new RequirementBatchPanel();
    private Button requirementBatch;
    private Button requirementTrigger;
    private boolean triggerOpen;
    private final RequirementTriggerPanel triggerPanel = new RequirementTriggerPanel();
    private Button selectorBinding;
    private int groupIndex;
    // -2: picker is not targeting an ingredient group, -1: append a new candidate, >= 0: replace that candidate
    private int groupPickerIndex = -2;
    /**
     * Draft requirement under edit; a replacement pick swaps it for the result of
     * RequirementResourceSelection.replace, and openSmartInterface clears it.
     */
    private JsonObject pendingRequirement;
    /**
     * True while the draft is new rather than an existing requirement; saveSmartInterface then
     * sends -1 as the index.
     */
    private boolean addingRequirement;
    /**
     * Set by openReplacementPicker; closePicker reads it to decide whether to return to the
     * editor, then clears it.
     */
    private boolean pickerReplacing;
    private boolean editorOpen;
    private boolean editorRecipe;
    private boolean colorOpen;
    private final ControllerAppearancePanel controllerAppearance = new ControllerAppearancePanel();
    private boolean namePreviewOpen;
    /**
     * Whether the name preview concerns the recipe; closeNamePreview uses it to reopen the editor
     * and choose which edit box goes to m_7522_.
     */
    private boolean namePreviewRecipe;
    private int pickerScroll;

    /**
     * Widgets registered through addMainWidget, toggled together by syncMainWidgets.
     */
    private final List<AbstractWidget> mainWidgets = new ArrayList<>();

    /**
     * Type-picker widgets toggled as a group; buttons with per-mode rules are handled one by one
     * in setTypePickerVisible.
     */
    private final List<AbstractWidget> typeWidgets = new ArrayList<>();
    /**
     * Reset to null when the picker opens and when a pick throws, so the next query is not matched
     * against an old one.
     */
    private String cachedPickerQuery;
    /**
     * Cleared together with saveFailed whenever a panel opens.
     */
    private String saveStatus = "";
    private boolean saveFailed;

    /**
     * Checks characters only: digits plus . e E + - pass, so "1e5" and "2.5" are accepted while
     * "x" is rejected.
     */
    private static boolean decimalInput(String value) {
        return value.chars().allMatch(c -> Character.isDigit(c) || ".eE+-".indexOf(c) >= 0);
    }

    /**
     * Records the widget for syncMainWidgets, then passes it to m_142416_ and returns that result,
     * so callers keep a typed reference.
     */
    private <T extends AbstractWidget> T addMainWidget(T widget) {
        mainWidgets.add(widget);
        return m_142416_(widget);
    }

    /**
     * Main widgets are visible only when no panel flag is set, and also stay inactive while
     * saves() is pending.
     */
    private void syncMainWidgets() {
        boolean visible = !colorOpen && !pickerOpen && !editorOpen && !namePreviewOpen &&
                !typePickerOpen && !modifiersOpen && !catalystTooltipsOpen && !selectorOpen &&
                !batchOpen && !triggerOpen  && !smartOpen && !recipeOptionsOpen;
        for (AbstractWidget widget : mainWidgets) {
            widget.f_93624_ = visible;
            widget.f_93623_ = visible && !((MenuMachineEditor) f_97732_).saves().pending();
            // A widget being hidden that is currently m_7222_() is cleared with m_7522_(null), so
            // it does not stay selected while invisible.
            if (!visible && m_7222_() == widget) {
                m_7522_(null);
            }
        }
        // These buttons are narrowed with &= after the loop, so each is active only if the general
        // rule and its own editable check both hold; the null checks cover calls before they are
        // assigned.
        if (selectorBinding != null) {
            selectorBinding.f_93623_ &= selectorEditable(requirement());
        }
        if (requirementBatch != null) {
            requirementBatch.f_93623_ &= batchEditable(requirement());
        }
        if (requirementTrigger != null) {
            requirementTrigger.f_93623_ &= triggerEditable(requirement());
        }
    }

    /**
     * Needs a selected recipe that is neither read-only nor a new draft, plus a requirement whose
     * editableSelector is present and true; a missing flag means not editable. triggerEditable and
     * batchEditable apply the same rule to their own keys.
     */
    private boolean selectorEditable(JsonObject req) {
        return recipe() != null && !isReadOnly(recipe()) && !isNewRecipe(recipe()) && req != null
                && req.has("editableSelector") && req.get("editableSelector").getAsBoolean();
    }

    private boolean triggerEditable(JsonObject req) {
        return recipe() != null && !isReadOnly(recipe()) && !isNewRecipe(recipe()) && req != null
                && req.has("editableTrigger") && req.get("editableTrigger").getAsBoolean();
    }

    /**
     * triggerEditable already proved recipe() non-null, so reading its duration for the panel is
     * reached only with a recipe.
     */
    private void openRequirementTrigger() {
        JsonObject req = requirement();
        if (!triggerEditable(req)) return;
        triggerOpen = true; saveStatus = ""; saveFailed = false;
        triggerPanel.open(req, recipe().get("duration").getAsInt());
        syncMainWidgets(); m_7522_(null);
    }

    private void closeRequirementTrigger() {
        triggerOpen = false; triggerPanel.setVisible(false, false);
        syncMainWidgets(); m_7522_(null);
    }

    private boolean batchEditable(JsonObject req) {
        return recipe() != null && !isReadOnly(recipe()) && !isNewRecipe(recipe()) && req != null
                && req.has("editableBatch") && req.get("editableBatch").getAsBoolean();
    }

    /**
     * A requirement without batchPolicy opens the panel with policy 0.
     */
    private void openRequirementBatch() {
        JsonObject req = requirement();
        if (!batchEditable(req)) return;
        batchOpen = true; saveStatus = ""; saveFailed = false;
        batchPanel.open(req.has("batchPolicy") ? req.get("batchPolicy").getAsInt() : 0);
        syncMainWidgets(); m_7522_(null);
    }

    private void closeRequirementBatch() {
        batchOpen = false; batchPanel.setVisible(false, false); syncMainWidgets(); m_7522_(null);
    }

    /**
     * Unlike trigger and batch, this takes an explicit index, bounds-checks it against
     * recipeRequirements() and only then moves requirementIndex to it.
     */
    private void openSelectorBinding(int index) {
        if (index < 0 || index >= recipeRequirements().size()) return;
        JsonObject req = recipeRequirements().get(index).getAsJsonObject();
        if (!selectorEditable(req)) return;
        requirementIndex = index; selectorOpen = true; saveStatus = ""; saveFailed = false;
        // The panel gets the recipe's selectorTags, or an empty array if absent, and the
        // requirement's current selector-tag, or an empty string if absent.
        selectorPanel.open(recipe().has("selectorTags") ? recipe().getAsJsonArray("selectorTags") : new JsonArray(),
                req.has("selector-tag") ? req.get("selector-tag").getAsString() : "");
        syncMainWidgets(); m_7522_(null);
    }

    private void closeSelectorBinding() {
        selectorOpen = false; selectorPanel.setVisible(false, false); syncMainWidgets(); m_7522_(null);
    }

    /**
     * A negative index opens the panel for a new condition with no requirement. Otherwise the
     * index must lie within recipeRequirements(), and the existing requirement must pass
     * SmartInterfaceEditor.validate. A RuntimeException aborts, sending its message through
     * m_5661_ when f_91074_ is set.
     */
    private void openSmartInterface(int index) {
        if (recipe() == null || isReadOnly(recipe())) return;
        JsonObject req = index < 0 ? null : recipeRequirements().get(index).getAsJsonObject();
        if (req != null) {
            try {
                SmartInterfaceEditor.validate(req);
            } catch (RuntimeException invalid) {
                if (Minecraft.m_91087_().f_91074_ != null) {
                    Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(
                            "该智能接口条件数据无效，请修改源文件：" + invalid.getMessage()), false);
                }
                return;
            }
        }
        closeTypePicker();
        requirementIndex = index; addingRequirement = index < 0; pendingRequirement = null;
        smartOpen = true; saveStatus = ""; saveFailed = false;
        // For a new recipe draft the available types come from the machine, otherwise from the
        // recipe; a missing key yields an empty array.
        JsonObject owner = isNewRecipe(recipe()) ? machine() : recipe();
        smartPanel.open(owner.has("smartInterfaceTypes") ? owner.getAsJsonArray("smartInterfaceTypes") : new JsonArray(), req);
        syncMainWidgets(); m_7522_(null);
    }

    private void closeSmartInterface() {
        smartOpen = false; addingRequirement = false; smartPanel.setVisible(false, false);
        syncMainWidgets(); m_7522_(null);
    }

    /**
     * Sends index -1 to add a condition, otherwise requirementIndex. For a new draft it also sends
     * the machine's name, otherwise an empty string, along with the recipe's duration and
     * displayName (empty when absent).
     */
    private void saveSmartInterface(JsonObject condition) {
        JsonObject current = recipe();
        submitMutation(new PktMachineEditorSmartInterface(
                current.get("name").getAsString(), addingRequirement ? -1 : requirementIndex, condition.toString(),
                isNewRecipe(current) ? machine().get("name").getAsString() : "",
                current.get("duration").getAsInt(),
                current.has("displayName") ? current.get("displayName").getAsString() : ""));
    }

    /**
     * Refuses while a save is pending; closeControllerAppearance refuses then too, so the panel
     * cannot open or close mid-save.
     */
    private void openControllerAppearance() {
        if (machine() == null || ((MenuMachineEditor) f_97732_).saves().pending()) return;
        colorOpen = true; saveStatus = ""; saveFailed = false;
        controllerAppearance.open(machine());
        controllerAppearance.setVisible(true, false);
        syncMainWidgets();
    }

    private void closeControllerAppearance() {
        if (((MenuMachineEditor) f_97732_).saves().pending()) return;
        colorOpen = false;
        controllerAppearance.setVisible(false, false);
        syncMainWidgets();
        m_7522_(null);
    }

    private void openNamePreview() { openNamePreview(false); }

    /**
     * A recipe preview needs a selected recipe. Picker and editor are hidden first so only the
     * preview shows, then namePreviewClose goes to m_7522_.
     */
    private void openNamePreview(boolean recipePreview) {
        if (machine() == null || (recipePreview && recipe() == null)) return;
        namePreviewRecipe = recipePreview;
        namePreviewOpen = true;
        editorOpen = false;
        pickerOpen = false;
        setPickerVisible(false);
        setEditorVisible(false);
        setNamePreviewVisible(true);
        m_7522_(namePreviewClose);
    }

    /**
     * Reopens the editor only for a recipe preview, and passes recipeDisplayName or localizedName
     * to m_7522_ to match.
     */
    private void closeNamePreview() {
        namePreviewOpen = false;
        editorOpen = namePreviewRecipe;
        setNamePreviewVisible(false);
        setEditorVisible(editorOpen);
        m_7522_(namePreviewRecipe ? recipeDisplayName : localizedName);
    }

    /**
     * syncMainWidgets runs last because namePreviewOpen is already set by the caller when it runs,
     * so the main widgets follow the preview state.
     */
    private void setNamePreviewVisible(boolean visible) {
        namePreviewClose.f_93624_ = visible;
        namePreviewClose.f_93623_ = visible;
        if (!visible && m_7222_() == namePreviewClose) {
            m_7522_(null);
        }
        syncMainWidgets();
    }

    /**
     * Only sends a hint through m_5661_ when f_91074_ is set; no machine is created here.
     */
    private void machineAddHint() {
        if (Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(
                    "机器请使用 /modularmachinery register <名称> 或木棍构建工具创建"), false);
        }
    }

    /**
     * Builds a unique recipe name from the machine name. Characters other than letters, digits, _
     * . - become _, and the base is cut to 80 characters. It gets a recipe_ prefix if empty or not
     * starting with a letter or digit, then _editor_ plus the first 8 hex characters of a random
     * UUID. Example: "my machine" gives "my_machine_editor_" plus 8 characters, and "_x" gives
     * "recipe__x_editor_…".
     */
    private void createRecipe() {
        JsonObject currentMachine = machine();
        if (currentMachine == null || !currentMachine.has("name")) return;
        String base = currentMachine.get("name").getAsString().replaceAll("[^A-Za-z0-9_.-]", "_");
        if (base.length() > 80) base = base.substring(0, 80);
        if (base.isEmpty() || !Character.isLetterOrDigit(base.charAt(0))) base = "recipe_" + base;
        String recipeName = base + "_editor_" + UUID.randomUUID().toString().substring(0, 8);
        JsonObject recipe = new JsonObject();
        recipe.addProperty("name", recipeName);
        // Draft defaults: duration 20, editable, flagged newRecipe, and parallelized unless the
        // document sets defaultRecipeParallelized to false.
        recipe.addProperty("duration", 20);
        recipe.addProperty("editable", true);
        recipe.addProperty("newRecipe", true);
        recipe.addProperty("parallelized", !document.has("defaultRecipeParallelized") ||
                document.get("defaultRecipeParallelized").getAsBoolean());
        recipe.add("requirements", new JsonArray());
        // A missing or non-array recipes entry is replaced by an empty array before appending.
        if (!currentMachine.has("recipes") || !currentMachine.get("recipes").isJsonArray()) {
            currentMachine.add("recipes", new JsonArray());
        }
        currentMachine.getAsJsonArray("recipes").add(recipe);
        recipeIndex = currentMachine.getAsJsonArray("recipes").size() - 1;
        // Scrolls so the new last row is the bottom visible row. With 12 recipes and 5 visible
        // rows, recipeIndex 11 gives 11 - 5 + 1 = 7 before clampScroll limits it.
        recipeScroll = clampScroll(recipeIndex - visibleRows() + 1, recipes().size(), visibleRows());
        inputScroll = outputScroll = 0; requirementIndex = 0; syncFields();
        if (Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("已新建配方草稿，添加并保存首个需求后写入文件"), true);
        }
    }

    /**
     * A read-only recipe gets readOnlyReason through m_5661_ and no picker. Otherwise the
     * durability and fluid-tick modes are reset so an earlier choice does not carry over.
     */
    private void openTypePicker(boolean output) {
        JsonObject current = recipe();
        if (current == null) return;
        if (isReadOnly(current)) {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(readOnlyReason(current)), true);
            }
            return;
        }
        pickerOutput = output; pickerDurability = false; pickerFluidTick = false; typePickerOpen = true;
        setTypePickerVisible(true);
    }

    /**
     * Input-only types (item tag, catalyst, durability, fuel, smart interface) show only when
     * pickerOutput is false. The ingredient-group button appears in both modes but changes label,
     * tooltip and position: x offset 223 and y 90 for output, 105 and 118 for input.
     */
    private void setTypePickerVisible(boolean visible) {
        for (AbstractWidget widget : typeWidgets) { widget.f_93624_ = visible; widget.f_93623_ = visible; }
        itemTagType.f_93624_ = visible && !pickerOutput;
        itemTagType.f_93623_ = itemTagType.f_93624_;
        ingredientGroupType.m_93666_(Component.m_237113_(
                pickerOutput ? "随机物品组（输出）" : "候选物品组（输入）"));
        ingredientGroupType.m_252865_(f_97735_ + (pickerOutput ? 223 : 105));
        ingredientGroupType.m_253211_(f_97736_ + (pickerOutput ? 90 : 118));
        ingredientGroupType.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                pickerOutput ? "按权重抽取一种产物，可设置数量范围和整组产出概率" : "每份加工选择能付清的一项，可分别设置数量")));
        ingredientGroupType.f_93624_ = visible;
        ingredientGroupType.f_93623_ = visible;
        catalystType.f_93624_ = visible && !pickerOutput;
        catalystType.f_93623_ = catalystType.f_93624_;
        durabilityType.f_93624_ = durabilityTagType.f_93624_ = visible && !pickerOutput;
        durabilityType.f_93623_ = durabilityTagType.f_93623_ = durabilityType.f_93624_;
        fuelType.f_93624_ = visible && !pickerOutput;
        fuelType.f_93623_ = fuelType.f_93624_;
        smartType.f_93624_ = visible && !pickerOutput;
        smartType.f_93623_ = smartType.f_93624_;
        // Called after typePickerOpen is updated by the caller, so the main widgets hide or return
        // in step with the picker.
        syncMainWidgets();
    }

    private void closeTypePicker() { typePickerOpen = false; setTypePickerVisible(false); m_7522_(null); }

    /**
     * ENERGY starts a draft straight away instead of opening the resource picker; every other type
     * goes to the picker.
     */
    private void chooseType(BasicRequirementType type) {
        closeTypePicker(); pickerFluidTick = false; pickerType = type; pickerTags = false;
        if (type == BasicRequirementType.ENERGY) beginRequirementDraft("");
        else openPicker();
    }

    /**
     * A fluid-tick requirement is a FLUID pick with pickerFluidTick set; durability and tag modes
     * are cleared.
     */
    private void chooseFluidTick() {
        closeTypePicker(); pickerType = BasicRequirementType.FLUID; pickerFluidTick = true;
        pickerDurability = false; pickerTags = false; openPicker();
    }

    /**
     * Returns early in output mode, matching the buttons setTypePickerVisible hides there;
     * chooseDurability and beginFuelDraft do the same.
     */
    private void chooseItemTag() {
        if (pickerOutput) return;
        closeTypePicker(); pickerType = BasicRequirementType.ITEM; pickerTags = true; openPicker();
    }

    private void chooseDurability(boolean tags) {
        if (pickerOutput) return;
        closeTypePicker(); pickerDurability = true; pickerTags = tags; pickerType = BasicRequirementType.ITEM; openPicker();
    }

    /**
     * Skips the picker: the draft comes from FuelEditor.create(1600, 1F), and the editor opens on
     * it with amount passed to m_7522_.
     */
    private void beginFuelDraft() {
        if (pickerOutput || recipe() == null) return;
        closeTypePicker();
        pendingRequirement = FuelEditor.create(1600, 1F);
        addingRequirement = true;
        editorRecipe = false;
        editorOpen = true;
        pickerOpen = false;
        setPickerVisible(false);
        saveStatus = "";
        saveFailed = false;
        syncFields();
        setEditorVisible(true);
        m_7522_(amount);
    }

    /**
     * Tag mode wins over durability, which wins over fluid; plain item search is the fallback.
     */
    private String pickerHint() {
        return pickerTags ? "输入标签 ID 或标签内物品名称" : pickerDurability ?
                "搜索可扣耐久物品的名称或 ID" : pickerType == BasicRequirementType.FLUID ?
                "输入流体名称或 ID" : "输入物品名称或 ID";
    }

    /**
     * Resets scroll, search text and cachedPickerQuery so nothing from the last search is reused,
     * and hides the editor while searching.
     */
    private void openPicker() {
        pickerScroll = 0;
        pickerOpen = true;
        editorOpen = false;
        setEditorVisible(false);
        pickerSearch.m_94144_("");
        cachedPickerQuery = null;
        pickerSearch.m_257771_(Component.m_237113_(pickerHint()));
        setPickerVisible(true);
        m_7522_(pickerSearch);
    }

    /**
     * Returns to the editor only when the picker was replacing a draft's resource.
     * groupPickerIndex goes back to -2 so the next pick is not routed into a group.
     */
    private void closePicker() {
        boolean returnToEditor = pickerReplacing;
        pickerReplacing = false;
        groupPickerIndex = -2;
        pickerOpen = false;
        editorOpen = returnToEditor;
        setPickerVisible(false);
        setEditorVisible(editorOpen);
        if (returnToEditor) m_7522_(amount);
    }

    /**
     * While an ingredient group is edited, replaces the selected candidate and keeps its tag mode;
     * an out-of-range groupIndex does nothing. Otherwise the picker modes are rebuilt from the
     * requirement itself.
     */
    private void openReplacementPicker() {
        JsonObject req = requirement();
        if (editingGroup()) {
            if (groupIndex < groupItems().size()) openGroupPicker(ItemTagSelection.isTag(
                    groupItems().get(groupIndex).getAsJsonObject()), groupIndex);
            return;
        }
        if (!RequirementResourceSelection.canReplace(req)) return;
        pickerType = BasicRequirementType.fromKey(RequirementResourceSelection.key(req));
        pickerTags = ItemTagSelection.isTag(req);
        // Only the exact io-type "output" counts as output; any other value is treated as input.
        pickerOutput = "output".equals(req.get("io-type").getAsString());
        pickerDurability = DurabilityEditor.isDurability(req);
        pickerFluidTick = FluidTickEditor.isRate(req);
        pickerReplacing = true;
        openPicker();
    }

    /**
     * Routes a pick three ways: groupPickerIndex >= -1 edits the ingredient group, a fresh pick
     * starts a new draft, and a replacement swaps the resource in pendingRequirement.
     */
    private void selectPickerResource(String id) {
        try {
            if (groupPickerIndex >= -1) {
                JsonObject candidate = IngredientGroupEditor.candidate(id, outputGroup());
                // Copied first because closePicker resets groupPickerIndex to -2.
                int index = groupPickerIndex;
                // -1 appends a candidate, up to 64 entries. An index >= 0 copies only the new item
                // into the existing candidate, so its other properties stay.
                if (index < 0) {
                    if (groupItems().size() >= 64) throw new IllegalArgumentException("候选项已达上限");
                    groupItems().add(candidate);
                    groupIndex = groupItems().size() - 1;
                } else {
                    JsonObject existing = groupItems().get(index).getAsJsonObject();
                    existing.add("item", candidate.get("item"));
                    groupIndex = index;
                }
                closePicker();
                selectGroupAmount();
                return;
            }
            if (!pickerReplacing) {
                beginRequirementDraft(id);
                return;
            }
            pendingRequirement = RequirementResourceSelection.replace(pendingRequirement, id);
            closePicker();
        } catch (IllegalArgumentException invalid) {
            cachedPickerQuery = null;
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(invalid.getMessage()), true);
            }
        }
    }

    /**
     * Not offered for new drafts, read-only recipes or during a pending save. Reopens with
     * recipeOptionsDraft when set, so option edits outlive closing the panel.
     */
    private void openRecipeOptions() {
        if (recipe() == null || isNewRecipe(recipe()) || isReadOnly(recipe())
                || ((MenuMachineEditor) f_97732_).saves().pending()) return;
        recipeOptionsOpen = true;
        editorOpen = false;
        setEditorVisible(false);
        m_7522_(null);
        recipeOptionsPanel.open(recipeOptionsDraft == null ? RecipeOptionsEditor.read(recipe()) : recipeOptionsDraft);
    }

    /**
     * Always reopens the editor, which openRecipeOptions hid.
     */
    private void closeRecipeOptions() {
        recipeOptionsOpen = false;
        recipeOptionsPanel.setVisible(false);
        editorOpen = true;
        setEditorVisible(true);
        m_7522_(null);
    }

}
