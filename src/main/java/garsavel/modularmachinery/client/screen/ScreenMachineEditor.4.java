/*
 * Drives the machine editor screen's recipe and requirement editing. It opens a recipe-options
 * draft, or a deep-copied working requirement kept in pendingRequirement, after screening out
 * requirements the sub-editors cannot edit. It also manages ingredient-group drafts: candidate
 * selection, scrolling, amount/max/weight fields and the item picker. Catalyst groups additionally
 * open modifier and tooltip panels. Mode flags (editorOpen, pickerOpen, modifiersOpen,
 * catalystTooltipsOpen) are always changed together with the matching visibility calls, so the
 * flag and the shown widgets stay in step.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.CatalystEditor;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.editor.RecipeTooltipEditor;
import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public final class ScreenMachineEditor extends AbstractContainerScreen<MenuMachineEditor> {
    /**
     * Position in recipeRequirements() of the requirement being edited; assigned only when an
     * existing requirement's editor opens successfully.
     */
    private int requirementIndex;

    private EditBox amount;
    private RecipeOptionsEditor.Options recipeOptionsDraft;

    private boolean pickerOpen;
    private boolean pickerOutput;
    private BasicRequirementType pickerType = BasicRequirementType.ITEM;
    private boolean pickerTags;
    private boolean pickerDurability;
    private boolean pickerFluidTick;

    private boolean modifiersOpen;
    private boolean catalystTooltipsOpen;
    private final CatalystTooltipPanel catalystTooltipPanel = new CatalystTooltipPanel();
    private final CatalystModifierPanel modifierPanel = new CatalystModifierPanel();
    private EditBox groupMax;
    private EditBox groupWeight;
    private int groupIndex;
    private int groupScroll;
    /**
     * Candidate slot the group picker targets; a negative value means a new candidate is being
     * added rather than an existing one replaced.
     */
    private int groupPickerIndex = -2;

    /**
     * Working copy of the requirement under edit; null whenever no requirement editor is open or a
     * copy was rejected.
     */
    private JsonObject pendingRequirement;
    private boolean addingRequirement;
    private boolean pickerReplacing;
    private boolean editorOpen;
    private boolean editorRecipe;

    private String saveStatus = "";
    private boolean saveFailed;

    /**
     * Read-only recipes are refused with a message to the local player. Otherwise the save status
     * is cleared, the options draft is read from the recipe, and the picker is hidden before the
     * fields are synced.
     */
    private void openRecipeEditor() {
        if (recipe() == null) return;
        if (isReadOnly(recipe())) {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(readOnlyReason(recipe())), true);
            }
            return;
        }
        saveStatus = "";
        saveFailed = false;
        editorRecipe = true;
        recipeOptionsDraft = RecipeOptionsEditor.read(recipe());
        editorOpen = true;
        pickerOpen = false;
        setPickerVisible(false);
        syncFields();
        setEditorVisible(true);
    }

    private void openRequirementEditor(int index) {
        JsonObject r = recipe();
        // A recipe explicitly marked "editable": false opens nothing; a missing flag counts as
        // editable.
        if (r == null || (r.has("editable") && !r.get("editable").getAsBoolean())) return;
        // Smart-interface requirements go to their own screen before any copy is made, so none of
        // the state below is touched.
        if (SmartInterfaceEditor.isSmart(recipeRequirements().get(index).getAsJsonObject())) {
            openSmartInterface(index);
            return;
        }
        // The rate-fluid check runs on the recipe's own element because rejection needs no draft.
        if (FluidTickEditor.isRate(recipeRequirements().get(index).getAsJsonObject())
                && !FluidTickEditor.canEdit(recipeRequirements().get(index).getAsJsonObject())) {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("该持续流体需求包含 NBT 或超出编辑范围的条件，请修改源文件"), false);
            }
            return;
        }
        requirementIndex = index;
        saveStatus = "";
        saveFailed = false;
        // Editing a deep copy keeps the recipe's array unchanged while the draft is modified or
        // abandoned.
        pendingRequirement = recipeRequirements().get(index).getAsJsonObject().deepCopy();
        // Each rejection clears pendingRequirement again, so a refused requirement never lingers
        // as the working copy.
        if (FuelEditor.isFuel(pendingRequirement) && !FuelEditor.canEdit(pendingRequirement)) {
            pendingRequirement = null;
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("该燃料需求包含 NBT 或超出编辑范围的条件，请修改源文件"), false);
            }
            return;
        }
        if (DurabilityEditor.isDurability(pendingRequirement) && !DurabilityEditor.canEdit(pendingRequirement)) {
            pendingRequirement = null;
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("该耐久需求包含 NBT、高级选择器或超出编辑范围的条件，请修改源文件"), false);
            }
            return;
        }
        if (IngredientGroupEditor.isGroup(pendingRequirement)) {
            if (!IngredientGroupEditor.canEdit(pendingRequirement)) {
                pendingRequirement = null;
                if (Minecraft.m_91087_().f_91074_ != null) {
                    Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_("该候选组包含 NBT、标签输出或编辑器暂不支持的高级条件，请修改源文件"), false);
                }
                return;
            }
            // Groups are converted to their editable draft form, and the candidate selection and
            // scroll restart at the first entry.
            pendingRequirement = IngredientGroupEditor.draft(pendingRequirement);
            groupScroll = 0;
            groupIndex = 0;
        }
        addingRequirement = false;
        editorRecipe = false;
        editorOpen = true;
        pickerOpen = false;
        setPickerVisible(false);
        syncFields();
        setEditorVisible(true);
    }

    private boolean editingGroup() {
        return !editorRecipe && IngredientGroupEditor.isGroup(requirement());
    }

    private boolean outputGroup() {
        return editingGroup() && IngredientGroupEditor.isOutput(requirement());
    }

    private boolean catalystGroup() {
        return editingGroup() && CatalystEditor.isCatalyst(requirement());
    }

    private boolean durabilityRequirement() {
        return !editorRecipe && DurabilityEditor.isDurability(requirement());
    }

    private boolean fuelRequirement() {
        return !editorRecipe && FuelEditor.isFuel(requirement());
    }

    /**
     * Plain input groups list four candidate rows; output and catalyst groups list three.
     */
    private int groupRows() {
        return !outputGroup() && !catalystGroup() ? 4 : 3;
    }

    /**
     * Catalysts are only offered as inputs. The group-draft setup supplies the flags and resets,
     * then its empty group is swapped for an empty catalyst and the fields are resynced.
     */
    private void beginCatalystDraft() {
        if (pickerOutput) return;
        beginGroupDraft();
        pendingRequirement = CatalystEditor.empty();
        syncFields();
        setEditorVisible(true);
    }

    private void openCatalystModifiers() {
        // The current candidate's typed amount must validate and be stored first; otherwise the
        // panel does not open and the error stays shown.
        if (!catalystGroup() || !storeGroupAmount()) return;
        editorOpen = false;
        modifiersOpen = true;
        setEditorVisible(false);
        // Clears keyboard focus so the hidden editor's text boxes stop receiving input.
        m_7522_(null);
        modifierPanel.open(requirement().getAsJsonArray("modifiers"));
    }

    private void closeCatalystModifiers() {
        modifiersOpen = false;
        modifierPanel.setVisible(false);
        m_7522_(null);
        editorOpen = true;
        setEditorVisible(true);
    }

    private void openCatalystTooltips() {
        if (!catalystGroup() || !storeGroupAmount()) return;
        editorOpen = false;
        catalystTooltipsOpen = true;
        setEditorVisible(false);
        m_7522_(null);
        catalystTooltipPanel.open(RecipeTooltipEditor.read(requirement()));
    }

    private void closeCatalystTooltips() {
        catalystTooltipsOpen = false;
        catalystTooltipPanel.setVisible(false);
        m_7522_(null);
        editorOpen = true;
        setEditorVisible(true);
    }

    private JsonArray groupItems() {
        JsonObject req = requirement();
        // Returns the live array, so set/swap calls edit the requirement in place. The fallback is
        // a fresh empty array, and writes to it are discarded.
        return IngredientGroupEditor.isGroup(req) && req.has("items") && req.get("items").isJsonArray() ? req.getAsJsonArray("items") : new JsonArray();
    }

    private void beginGroupDraft() {
        if (recipe() == null) return;
        closeTypePicker();
        saveStatus = "";
        saveFailed = false;
        // pickerOutput decides whether the new empty group is an output group.
        pendingRequirement = IngredientGroupEditor.empty(pickerOutput);
        addingRequirement = true;
        editorRecipe = false;
        editorOpen = true;
        groupScroll = 0;
        groupIndex = 0;
        syncFields();
        setEditorVisible(true);
    }

    /**
     * Copies the text fields into the selected candidate and reports whether that succeeded. An
     * empty group passes trivially. Amounts must be 1–64; output groups also need max ≥ amount,
     * max ≤ 64 and a finite non-negative weight. For example amount 5 with max 3 fails. On failure
     * nothing is written, a status is set and the amount box takes focus.
     */
    private boolean storeGroupAmount() {
        if (groupItems().isEmpty()) return true;
        try {
            int count = Integer.parseInt(amount.m_94155_());
            if (count < 1 || count > 64) throw new NumberFormatException();
            JsonObject candidate = groupItems().get(groupIndex).getAsJsonObject();
            // Output candidates store the amount box as minAmount alongside maxAmount and chance;
            // every candidate also gets amount.
            if (outputGroup()) {
                int max = Integer.parseInt(groupMax.m_94155_());
                float weight = Float.parseFloat(groupWeight.m_94155_());
                if (max < count || max > 64 || !Float.isFinite(weight) || weight < 0.0F) throw new NumberFormatException();
                candidate.addProperty("minAmount", count);
                candidate.addProperty("maxAmount", max);
                candidate.addProperty("chance", weight);
            }
            candidate.addProperty("amount", count);
            return true;
        } catch (NumberFormatException invalid) {
            saveStatus = outputGroup() ? "数量须为 1～64 且最少≤最多；权重须非负且有限" : "请将当前候选项数量填写为 1～64";
            saveFailed = true;
            m_7522_(amount);
            return false;
        }
    }

    private void selectGroupAmount() {
        // Clamps the selection into range; with an empty list min gives -1 and max lifts it to 0.
        groupIndex = Math.max(0, Math.min(groupIndex, groupItems().size() - 1));
        loadGroupFields();
        if (groupIndex < groupScroll) groupScroll = groupIndex;
        // Scrolls just enough to show the selection: with 4 rows, scroll 0 and index 6, scroll
        // becomes 3.
        if (groupIndex >= groupScroll + groupRows()) groupScroll = groupIndex - groupRows() + 1;
        groupScroll = clampScroll(groupScroll, groupItems().size(), groupRows());
        setEditorVisible(editorOpen);
    }

    private void loadGroupFields() {
        JsonObject item = groupItems().isEmpty() ? null : groupItems().get(groupIndex).getAsJsonObject();
        // Output groups show minAmount in the amount box; other groups show amount. An empty group
        // clears all three boxes.
        amount.m_94144_(item == null ? "" : item.get(outputGroup() ? "minAmount" : "amount").getAsString());
        groupMax.m_94144_(item != null && outputGroup() ? item.get("maxAmount").getAsString() : "");
        groupWeight.m_94144_(item != null && outputGroup() ? item.get("chance").getAsString() : "");
    }

    /**
     * Only valid inside a group editor, and only after the current candidate's fields store
     * cleanly.
     */
    private void openGroupPicker(boolean tags, int index) {
        if (!editingGroup() || !storeGroupAmount()) return;
        // Tag candidates are not allowed in output groups.
        if (tags && outputGroup()) return;
        // Adding (negative index) is refused once the group holds 64 candidates; replacing an
        // existing one is still allowed.
        if (index < 0 && groupItems().size() >= 64) {
            saveStatus = "候选项已达上限：64";
            saveFailed = true;
            return;
        }
        // The picker is forced into plain item mode with the group's output direction, so its
        // result can become a candidate.
        pickerType = BasicRequirementType.ITEM;
        pickerDurability = false;
        pickerFluidTick = false;
        pickerTags = tags;
        pickerOutput = outputGroup();
        pickerReplacing = true;
        groupPickerIndex = index;
        openPicker();
    }

    /**
     * Swaps the selected candidate with its neighbour delta away. Example: delta -1 at index 2
     * swaps entries 1 and 2 and moves the selection to 1. Out-of-range targets or invalid typed
     * values cancel the move.
     */
    private void moveGroupCandidate(int delta) {
        int target = groupIndex + delta;
        if (target < 0 || target >= groupItems().size() || !storeGroupAmount()) return;
        JsonElement other = groupItems().get(target);
        groupItems().set(target, groupItems().get(groupIndex));
        groupItems().set(groupIndex, other);
        groupIndex = target;
        selectGroupAmount();
    }

    private void closeEditor() {
        editorOpen = false;
        // Dropping the working copy discards any unsaved requirement changes.
        pendingRequirement = null;
        addingRequirement = false;
        setEditorVisible(false);
    }
}
