/*
 * Runs a client-side editor for machine definitions kept as a JSON document. The player picks a
 * machine, then one of its recipes, then one of its requirements by index, and edits are turned
 * into mutation packets. Every change goes through submitMutation, which allows one save at a time
 * on f_97732_'s saves() and sends the mutation tagged with the revision of the current snapshot.
 * m_181908_ later takes the finished result, closes option panels, reloads the document and
 * restores the selection. Every accessor clamps the selection indices, so a lookup returns the
 * nearest entry or null instead of failing.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.MachineEditorSnapshot;
import garsavel.modularmachinery.common.editor.MachineNameFormatting;
import garsavel.modularmachinery.common.editor.RequirementResourceSelection;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorDurability;
import garsavel.modularmachinery.common.network.PktMachineEditorFluidTick;
import garsavel.modularmachinery.common.network.PktMachineEditorFuel;
import garsavel.modularmachinery.common.network.PktMachineEditorIngredientGroup;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementAdd;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ScreenMachineEditor extends AbstractContainerScreen<MenuMachineEditor> {

    /**
     * Working copy built by MachineEditorSnapshot.withLocalDrafts from the latest snapshot and the
     * previous copy, so local drafts survive a reload.
     */
    private JsonObject document;
    /**
     * Selected positions in machines(), recipes() and recipeRequirements(); they may run past the
     * array, because each accessor clamps them before use.
     */
    private int machineIndex;
    private int recipeIndex;
    private int requirementIndex;
    /**
     * The machine and recipe lists show visibleRows() rows and each requirement side shows 3;
     * clampScroll keeps these offsets in range.
     */
    private int machineScroll;
    private int recipeScroll;
    private int inputScroll;
    private int outputScroll;
    private EditBox amount, chance, duration;
    private EditBox localizedName;
    private EditBox recipeDisplayName;
    private final SmartInterfacePanel smartPanel = new SmartInterfacePanel();
    private boolean smartOpen;
    private EditBox toolDamage;
    private final SelectorBindingPanel selectorPanel = new SelectorBindingPanel();
    private boolean selectorOpen;
    private boolean batchOpen;
    private final RequirementBatchPanel batchPanel = new RequirementBatchPanel();
    private boolean triggerOpen;
    private final RequirementTriggerPanel triggerPanel = new RequirementTriggerPanel();
    private int groupIndex;
    /**
     * Staged requirement that requirement() returns ahead of the selected array entry; sendEdit
     * copies it for durability and ingredient group edits.
     */
    private JsonObject pendingRequirement;
    /**
     * When set, special kinds are sent with index -1 and plain kinds as an add packet, and a
     * successful save reselects the slot just past the current last requirement.
     */
    private boolean addingRequirement;
    private boolean editorOpen;
    private boolean colorOpen;
    private final ControllerAppearancePanel controllerAppearance = new ControllerAppearancePanel();

    /**
     * Snapshot text last applied; m_181908_ compares against it to reload when the menu's copy
     * changes while no save is pending.
     */
    private String loadedSnapshot;
    private String lastClickedRecipeId;
    private String saveStatus = "";
    private boolean saveFailed;
    /**
     * Both are captured by submitMutation and applied in m_181908_ only when that save succeeds.
     */
    private boolean closeAfterSave;
    private int savedRequirementIndex;

    /** An empty term list matches everything; every term must match (AND). '@' filters by namespace, '#' by tag. */
    private static boolean matchesPicker(String[] terms, ResourceLocation id, String name, Predicate<String> tagMatches) {
        for (String term : terms) {
            if (term.startsWith("@")) {
                // A lone '@' rejects the entry; otherwise the text after it must occur in the
                // result of m_135827_().
                if (term.length() == 1 || !id.m_135827_().contains(term.substring(1))) return false;
            } else if (term.startsWith("#")) {
                // A lone '#' also rejects; the rest of the term is handed to tagMatches.
                if (term.length() == 1 || !tagMatches.test(term.substring(1))) return false;
            } else if (!id.toString().contains(term) && !name.contains(term)) {
                return false;
            }
        }
        return true;
    }

    // Applies a finished save: on success the open option panels close and the document reloads from
    // the server snapshot; on failure the message is shown to the player.
    @Override
    protected void m_181908_() { // containerTick
        super.m_181908_();
        // A null result means no save finished since the last tick, and then only the appearance
        // panel and the snapshot check below run.
        EditorSaveState.Result result = this.f_97732_.saves().takeReady();
        if (result != null) {
            this.saveStatus = result.message();
            this.saveFailed = !result.success();
            if (result.success()) {
                // Panels close only on success, so after a failed save the player's input stays
                // open for correction.
                if (this.colorOpen) { this.closeControllerAppearance(); }
                if (this.batchOpen) { this.closeRequirementBatch(); }
                if (this.triggerOpen) { this.closeRequirementTrigger(); }
                if (this.smartOpen) { this.closeSmartInterface(); }
                if (this.selectorOpen) { this.closeSelectorBinding(); }
                // Restore the requirement that was selected when the save was submitted.
                this.requirementIndex = this.savedRequirementIndex;
                // closeAfterSave records whether the editor was open at submit time, so a
                // successful edit closes it before the reload.
                if (this.closeAfterSave) { this.closeEditor(); }
                // refreshDocument keeps the machine and recipe by name and clamps the restored
                // requirementIndex into the new list.
                this.refreshDocument(this.f_97732_.snapshot());
                // The requirement list is scrolled to the restored selection before the recipe
                // list is adjusted.
                this.ensureVisibleRequirement();
                // Scroll only as far as needed to keep the selected recipe visible.
                if (this.recipeIndex < this.recipeScroll) {
                    this.recipeScroll = this.recipeIndex;
                }
                // With 6 rows, scroll 0 and recipeIndex 8, the scroll becomes 8 - 6 + 1 = 3, so
                // rows 3 to 8 show with the selection last.
                if (this.recipeIndex >= this.recipeScroll + this.visibleRows()) {
                    this.recipeScroll = Math.max(0, this.recipeIndex - this.visibleRows() + 1);
                }
            } else if (Minecraft.m_91087_().f_91074_ != null) {
                // Failure text goes to the local player through m_5661_ with false, while sendEdit
                // passes true for its validation errors.
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(result.message()), false);
            }
            // Widgets and panels are refreshed in both outcomes, so they follow the result and the
            // current pending flag.
            this.syncMainWidgets();
            this.setEditorVisible(this.editorOpen);
            this.selectorPanel.setVisible(this.selectorOpen, this.f_97732_.saves().pending());
            this.batchPanel.setVisible(this.batchOpen, this.f_97732_.saves().pending());
            this.triggerPanel.setVisible(this.triggerOpen, this.f_97732_.saves().pending());
            this.smartPanel.setVisible(this.smartOpen, this.f_97732_.saves().pending());
        }
        // The appearance panel is updated on every tick, not only when a result arrives.
        this.controllerAppearance.setVisible(this.colorOpen, this.f_97732_.saves().pending());
        String snapshot = this.f_97732_.snapshot();
        // Outside changes are loaded only while no save is in flight, so the document is not
        // swapped under a pending save.
        if (!this.f_97732_.saves().pending() && !snapshot.equals(this.loadedSnapshot)) {
            this.refreshDocument(snapshot);
        }
    }

    private void refreshDocument(String snapshot) {
        try {
            // Names are read before the document is replaced, because entries may have moved or
            // vanished in the new snapshot.
            String selectedMachine = this.machine() == null ? "" : this.machine().get("name").getAsString();
            String selectedRecipe = this.recipe() == null ? "" : this.recipe().get("name").getAsString();
            this.document = MachineEditorSnapshot.withLocalDrafts(snapshot, this.document);
            // indexByName falls back to 0 when the name is gone, so a removed machine selects the
            // first one.
            this.machineIndex = indexByName(this.machines(), selectedMachine);
            this.recipeIndex = indexByName(this.recipes(), selectedRecipe);
            // An empty requirement list gives max(0, min(i, -1)) = 0.
            this.requirementIndex = Math.max(0, Math.min(this.requirementIndex,
                this.recipeRequirements().size() - 1));
            this.machineScroll = clampScroll(this.machineScroll, this.machines().size(), this.visibleRows());
            this.recipeScroll = clampScroll(this.recipeScroll, this.recipes().size(), this.visibleRows());
            // Each requirement side shows three rows, unlike the machine and recipe lists.
            this.inputScroll = clampScroll(this.inputScroll, this.sideIndices(false).size(), 3);
            this.outputScroll = clampScroll(this.outputScroll, this.sideIndices(true).size(), 3);
            this.loadedSnapshot = snapshot;
            // Clicks recorded against the old document are discarded.
            this.lastClickedRecipeId = null;
            this.syncFields();
            this.syncMachineName();
        } catch (RuntimeException ignored) {
            // A malformed snapshot is ignored.
        }
    }

    private void submitMutation(Object mutation) {
        // Only one save may be outstanding, and further mutations are dropped without notice while
        // one is pending.
        if (this.f_97732_.saves().pending()) {
            return;
        }
        // The id returned by begin travels in the packet alongside the mutation.
        UUID id = this.f_97732_.saves().begin();
        // Remember whether to close the editor and which requirement to reselect once the save completes.
        this.closeAfterSave = this.editorOpen;
        // When adding to a recipe with 4 requirements the saved index is 4, the position just past
        // the current list.
        this.savedRequirementIndex = this.addingRequirement ? this.recipeRequirements().size()
            : this.requirementIndex;
        this.saveStatus = "正在等待服务器保存…";
        this.saveFailed = false;
        this.m_7522_(null);
        this.syncMainWidgets();
        this.setEditorVisible(this.editorOpen);
        this.selectorPanel.setVisible(this.selectorOpen, this.f_97732_.saves().pending());
        this.batchPanel.setVisible(this.batchOpen, this.f_97732_.saves().pending());
        this.triggerPanel.setVisible(this.triggerOpen, this.f_97732_.saves().pending());
        this.smartPanel.setVisible(this.smartOpen, this.f_97732_.saves().pending());
        // The packet carries the menu's f_38840_, the save id, and the revision that
        // EditorSaveState.revision derives from the snapshot this edit was based on.
        ModularmachineryNetwork.CHANNEL.sendToServer(new PktMachineEditorRequest(this.f_97732_.f_38840_, id,
            EditorSaveState.revision(this.f_97732_.snapshot()), mutation));
    }

    /**
     * Linear search on the "name" property; an entry without a name throws, and refreshDocument's
     * catch absorbs that.
     */
    private static int indexByName(JsonArray entries, String name) {
        for (int i = 0; i < entries.size(); i++)
            if (name.equals(entries.get(i).getAsJsonObject().get("name").getAsString())) return i;
        return 0;
    }

    private JsonArray machines() {
        // A missing or non-array "machines" yields a fresh empty array, so anything added to it is
        // not kept in the document.
        return document.has("machines") && document.get("machines").isJsonArray() ? document.getAsJsonArray("machines") : new JsonArray();
    }

    private JsonObject machine() {
        JsonArray all = machines();
        // The index is clamped into 0..size-1, e.g. machineIndex 7 with 3 machines returns the
        // last machine.
        return all.isEmpty() ? null : all.get(Math.max(0, Math.min(machineIndex, all.size() - 1))).getAsJsonObject();
    }

    private JsonArray recipes() {
        JsonObject machine = machine();
        return machine != null && machine.has("recipes") && machine.get("recipes").isJsonArray() ? machine.getAsJsonArray("recipes") : new JsonArray();
    }

    private JsonObject recipe() {
        JsonArray all = recipes();
        return all.isEmpty() ? null : all.get(Math.max(0, Math.min(recipeIndex, all.size() - 1))).getAsJsonObject();
    }

    private JsonArray recipeRequirements() {
        JsonObject recipe = recipe();
        return recipe != null && recipe.has("requirements") && recipe.get("requirements").isJsonArray() ? recipe.getAsJsonArray("requirements") : new JsonArray();
    }

    private JsonObject requirement() {
        // A staged requirement overrides the selection, even when the recipe already has
        // requirements.
        if (this.pendingRequirement != null) return this.pendingRequirement;
        JsonArray all = recipeRequirements();
        return all.isEmpty() ? null : all.get(Math.max(0, Math.min(requirementIndex, all.size() - 1))).getAsJsonObject();
    }

    private static boolean isEnergy(JsonObject req) {
        // A missing "type" is compared as the empty string, so such an entry is never energy.
        return req != null && "modularmachinery:energy".equals(req.has("type") ? req.get("type").getAsString() : "");
    }

    private static boolean isFluid(JsonObject req) {
        // Fluid rate entries count as fluid whatever their type string.
        return req != null && ("modularmachinery:fluid".equals(req.has("type") ? req.get("type").getAsString() : "")
            || FluidTickEditor.isRate(req));
    }

    private static boolean isNewRecipe(JsonObject recipe) {
        // A missing flag means the recipe is neither new nor read-only.
        return recipe != null && recipe.has("newRecipe") && recipe.get("newRecipe").getAsBoolean();
    }

    private static boolean isReadOnly(JsonObject recipe) {
        return recipe != null && recipe.has("editable") && !recipe.get("editable").getAsBoolean();
    }

    private static String readOnlyReason(JsonObject recipe) {
        // Used only with a recipe already known to be non-null; falls back to a fixed message when
        // the entry gives no reason.
        return recipe.has("readOnlyReason") ? recipe.get("readOnlyReason").getAsString()
            : "该配方由脚本或适配器生成，请修改其来源";
    }

    private List<Integer> sideIndices(boolean output) {
        List<Integer> result = new ArrayList<>();
        JsonArray all = recipeRequirements();
        for (int i = 0; i < all.size(); i++) {
            JsonObject req = all.get(i).getAsJsonObject();
            // A missing io-type counts as input; the returned values are positions in the full
            // requirement array, not positions within one side.
            if (output == "output".equals(req.has("io-type") ? req.get("io-type").getAsString() : "input")) result.add(i);
        }
        return result;
    }

    /**
     * Always 6, the row count shared by the machine and recipe lists.
     */
    private int visibleRows() { return Math.max(1, 6); }

    private void syncFields() {
        // Before the edit boxes exist there is nothing to fill.
        if (amount == null || chance == null || duration == null) return;
        JsonObject selectedRecipe = recipe();
        this.recipeDisplayName.m_94144_(selectedRecipe != null && selectedRecipe.has("displayName")
            ? MachineNameFormatting.editable(selectedRecipe.get("displayName").getAsString()) : "");
        this.duration.m_94144_(selectedRecipe != null && selectedRecipe.has("duration")
            ? Integer.toString(selectedRecipe.get("duration").getAsInt()) : "");
        JsonObject req = requirement();
        this.toolDamage.m_94144_(req != null && DurabilityEditor.isDurability(req) && req.has("consumeDurability")
            ? req.get("consumeDurability").getAsString() : "");
        if (req == null) {
            amount.m_94144_("");
            chance.m_94144_("");
            return;
        }
        boolean energy = isEnergy(req);
        // The amount box shows energyPerTick for energy (0 if absent), time for fuel, and
        // otherwise amount with a default of 1.
        amount.m_94144_(Integer.toString(energy ? (req.has("energyPerTick") ? req.get("energyPerTick").getAsInt() : 0)
            : FuelEditor.isFuel(req) ? req.get("time").getAsInt()
            : req.has("amount") ? req.get("amount").getAsInt() : 1));
        if (this.editingGroup()) {
            // The group position is clamped to the current group size before its fields are
            // loaded.
            this.groupIndex = Math.max(0, Math.min(this.groupIndex, this.groupItems().size() - 1));
            this.loadGroupFields();
        }
        // Energy requirements have no chance value.
        chance.m_94144_(energy ? "" : Float.toString(req.has("chance") ? req.get("chance").getAsFloat() : 1F));
    }

    private void syncMachineName() {
        if (this.localizedName == null) return;
        JsonObject machine = machine();
        this.localizedName.m_94144_(machine != null && machine.has("localizedName")
            ? MachineNameFormatting.editable(machine.get("localizedName").getAsString()) : "");
    }

    private void saveMachineName() {
        JsonObject machine = machine();
        // A blank name is never sent, so the field cannot clear the stored name.
        if (machine == null || this.localizedName.m_94155_().isBlank()) return;
        this.submitMutation(new ModularmachineryNetwork.PktMachineEditorMachineEdit(machine.get("name").getAsString(),
            this.localizedName.m_94155_()));
    }

    /** Sends the edited requirement; returns false when nothing is selected, the recipe is read-only or the input is invalid. */
    private boolean sendEdit() {
        JsonObject currentRecipe = recipe();
        JsonObject req = requirement();
        // A read-only recipe is refused before any input is parsed.
        if (currentRecipe == null || req == null || isReadOnly(currentRecipe)) return false;
        int count;
        float probability;
        try {
            // Special kinds are checked in the order fluid rate, fuel, durability, ingredient
            // group. Each sends its own packet with index -1 when adding, plus the machine name
            // for an unsaved recipe or an empty string otherwise.
            if (FluidTickEditor.isRate(req)) {
                // Fluid rate requirements are rebuilt from fluid, direction and amount.
                JsonObject clean = FluidTickEditor.create(req.get("fluid").getAsString(),
                    "output".equals(req.get("io-type").getAsString()), Integer.parseInt(amount.m_94155_()));
                this.submitMutation(new PktMachineEditorFluidTick(currentRecipe.get("name").getAsString(),
                    this.addingRequirement ? -1 : this.requirementIndex, clean.toString(),
                    isNewRecipe(currentRecipe) ? machine().get("name").getAsString() : "",
                    currentRecipe.get("duration").getAsInt(), currentRecipe.has("displayName")
                        ? currentRecipe.get("displayName").getAsString() : ""));
                return true;
            }
            // For fuel, the amount box holds the fuel time.
            if (fuelRequirement()) {
                JsonObject clean = FuelEditor.create(Integer.parseInt(amount.m_94155_()),
                    Float.parseFloat(chance.m_94155_()));
                this.submitMutation(new PktMachineEditorFuel(currentRecipe.get("name").getAsString(),
                    this.addingRequirement ? -1 : this.requirementIndex, clean.toString(),
                    isNewRecipe(currentRecipe) ? machine().get("name").getAsString() : "",
                    currentRecipe.get("duration").getAsInt(), currentRecipe.has("displayName")
                        ? currentRecipe.get("displayName").getAsString() : ""));
                return true;
            }
            if (durabilityRequirement()) {
                // Validate the staged durability requirement with the entered values before sending.
                JsonObject draft = pendingRequirement.deepCopy();
                draft.addProperty("amount", Integer.valueOf(Integer.parseInt(amount.m_94155_())));
                draft.addProperty("consumeDurability", Integer.valueOf(Integer.parseInt(toolDamage.m_94155_())));
                draft.addProperty("chance", Float.valueOf(Float.parseFloat(chance.m_94155_())));
                JsonObject clean = DurabilityEditor.validate(draft);
                this.submitMutation(new PktMachineEditorDurability(currentRecipe.get("name").getAsString(),
                    this.addingRequirement ? -1 : this.requirementIndex, clean.toString(),
                    isNewRecipe(currentRecipe) ? machine().get("name").getAsString() : "",
                    currentRecipe.get("duration").getAsInt(), currentRecipe.has("displayName")
                        ? currentRecipe.get("displayName").getAsString() : ""));
                return true;
            }
            if (editingGroup()) {
                // storeGroupAmount returning false aborts the edit without sending.
                if (!this.storeGroupAmount()) return false;
                JsonObject draft = pendingRequirement.deepCopy();
                draft.addProperty("chance", Float.valueOf(Float.parseFloat(chance.m_94155_())));
                JsonObject clean = IngredientGroupEditor.validate(draft);
                this.submitMutation(new PktMachineEditorIngredientGroup(currentRecipe.get("name").getAsString(),
                    this.addingRequirement ? -1 : this.requirementIndex, clean.toString(),
                    isNewRecipe(currentRecipe) ? machine().get("name").getAsString() : "",
                    currentRecipe.get("duration").getAsInt(), currentRecipe.has("displayName")
                        ? currentRecipe.get("displayName").getAsString() : ""));
                return true;
            }
            // Plain item, fluid and energy edits reach here. NumberFormatException is caught
            // before its parent IllegalArgumentException, so parse errors get the number message.
            count = Integer.parseInt(amount.m_94155_());
            probability = isEnergy(req) ? 1F : Float.parseFloat(chance.m_94155_());
            // For example, count 0, chance 1.5 or a NaN chance are rejected; energy always uses a
            // probability of 1.
            if (count < 1 || count > 2_000_000_000 || !Float.isFinite(probability)
                || probability < 0F || probability > 1F)
                throw new IllegalArgumentException("请输入有效数量和 0～1 的概率");
            // Plain items are capped at 64 per requirement.
            if ("modularmachinery:item".equals(req.get("type").getAsString()) && count > 64)
                throw new IllegalArgumentException("普通物品需求数量为 1～64，可通过批量倍率放大");
            if (this.addingRequirement) {
                BasicRequirementType type = BasicRequirementType
                    .fromKey(req.get("type").getAsString().substring("modularmachinery:".length()));
                // Energy has no resource id; other kinds read it from the property named by
                // type.key.
                String id = type == BasicRequirementType.ENERGY ? "" : req.get(type.key).getAsString();
                boolean output = "output".equals(req.get("io-type").getAsString());
                // Build the requirement locally first so invalid input is reported before sending.
                type.create(id, output, count, probability);
                this.submitMutation(new PktMachineEditorRequirementAdd(
                    currentRecipe.get("name").getAsString(), type.key, id, output, count, probability,
                    isNewRecipe(currentRecipe) ? machine().get("name").getAsString() : "",
                    currentRecipe.get("duration").getAsInt(), currentRecipe.has("displayName")
                        ? currentRecipe.get("displayName").getAsString() : ""));
                return true;
            }
        } catch (NumberFormatException ignored) {
            this.saveStatus = "请输入有效数字；概率范围为 0～1";
            this.saveFailed = true;
            // The player may be absent, in which case only saveStatus carries the message.
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(this.saveStatus), true);
            }
            return false;
        } catch (IllegalArgumentException invalid) {
            this.saveStatus = invalid.getMessage();
            this.saveFailed = true;
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(invalid.getMessage()), true);
            }
            return false;
        }
        // Reaching here means an existing requirement is edited; original is the stored entry at
        // requirementIndex.
        JsonObject original = this.recipeRequirements().get(this.requirementIndex).getAsJsonObject();
        String resourceKey = RequirementResourceSelection.key(req);
        // replacementId is set only when the requirement's resource differs from the stored one;
        // otherwise the packet carries an empty string.
        String replacementId = !resourceKey.isEmpty() && !req.get(resourceKey).equals(original.get(resourceKey))
                ? req.get(resourceKey).getAsString() : "";
        this.submitMutation(new ModularmachineryNetwork.PktMachineEditorEdit(currentRecipe.get("name").getAsString(),
            this.requirementIndex, count, probability, replacementId));
        return true;
    }

    public int requirementCount() { return 0; }

    public void ghostItem(int index, ItemStack stack) {}

    public int requirementTargetX() { return this.f_97735_ + 282 + 8; }

    public int requirementTargetY(int index) {
        // Rows are 22 pixels apart starting 39 below f_97736_ and shifted by inputScroll, e.g.
        // index 5 with scroll 3 gives f_97736_ + 83.
        return this.f_97736_ + 39 + (index - this.inputScroll) * 22;
    }

    private void ensureVisibleRequirement() {
        JsonObject req = requirement();
        // With no requirement, the input side is used.
        boolean output = "output".equals(req != null && req.has("io-type") ? req.get("io-type").getAsString() : "input");
        List<Integer> indices = sideIndices(output);
        int local = indices.indexOf(requirementIndex);
        // A selection not found on that side leaves both scrolls as they are.
        if (local < 0) return;
        if (output) {
            if (local < outputScroll) outputScroll = local;
            // For example, local 5 with scroll 0 gives scroll 3, showing rows 3 to 5.
            if (local >= outputScroll + 3) outputScroll = local - 3 + 1;
            outputScroll = clampScroll(outputScroll, indices.size(), 3);
        } else {
            if (local < inputScroll) inputScroll = local;
            if (local >= inputScroll + 3) inputScroll = local - 3 + 1;
            inputScroll = clampScroll(inputScroll, indices.size(), 3);
        }
    }

    private static int clampScroll(int scroll, int size, int rows) {
        // The result lies between 0 and size - rows; e.g. 10 entries with 6 rows allow 0 to 4, and
        // 2 entries force 0.
        return Math.max(0, Math.min(Math.max(0, size - rows), scroll));
    }

    // Deletions are sent to the server, identifying entries by name.
    private void deleteMachine(int index) {
        JsonArray all = machines();
        // Out-of-range indices and unnamed entries are ignored without sending anything.
        if (index < 0 || index >= all.size()) return;
        JsonObject entry = all.get(index).getAsJsonObject();
        if (!entry.has("name")) return;
        // Action code 1 carries the machine name in the second slot; code 2 below carries the
        // recipe name in the third.
        this.submitMutation(new ModularmachineryNetwork.PktMachineEditorAction((byte) 1,
            entry.get("name").getAsString(), "", -1, "", false));
    }

    private void deleteRecipe() {
        JsonArray all = recipes();
        if (recipeIndex < 0 || recipeIndex >= all.size()) return;
        JsonObject entry = all.get(recipeIndex).getAsJsonObject();
        // Unnamed or read-only recipes are left alone, since && binds tighter than ||.
        if (!entry.has("name") || entry.has("editable") && !entry.get("editable").getAsBoolean()) return;
        if (isNewRecipe(entry)) {
            // An unsaved recipe is discarded locally.
            all.remove(recipeIndex);
            recipeIndex = Math.max(0, Math.min(recipeIndex, all.size() - 1));
            // Both requirement sides return to the top because the selected recipe has changed.
            inputScroll = outputScroll = 0;
            requirementIndex = 0;
            syncFields();
            return;
        }
        this.submitMutation(new ModularmachineryNetwork.PktMachineEditorAction((byte) 2,
            "", entry.get("name").getAsString(), -1, "", false));
    }

}
