/*
 * A client container screen for a machine-editor menu that edits a JSON document of machines,
 * recipes and requirements. The constructor parses the menu's snapshot string into that document,
 * falling back to an object holding only an empty "machines" array when the text cannot be read as
 * a JSON object. It keeps the raw snapshot text and then reports the opened menu to
 * ClientMachineEditorSnapshot. Selection indices, scroll offsets, open flags and panel objects are
 * held as fields across the screen's lifetime.
 
 * Builds and rebuilds the client-side machine editor screen: text fields, buttons and a set of
 * pop-up panels for editing a machine's name, controller appearance, recipes and their
 * requirements. Every open/closed flag and draft object lives in fields, so when the widgets are
 * rebuilt the panels come back in the same state and typed text is carried over. Edits that the
 * server applies are sent through submitMutation as packets that carry the recipe name and
 * requirementIndex. Catalyst edits are instead written into pendingRequirement, and recipe options
 * into recipeOptionsDraft, until the editor saves.
 
 * Client screen for editing the recipes in a machine JSON document. It combines a main list view,
 * a type picker, a resource picker, a requirement editor and several modal panels: trigger, batch,
 * selector, smart interface, recipe options, controller appearance and name preview. Each panel
 * has a boolean flag, and every open or close method sets its flag before calling syncMainWidgets,
 * so the main widgets hide while any panel is open. Picker picks are routed by pickerReplacing and
 * groupPickerIndex into a new draft, a replacement in pendingRequirement, or an ingredient-group
 * candidate. Edits go out through submitMutation, and while the menu's saves() is pending, main
 * widgets stay inactive and some panels refuse to open or close.
 
 * Drives the machine editor screen's recipe and requirement editing. It opens a recipe-options
 * draft, or a deep-copied working requirement kept in pendingRequirement, after screening out
 * requirements the sub-editors cannot edit. It also manages ingredient-group drafts: candidate
 * selection, scrolling, amount/max/weight fields and the item picker. Catalyst groups additionally
 * open modifier and tooltip panels. Mode flags (editorOpen, pickerOpen, modifiersOpen,
 * catalystTooltipsOpen) are always changed together with the matching visibility calls, so the
 * flag and the shown widgets stay in step.
 
 * Implements a client-side container screen that edits one machine recipe: its duration and
 * display name, or a single requirement chosen through a searchable item, fluid or tag picker.
 * beginRequirementDraft builds a requirement draft from a picker choice and opens the editor.
 * setEditorVisible then places the widgets and enables or disables them for the kind of
 * requirement, and saveEditor parses the fields and either submits a change or writes into the
 * recipe JSON. Any pending save reported by f_97732_.saves() locks most widgets until it finishes.
 * pickerItems filters the registries for the picker and caches the result per query and mode.
 
 * Runs a client-side editor for machine definitions kept as a JSON document. The player picks a
 * machine, then one of its recipes, then one of its requirements by index, and edits are turned
 * into mutation packets. Every change goes through submitMutation, which allows one save at a time
 * on f_97732_'s saves() and sends the mutation tagged with the revision of the current snapshot.
 * m_181908_ later takes the finished result, closes option panels, reloads the document and
 * restores the selection. Every accessor clamps the selection indices, so a lookup returns the
 * nearest entry or null instead of failing.
 
 * Client screen for editing machine definitions held as JSON. It shows a machine list, the
 * selected machine's recipes, and the selected recipe's input and output requirements, along with
 * many modal panels and overlays. Mouse handlers convert screen coordinates into panel-relative
 * ones and hit-test fixed regions laid out in 22-pixel rows. The drawing methods paint those same
 * regions, so a layout change must be made in both places. Boolean open flags form a priority
 * chain: a pending save on the menu, or any open panel, takes input before the lists are
 * considered. Deletions go out through submitMutation as packets rather than editing the JSON
 * here.
 
 * Draws the parts of the machine recipe editor screen that show a recipe's requirements: a
 * three-row list of requirements, a searchable picker for items, fluids or tags, a title panel for
 * choosing a new requirement's type, and the panel for editing one requirement or the recipe's own
 * settings. Every row works from the requirement's JSON object in recipeRequirements(), so how it
 * is shown is chosen by checking which keys the object has. requirementIndex, the picker flags and
 * saveStatus are shared state: other code sets them, and these draw methods only read them.
 
 * Draws and handles keys for a container screen that edits machine recipes and their requirements,
 * which are held as JSON objects. Many boolean fields record which modal overlay is open.
 * Rendering and Escape handling both read those flags in a fixed priority, so only the topmost
 * overlay draws its tooltips or gets closed. Scroll offsets are shared between drawing and the
 * hover hit tests, so the row arithmetic in both must stay in step. stackFor turns any requirement
 * JSON into one representative ItemStack to use as its icon.
 
 * Draws hover tooltips for the recipe requirement lists of a machine editor screen. Each method
 * makes the mouse position relative to f_97735_ and f_97736_ and maps it to a row of the input
 * list (top 39) or the output list (top 131). It then adds the scroll offset and looks the row up
 * through sideIndices to get an entry of recipeRequirements. Lines are shown only when the
 * matching editor class recognises that kind of requirement. Every method returns early while any
 * overlay flag it checks is set, so no tooltip draws over an open overlay; the group tooltip also
 * covers rows inside the group editor.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import garsavel.modularmachinery.client.ClientMachineEditorSnapshot;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.CatalystEditor;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.EditorSaveState;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.ItemTagSelection;
import garsavel.modularmachinery.common.editor.MachineEditorSnapshot;
import garsavel.modularmachinery.common.editor.MachineNameFormatting;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.editor.RecipeTooltipEditor;
import garsavel.modularmachinery.common.editor.RequirementResourceSelection;
import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.network.PktMachineEditorControllerSettings;
import garsavel.modularmachinery.common.network.PktMachineEditorDurability;
import garsavel.modularmachinery.common.network.PktMachineEditorFluidTick;
import garsavel.modularmachinery.common.network.PktMachineEditorFuel;
import garsavel.modularmachinery.common.network.PktMachineEditorIngredientGroup;
import garsavel.modularmachinery.common.network.PktMachineEditorRecipeOptions;
import garsavel.modularmachinery.common.network.PktMachineEditorRequest;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementAdd;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementBatch;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementTrigger;
import garsavel.modularmachinery.common.network.PktMachineEditorSelector;
import garsavel.modularmachinery.common.network.PktMachineEditorSmartInterface;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A single container screen that holds several overlapping layers (main view, requirement editor,
 * type picker, item picker, option panels). Each layer is shown or hidden through a boolean flag
 * and its widget list, not through separate screens.
 */
public final class ScreenMachineEditor extends AbstractContainerScreen<MenuMachineEditor> {
    /**
     * Layout constants. The three list columns sit side by side with small gaps: the machine
     * column ends at 8 + 137 = 145 before the recipe column at 148, and the recipe column ends at
     * 148 + 130 = 278 before the requirement column at 282. That column ends at 434, leaving 6 of
     * the 440 width.
     */
    private static final int WIDTH = 440;
    private static final int HEIGHT = 260;
    private static final int ROW_HEIGHT = 22;
    private static final int LIST_TOP = 22;
    private static final int LIST_BOTTOM = 162;
    private static final int MACHINE_X = 8;
    private static final int MACHINE_W = 137;
    private static final int RECIPE_X = 148;
    private static final int RECIPE_W = 130;
    private static final int REQUIREMENT_X = 282;
    private static final int REQUIREMENT_W = 152;

    /**
     * Each side area places its first row 17 below its header (22 to 39 for inputs, 114 to 131 for
     * outputs).
     */
    private static final int INPUT_HEADER_Y = 22;
    private static final int INPUT_TOP = 39;
    private static final int OUTPUT_HEADER_Y = 114;
    private static final int OUTPUT_TOP = 131;
    private static final int SIDE_ROWS = 3;
    private static final int REQUIREMENT_BOTTOM = 208;

    /**
     * The picker is centred horizontally: 58 + 324 = 382 leaves 58 on the right of the 440 width.
     * Vertically, 18 + 220 = 238 leaves 22 below it within the 260 height.
     */
    private static final int PICKER_X = 58;
    private static final int PICKER_Y = 18;
    private static final int PICKER_W = 324;
    private static final int PICKER_H = 220;
    private static final int PICKER_PADDING = 8;
    private static final int PICKER_SEARCH_Y = 25;
    private static final int PICKER_SEARCH_H = 20;
    private static final int PICKER_LIST_Y = 62;
    private static final int PICKER_ROW_H = 23;
    private static final int PICKER_ROWS = 6;
    private static final int GROUP_TOP = 64;
    private static final int GROUP_ROW_H = 24;
    private static final int GROUP_ROWS = 4;

    /**
     * Root JSON being edited; createRecipe reads defaultRecipeParallelized from it and treats a
     * missing key as true.
     *
     * Working copy built by MachineEditorSnapshot.withLocalDrafts from the latest snapshot and the
     * previous copy, so local drafts survive a reload.
     */
    private JsonObject document;

    /**
     * Selected positions in machines(), recipes() and recipeRequirements(); they may run past the
     * array, because each accessor clamps them before use.
     *
     * Selection indices into machines(), recipes() and the selected recipe's full requirement
     * array. requirementIndex is a position in recipeRequirements(), not a visible row, because
     * rows map to it through sideIndices.
     */
    private int machineIndex;

    /**
     * Index into the machine's recipes array; createRecipe points it at the newly appended draft.
     */
    private int recipeIndex;

    /**
     * Index of the selected requirement within the current recipe. The selector, batch and trigger
     * callbacks read it when they fire, so it must still point at the same requirement by the time
     * a panel is saved.
     *
     * Index into the selected recipe's requirements; openSmartInterface stores a negative value
     * here when a new condition is being added.
     *
     * Position in recipeRequirements() of the requirement being edited; assigned only when an
     * existing requirement's editor opens successfully.
     *
     * Index into the full recipeRequirements() array, not into a side's filtered index list;
     * drawRequirementSide compares each row's real index against it to highlight and recolour the
     * selected row.
     */
    private int requirementIndex;

    /**
     * The machine and recipe lists show visibleRows() rows and each requirement side shows 3;
     * clampScroll keeps these offsets in range.
     *
     * Each scroll field holds the first visible row of its list and is only changed through
     * clampScroll, given the list size and the visible row count.
     */
    private int machineScroll;

    /**
     * Row offsets of the recipe, input and output lists; createRecipe resets both requirement
     * lists to 0.
     *
     * Each scroll field is the index of the first visible row; hover code adds the row under the
     * mouse to it to find the list entry.
     */
    private int recipeScroll;

    /**
     * inputScroll and outputScroll are row offsets added to the hovered visible row to get a
     * position in sideIndices; groupScroll does the same for rows of the group editor.
     */
    private int inputScroll;
    private int outputScroll;
    private EditBox amount;
    private EditBox chance;
    private EditBox duration;
    private EditBox pickerSearch;
    private EditBox localizedName;
    private EditBox recipeDisplayName;
    private Button editorSave;
    private Button editorCancel;
    private Button pickerCancel;
    private Button namePreviewClose;
    private Button recipeNamePreview;
    private Button recipeAdvanced;

    /**
     * Each panel field is final and built once, but its init is called again on every rebuild so
     * it can re-register its widgets at the new origin.
     */
    private final RecipeOptionsPanel recipeOptionsPanel = new RecipeOptionsPanel();

    /**
     * Recipe options returned by recipeOptionsPanel. The save callback only stores them here and
     * closes the panel; nothing is sent to the server at that point.
     *
     * When non-null, openRecipeOptions reopens the panel with this draft instead of rereading the
     * recipe.
     *
     * Stays null unless advanced options were applied, in which case saveEditor reads the options
     * from the current recipe.
     *
     * Priority, batch and JEI settings of an existing recipe; while it is null the recipe panel
     * shows the colour-code hint instead.
     */
    private RecipeOptionsEditor.Options recipeOptionsDraft;

    /**
     * Each open flag gates one panel or overlay. While it is set, wheel and click input go to that
     * panel first and the main labels are not drawn.
     */
    private boolean recipeOptionsOpen;
    private Button requirementReselect;
    private boolean pickerOpen;

    /**
     * True when the type picker was opened for outputs; it hides input-only types and makes
     * chooseItemTag, chooseDurability and beginFuelDraft return early.
     *
     * Passed to the create calls in beginRequirementDraft as the input or output direction of the
     * new requirement.
     */
    private boolean pickerOutput;
    private boolean typePickerOpen;

    /**
     * Picks the registry the picker lists when pickerTags is off: FLUID draws fluids, any other
     * type draws items.
     */
    private BasicRequirementType pickerType = BasicRequirementType.ITEM;

    /**
     * Picker mode modifiers layered on pickerType; openTypePicker and the choose methods reset
     * them so one choice never leaks into the next.
     */
    private boolean pickerTags;

    /**
     * pickerDurability limits items and tag members to those DurabilityEditor.damageable accepts.
     * pickerFluidTick makes beginRequirementDraft use FluidTickEditor.
     */
    private boolean pickerDurability;
    private boolean cachedPickerDurability;
    private boolean pickerFluidTick;
    private Button durabilityType;
    private Button durabilityTagType;
    private Button fuelType;
    private Button smartType;
    private final SmartInterfacePanel smartPanel = new SmartInterfacePanel();
    private boolean smartOpen;
    private EditBox toolDamage;
    private Button itemTagType;
    private Button ingredientGroupType;
    private Button catalystType;
    private Button catalystModifiers;
    private Button catalystTooltips;
    private boolean modifiersOpen;
    private boolean catalystTooltipsOpen;
    private final CatalystTooltipPanel catalystTooltipPanel = new CatalystTooltipPanel();
    private final CatalystModifierPanel modifierPanel = new CatalystModifierPanel();
    private final SelectorBindingPanel selectorPanel = new SelectorBindingPanel();
    private boolean selectorOpen;
    private boolean batchOpen;
    private final RequirementBatchPanel batchPanel = new RequirementBatchPanel();
    private Button requirementBatch;
    private Button requirementTrigger;
    private boolean triggerOpen;
    private final RequirementTriggerPanel triggerPanel = new RequirementTriggerPanel();
    private Button selectorBinding;

    /**
     * Widgets for the candidate-group editor. They are added here so they can be shown or hidden
     * together; the list is cleared and refilled on every rebuild.
     */
    private final List<AbstractWidget> groupWidgets = new ArrayList<>();
    private Button groupUp;
    private Button groupDown;
    private Button groupAddItem;
    private Button groupAddTag;
    private EditBox groupMax;
    private EditBox groupWeight;

    /**
     * The selected entry of groupItems(). groupUp is enabled only when it is above 0, and
     * groupDown only when it is below size minus one. For example, with index 2 of 3 items,
     * groupDown turns off.
     *
     * groupIndex selects the groupItems() entry whose amount is being edited, and groupScroll is
     * the first group row shown.
     *
     * Index of the selected candidate in the group list; it drives the row highlight, the weight
     * share calculation and the "n/total" counter.
     */
    private int groupIndex;
    private int groupScroll;

    // -2: picker is not targeting an ingredient group, -1: append a new candidate, >= 0: replace that candidate
    //
    // Candidate slot the group picker targets; a negative value means a new candidate is being
    // added rather than an existing one replaced.
    private int groupPickerIndex = -2;

    /**
     * Requirement being drafted or edited. The catalyst tooltip and modifier callbacks write
     * straight into it, so it must be non-null whenever either of those panels can be saved.
     *
     * Draft requirement under edit; a replacement pick swaps it for the result of
     * RequirementResourceSelection.replace, and openSmartInterface clears it.
     *
     * Working copy of the requirement under edit; null whenever no requirement editor is open or a
     * copy was rejected.
     *
     * Holds the draft built by beginRequirementDraft while addingRequirement is set.
     *
     * Staged requirement that requirement() returns ahead of the selected array entry; sendEdit
     * copies it for durability and ingredient group edits.
     */
    private JsonObject pendingRequirement;

    /**
     * True while the draft is new rather than an existing requirement; saveSmartInterface then
     * sends -1 as the index.
     *
     * When set, special kinds are sent with index -1 and plain kinds as an add packet, and a
     * successful save reselects the slot just past the current last requirement.
     */
    private boolean addingRequirement;

    /**
     * True while the item picker is replacing an existing requirement rather than adding a new
     * one. It is one of the states in which requirement drafts are restored after a rebuild.
     *
     * Set by openReplacementPicker; closePicker reads it to decide whether to return to the
     * editor, then clears it.
     *
     * Only changes the picker title between replacing and choosing; the overlay draws the same
     * either way.
     */
    private boolean pickerReplacing;
    private boolean editorOpen;
    private boolean editorRecipe;

    /**
     * Each flag is set while its overlay is open. The fuel, durability and list-group tooltips
     * check only the first seven flags; the selector tooltip adds selectorOpen, batchOpen and
     * triggerOpen, and the smart and fluid tooltips add smartOpen as well.
     */
    private boolean colorOpen;
    private final ControllerAppearancePanel controllerAppearance = new ControllerAppearancePanel();
    private boolean namePreviewOpen;

    /**
     * Whether the name preview concerns the recipe; closeNamePreview uses it to reopen the editor
     * and choose which edit box goes to m_7522_.
     */
    private boolean namePreviewRecipe;

    /**
     * Index of the first visible picker row in pickerItems(); six rows show from here.
     */
    private int pickerScroll;

    /**
     * Snapshot text last applied; m_181908_ compares against it to reload when the menu's copy
     * changes while no save is pending.
     */
    private String loadedSnapshot;

    /**
     * Cleared at the start of every rebuild, so a click recorded before the rebuild does not carry
     * over.
     *
     * Recipe id and timestamp of the last single recipe click, kept for double-click detection.
     * Any other click or scroll clears the id, so an unrelated action between two clicks cannot
     * complete a double click.
     */
    private String lastClickedRecipeId;
    private long lastRecipeClickTime;

    /**
     * The main and type lists hold only the widgets built by the latest rebuild, because each
     * rebuild clears them first.
     *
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
     *
     * Starts null, while the computed query is never null, so the first pickerItems call always
     * rebuilds the list.
     */
    private String cachedPickerQuery;
    private BasicRequirementType cachedPickerType;
    private boolean cachedPickerTags;

    /**
     * Starts as an empty immutable list, so it is non-null before any picker results are stored.
     */
    private List<ResourceLocation> cachedPickerResults = List.of();

    /**
     * Cleared together with saveFailed whenever a panel opens.
     *
     * Status text and failure flag shown under the lists and handed to the panels that draw save
     * feedback; saveFailed picks the text colour.
     *
     * Empty means no save has been tried, and then the editor panels show a hint in its place.
     *
     * A blank status makes the group editor show its default hint instead.
     */
    private String saveStatus = "";
    private boolean saveFailed;

    /**
     * Both are captured by submitMutation and applied in m_181908_ only when that save succeeds.
     */
    private boolean closeAfterSave;
    private int savedRequirementIndex;

    public ScreenMachineEditor(MenuMachineEditor menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Both fields receive the fixed layout size before any widget placement that reads them.
        f_97726_ = WIDTH;
        f_97727_ = HEIGHT;
        // A malformed string makes the parse throw, and valid JSON that is not an object makes
        // getAsJsonObject throw. Both are RuntimeExceptions and land in the fallback.
        try {
            document = JsonParser.parseString(menu.snapshot()).getAsJsonObject();
        } catch (RuntimeException ignored) {
            // The fallback still carries a "machines" array, so code reading that key finds an
            // empty list rather than nothing.
            document = new JsonObject();
            document.add("machines", new JsonArray());
        }
        // The raw snapshot text is stored even when parsing failed, so it always reflects what the
        // menu supplied rather than the fallback document.
        loadedSnapshot = menu.snapshot();
        // Runs last, after the document and snapshot text are both set.
        ClientMachineEditorSnapshot.menuOpened(menu);
    }

    /**
     * Runs on first open and again whenever the screen is re-initialised. It creates new widgets
     * at offsets from the origin f_97735_, f_97736_ and then restores visibility and unsaved text
     * from the fields.
     */
    @Override
    protected void m_7856_() {
        // The draft strings are read below before the fields are given new EditBox objects;
        // reading them afterwards would only return the empty new boxes. A null field means this
        // is the first build, and that draft is skipped.
        lastClickedRecipeId = null;
        // Keep unsaved text across re-initialisation (e.g. window resize)
        String draft = localizedName == null ? null : localizedName.m_94155_();
        String recipeDraft = recipeDisplayName == null ? null : recipeDisplayName.m_94155_();
        String durationDraft = duration == null ? null : duration.m_94155_();
        String amountDraft = amount == null ? null : amount.m_94155_();
        String chanceDraft = chance == null ? null : chance.m_94155_();
        String damageDraft = toolDamage == null ? null : toolDamage.m_94155_();
        String maxDraft = groupMax == null ? null : groupMax.m_94155_();
        String weightDraft = groupWeight == null ? null : groupWeight.m_94155_();
        String searchDraft = pickerSearch == null ? null : pickerSearch.m_94155_();
        // The superclass call is made after the drafts are captured and before any widget is
        // added, so the new widgets belong to the rebuilt screen.
        super.m_7856_();
        // Without clearing, the lists would keep the widgets from the previous build alongside the
        // new ones, and visibility toggles would act on stale copies.
        mainWidgets.clear();
        typeWidgets.clear();
        groupWidgets.clear();

        // amount and duration sit at the same spot (origin + 170, + 104, 86×18). Which one the
        // user sees depends on whether a requirement or a recipe is being edited.
        amount = new EditBox(f_96547_, f_97735_ + 170, f_97736_ + 104, 86, 18, Component.m_237113_("数量"));
        amount.m_94199_(10);
        // The digit-only filter accepts the empty string, because allMatch on no characters is
        // true, so the box can be cleared. The length cap is ten characters.
        amount.m_94153_(value -> value.chars().allMatch(Character::isDigit));
        m_142416_(amount);
        chance = new EditBox(f_96547_, f_97735_ + 170, f_97736_ + 143, 86, 18, Component.m_237113_("概率"));
        chance.m_94199_(48);
        // chance and groupWeight use the decimalInput filter with a 48-character cap. Their
        // tooltips say they accept decimals and scientific notation.
        chance.m_94153_(ScreenMachineEditor::decimalInput);
        chance.m_257544_(Tooltip.m_257550_(Component.m_237113_("概率范围 0～1，支持小数和科学计数法")));
        m_142416_(chance);
        toolDamage = new EditBox(f_96547_, f_97735_ + 226, f_97736_ + 128, 120, 18, Component.m_237113_("每次扣耐久"));
        toolDamage.m_94199_(10);
        toolDamage.m_94153_(value -> value.chars().allMatch(Character::isDigit));
        toolDamage.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "每次使用扣除的耐久值，范围为 1～2000000000"
                        + "\n达到最大损伤后工具损坏；最后不足一次的剩余耐久仍算一次使用"
                        + "\n显式耐久扣除不受耐久附魔的随机减免影响")));
        m_142416_(toolDamage);
        groupMax = new EditBox(f_96547_, f_97735_ + 178, f_97736_ + 146, 44, 18, Component.m_237113_("最多数量"));
        groupMax.m_94199_(10);
        groupMax.m_94153_(value -> value.chars().allMatch(Character::isDigit));
        m_142416_(groupMax);
        groupWeight = new EditBox(f_96547_, f_97735_ + 260, f_97736_ + 146, 104, 18, Component.m_237113_("候选权重"));
        groupWeight.m_94199_(48);
        groupWeight.m_94153_(ScreenMachineEditor::decimalInput);
        // The tooltip's worked example: weights 2 and 1 give shares of 2/3 ≈ 66.67% and 1/3 ≈
        // 33.33% of the total weight 3. A weight of 0 drops that candidate from the draw.
        groupWeight.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "权重为非负数，支持小数和科学计数法"
                        + "\n权重 2 和 1 的抽中占比约为 66.67% 和 33.33%"
                        + "\n权重 0 的候选项不参与抽取"
                        + "\n占比按全部候选权重计算；实际抽取受输出空间影响"
                        + "\n整组产出概率另行判定，不计入此占比")));
        m_142416_(groupWeight);
        duration = new EditBox(f_96547_, f_97735_ + 170, f_97736_ + 104, 86, 18, Component.m_237113_("时间"));
        duration.m_94199_(10);
        duration.m_94153_(value -> value.chars().allMatch(Character::isDigit));
        m_142416_(duration);
        // The picker search box starts at origin + 66, + 43, which is the picker panel origin (58,
        // 18) plus an 8, 25 inset.
        pickerSearch = new EditBox(f_96547_, f_97735_ + 58 + 8, f_97736_ + 18 + 25, 308, 20, Component.m_237113_("搜索物品"));
        pickerSearch.m_94199_(200);
        pickerSearch.m_257771_(Component.m_237113_(pickerHint()));
        m_142416_(pickerSearch);

        // The settings callback sends controller colour and factory flags only when machine()
        // returns something, and it keys the packet by the machine's "name" string.
        controllerAppearance.init(f_96547_, f_97735_, f_97736_, w -> m_142416_(w), settings -> {
            if (machine() != null) {
                submitMutation(new PktMachineEditorControllerSettings(
                        machine().get("name").getAsString(), settings.color(), settings.factory()));
            }
        }, this::closeControllerAppearance);
        addMainWidget(Button.m_253074_(Component.m_237113_("控制器外观"), b -> openControllerAppearance())
                .m_252987_(f_97735_ + 8, f_97736_ + 174, 128, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("设置该机器普通／工厂控制器的外壳颜色，预览并保存\n新增机器或开启独立工厂控制器后需重启")))
                .m_253136_());

        localizedName = new EditBox(f_96547_, f_97735_ + 8, f_97736_ + 232, 114, 18, Component.m_237113_("显示名称"));
        localizedName.m_94199_(200);
        localizedName.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "名称支持 Minecraft 颜色和格式代码"
                        + "\n&0–&9、&a–&f：颜色"
                        + "\n&l：粗体  &o：斜体"
                        + "\n&n：下划线  &m：删除线"
                        + "\n&k：随机字符  &r：重置"
                        + "\n示例：&6&l合金熔炉&r")));
        addMainWidget(localizedName);
        recipeDisplayName = new EditBox(f_96547_, f_97735_ + 74, f_97736_ + 74, 292, 18, Component.m_237113_("配方显示名称"));
        recipeDisplayName.m_94199_(200);
        recipeDisplayName.m_257771_(Component.m_237113_("留空使用原配方 ID"));
        recipeDisplayName.m_257544_(Tooltip.m_257550_(Component.m_237113_("支持 &a 颜色、&l 粗体等格式代码；仅修改显示名称")));
        m_142416_(recipeDisplayName);

        // The first "+" starts adding a machine and the second creates a recipe. Both are main
        // widgets, so they hide with the main view.
        addMainWidget(Button.m_253074_(Component.m_237113_("+"), b -> machineAddHint())
                .m_252987_(f_97735_ + 126, f_97736_ + 2, 18, 18).m_253136_());
        addMainWidget(Button.m_253074_(Component.m_237113_("+"), b -> createRecipe())
                .m_252987_(f_97735_ + 260, f_97736_ + 2, 18, 18).m_253136_());

        // Both type-picker "+" buttons sit at x = 282 + 152 − 22 = 412. The one at y 19 opens the
        // picker with false and the one at y 111 opens it with true.
        addMainWidget(Button.m_253074_(Component.m_237113_("+"), b -> openTypePicker(false))
                .m_252987_(f_97735_ + 282 + 152 - 22, f_97736_ + 22 - 3, 18, 18).m_253136_());
        addMainWidget(Button.m_253074_(Component.m_237113_("+"), b -> openTypePicker(true))
                .m_252987_(f_97735_ + 282 + 152 - 22, f_97736_ + 114 - 3, 18, 18).m_253136_());
        addMainWidget(Button.m_253074_(Component.m_237113_("保存名称"), b -> saveMachineName())
                .m_252987_(f_97735_ + 126, f_97736_ + 231, 64, 20).m_253136_());
        addMainWidget(Button.m_253074_(Component.m_237113_("预览"), b -> openNamePreview())
                .m_252987_(f_97735_ + 194, f_97736_ + 231, 40, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("预览当前名称的颜色和格式，不会保存修改")))
                .m_253136_());
        // addMainWidget returns the widget it registers, so the button can be kept in a field. The
        // lambda reads requirementIndex at click time, not at build time.
        selectorBinding = addMainWidget(Button.m_253074_(Component.m_237113_("接口分组"), b -> openSelectorBinding(requirementIndex))
                .m_252987_(f_97735_ + 240, f_97736_ + 231, 60, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_(
                        "编辑选中需求的 selector-tag；也可右键需求行打开"
                                + "\n用于按结构标签选择物品、流体等接口，不是智能接口数值类型"
                                + "\n新建需求请先保存，再设置接口分组")))
                .m_253136_());
        requirementBatch = addMainWidget(Button.m_253074_(Component.m_237113_("批量设置"), b -> openRequirementBatch())
                .m_252987_(f_97735_ + 304, f_97736_ + 231, 60, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_(
                        "设置选中需求是否随批量放大；也可 Shift+右键需求行打开"
                                + "\n独立保存，不修改数量、概率、NBT 或接口分组"
                                + "\n催化剂保留默认每批一份；智能接口条件不支持此设置")))
                .m_253136_());
        requirementTrigger = addMainWidget(Button.m_253074_(Component.m_237113_("触发设置"), b -> openRequirementTrigger())
                .m_252987_(f_97735_ + 368, f_97736_ + 231, 64, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_(
                        "编辑一次性输入的触发 tick 与重复策略；Ctrl+右键需求也可打开"
                                + "\n新建需求请先保存；持续需求、催化剂、智能条件和输出不开放此入口")))
                .m_253136_());
        // The save, cancel and close buttons are built first and registered on separate lines.
        // They are not in mainWidgets, so the setEditorVisible and setPickerVisible calls below
        // control them.
        editorSave = Button.m_253074_(Component.m_237113_("保存"), b -> saveEditor())
                .m_252987_(f_97735_ + 170, f_97736_ + 177, 66, 20).m_253136_();
        editorCancel = Button.m_253074_(Component.m_237113_("取消"), b -> closeEditor())
                .m_252987_(f_97735_ + 240, f_97736_ + 177, 66, 20).m_253136_();
        // The close button's x is 58 + 324 − 8 − 44 = 330. That puts it 8 pixels inside the right
        // edge of a 324-wide picker panel starting at 58.
        pickerCancel = Button.m_253074_(Component.m_237113_("关闭"), b -> closePicker())
                .m_252987_(f_97735_ + 58 + 324 - 8 - 44, f_97736_ + 18 + 2, 44, 20).m_253136_();
        m_142416_(editorSave);
        m_142416_(editorCancel);
        m_142416_(pickerCancel);
        namePreviewClose = m_142416_(Button.m_253074_(Component.m_237113_("返回"), b -> closeNamePreview())
                .m_252987_(f_97735_ + 188, f_97736_ + 208, 64, 20).m_253136_());
        recipeNamePreview = m_142416_(Button.m_253074_(
                Component.m_237113_("预览名称"), b -> openNamePreview(true)).m_252987_(f_97735_ + 74, f_97736_ + 150, 76, 20).m_253136_());
        recipeAdvanced = m_142416_(Button.m_253074_(
                Component.m_237113_("高级设置"), b -> openRecipeOptions())
                .m_252987_(f_97735_ + 286, f_97736_ + 150, 80, 20).m_253136_());
        requirementReselect = m_142416_(Button.m_253074_(Component.m_237113_("重新选择"), b -> openReplacementPicker())
                .m_252987_(f_97735_ + 286, f_97736_ + 55, 72, 20)
                .m_253136_());

        // Basic types are laid out in a two-column grid
        for (BasicRequirementType type : BasicRequirementType.values()) {
            typeWidgets.add(m_142416_(Button.m_253074_(Component.m_237113_(type.label), b -> chooseType(type))
                    .m_252987_(f_97735_ + 105 + type.ordinal() % 2 * 118,
                            f_97736_ + 62 + type.ordinal() / 2 * 28,
                            112, 26).m_253136_()));
        }
        // The fixed type buttons that follow use the same 112×26 cells and two x columns as the
        // enum grid, and they go in typeWidgets so they show and hide with it.
        itemTagType = m_142416_(Button.m_253074_(Component.m_237113_("物品标签（输入）"), b -> chooseItemTag())
                .m_252987_(f_97735_ + 223, f_97736_ + 90, 112, 26)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("接受标签内任意物品；输出需选择具体物品")))
                .m_253136_());
        typeWidgets.add(itemTagType);
        ingredientGroupType = m_142416_(Button.m_253074_(Component.m_237113_("候选物品组（输入）"), b -> beginGroupDraft())
                .m_252987_(f_97735_ + 105, f_97736_ + 118, 112, 26)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("每份加工选择能付清的一项，可分别设置数量")))
                .m_253136_());
        typeWidgets.add(ingredientGroupType);
        catalystType = m_142416_(Button.m_253074_(Component.m_237113_("催化剂（可选输入）"), b -> beginCatalystDraft())
                .m_252987_(f_97735_ + 223, f_97736_ + 118, 112, 26)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("缺少时仍可加工；存在时应用修改器，按消耗概率扣除")))
                .m_253136_());
        typeWidgets.add(catalystType);
        durabilityType = m_142416_(Button.m_253074_(Component.m_237113_("工具耐久（输入）"), b -> chooseDurability(false))
                .m_252987_(f_97735_ + 105, f_97736_ + 146, 112, 26)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("按使用次数扣工具耐久；达到最大损伤后损坏")))
                .m_253136_());
        durabilityTagType = m_142416_(Button.m_253074_(Component.m_237113_("耐久标签（输入）"), b -> chooseDurability(true))
                .m_252987_(f_97735_ + 223, f_97736_ + 146, 112, 26)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("接受标签内可扣耐久的物品；不接受不可损坏物品")))
                .m_253136_());
        typeWidgets.add(durabilityType);
        typeWidgets.add(durabilityTagType);
        fuelType = m_142416_(Button.m_253074_(Component.m_237113_("熔炉燃料（输入）"), b -> beginFuelDraft())
                .m_252987_(f_97735_ + 105, f_97736_ + 174, 112, 26)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("按熔炉燃烧时间消耗任意燃料，支持混用；多余燃烧时间丢弃")))
                .m_253136_());
        typeWidgets.add(fuelType);
        smartType = m_142416_(Button.m_253074_(Component.m_237113_("智能接口数值（输入）"), b -> openSmartInterface(-1))
                .m_252987_(f_97735_ + 223, f_97736_ + 174, 112, 26)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_(
                        "选择机器已声明的数值类型，设置包含两端的匹配范围"
                                + "\n需先在机器定义中声明 smart-interface-types")))
                .m_253136_());
        typeWidgets.add(smartType);
        typeWidgets.add(m_142416_(Button.m_253074_(Component.m_237113_("流体/刻"), b -> chooseFluidTick())
                .m_252987_(f_97735_ + 105, f_97736_ + 202, 112, 26)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_(
                        "每个配方进度 tick 输入或输出指定流体，单位 mB/t"
                                + "\n批量倍率放大速率；缺流体或输出满时暂停，不设置概率")))
                .m_253136_()));
        // The cancel button is in typeWidgets too, so it hides whenever the type picker closes.
        typeWidgets.add(m_142416_(Button.m_253074_(Component.m_237113_("取消"), b -> closeTypePicker())
                .m_252987_(f_97735_ + 188, f_97736_ + 230, 64, 20)
                .m_253136_()));
        // Passing -1 to openGroupPicker means the picked item or tag is added as a new candidate
        // rather than placed at a given position.
        groupAddItem = m_142416_(Button.m_253074_(Component.m_237113_("+ 物品"), b -> openGroupPicker(false, -1))
                .m_252987_(f_97735_ + 238, f_97736_ + 24, 62, 20)
                .m_253136_());
        groupAddTag = m_142416_(Button.m_253074_(Component.m_237113_("+ 标签"), b -> openGroupPicker(true, -1))
                .m_252987_(f_97735_ + 304, f_97736_ + 24, 62, 20)
                .m_253136_());
        groupWidgets.add(groupAddItem);
        groupWidgets.add(groupAddTag);
        // Moving by -1 shifts the selected candidate up one place and +1 shifts it down one place.
        // The tooltips say that order sets priority.
        groupUp = m_142416_(Button.m_253074_(Component.m_237113_("↑"), b -> moveGroupCandidate(-1))
                .m_252987_(f_97735_ + 155, f_97736_ + 190, 26, 18)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("上移，提高优先顺序"))).m_253136_());
        groupDown = m_142416_(Button.m_253074_(Component.m_237113_("↓"), b -> moveGroupCandidate(1))
                .m_252987_(f_97735_ + 185, f_97736_ + 190, 26, 18)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("下移，降低优先顺序"))).m_253136_());
        groupWidgets.add(groupUp);
        groupWidgets.add(groupDown);
        catalystModifiers = m_142416_(Button.m_253074_(Component.m_237113_("修改器"), b -> openCatalystModifiers())
                .m_252987_(f_97735_ + 70, f_97736_ + 142, 134, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("编辑找到催化剂后应用的效果；缺少催化剂不阻止加工"
                        + "\n消耗概率 0 仍可生效，但不消耗催化剂")))
                .m_253136_());
        catalystTooltips = m_142416_(Button.m_253074_(Component.m_237113_("提示文字"), b -> openCatalystTooltips())
                .m_252987_(f_97735_ + 214, f_97736_ + 142, 150, 20)
                .m_257505_(Tooltip.m_257550_(Component.m_237113_("编辑当前催化剂在 JEI 中的悬停提示；按原文显示，不改变修改器")))
                .m_253136_());
        // The "tooltips" key is written only if it already exists or the new lines are non-empty.
        // Saving an empty list therefore never adds the key, but it replaces an existing list with
        // an empty array.
        catalystTooltipPanel.init(f_96547_, f_97735_, f_97736_, w -> m_142416_(w),
                    lines -> {
                        if (pendingRequirement.has("tooltips") || !lines.isEmpty()) {
                            JsonArray tips = new JsonArray();
                            lines.forEach(tips::add);
                            pendingRequirement.add("tooltips", tips);
                        }
                        closeCatalystTooltips();
                    }, this::closeCatalystTooltips);
        // The modifiers from the panel fully replace any earlier "modifiers" value on the pending
        // requirement before the panel closes.
        modifierPanel.init(f_96547_, f_97735_, f_97736_, w -> m_142416_(w), mods -> {
            pendingRequirement.add("modifiers", mods);
            closeCatalystModifiers();
        }, this::closeCatalystModifiers);
        // The trigger, batch and selector callbacks each send a packet keyed by the current
        // recipe's "name" and by requirementIndex as it stands when the panel is saved.
        triggerPanel.init(f_96547_, f_97735_, f_97736_, w -> m_142416_(w), (tick, repeat) ->
                submitMutation(new PktMachineEditorRequirementTrigger(recipe().get("name").getAsString(),
                        requirementIndex, tick, repeat)), this::closeRequirementTrigger);
        batchPanel.init(f_96547_, f_97735_, f_97736_, w -> m_142416_(w), policy ->
                submitMutation(new PktMachineEditorRequirementBatch(recipe().get("name").getAsString(),
                        requirementIndex, policy)), this::closeRequirementBatch);
        selectorPanel.init(f_96547_, f_97735_, f_97736_, w -> m_142416_(w), tag ->
                submitMutation(new PktMachineEditorSelector(recipe().get("name").getAsString(), requirementIndex, tag)),
                this::closeSelectorBinding);
        // The smart-interface panel hands saving and closing back to methods of this screen,
        // unlike the inline callbacks above.
        smartPanel.init(f_96547_, f_97735_, f_97736_, w -> m_142416_(w), this::saveSmartInterface, this::closeSmartInterface);
        recipeOptionsPanel.init(f_96547_, f_97735_, f_97736_, w -> m_142416_(w),
                options -> { recipeOptionsDraft = options; closeRecipeOptions(); }, this::closeRecipeOptions);

        // The open flags outlive the rebuild, so each layer is shown or hidden again to match.
        // Panels that take the menu's saves().pending() value receive it freshly on each rebuild.
        setEditorVisible(editorOpen);
        setPickerVisible(pickerOpen);
        setNamePreviewVisible(namePreviewOpen);
        controllerAppearance.setVisible(colorOpen, f_97732_.saves().pending());
        setTypePickerVisible(typePickerOpen);
        modifierPanel.setVisible(modifiersOpen);
        catalystTooltipPanel.setVisible(catalystTooltipsOpen);
        selectorPanel.setVisible(selectorOpen, f_97732_.saves().pending());
        batchPanel.setVisible(batchOpen, f_97732_.saves().pending());
        triggerPanel.setVisible(triggerOpen, f_97732_.saves().pending());
        smartPanel.setVisible(smartOpen, f_97732_.saves().pending());
        recipeOptionsPanel.setVisible(recipeOptionsOpen);
        // The fields are filled from the current data first, then the captured drafts are written
        // over them. This order is what lets unsaved text survive a rebuild.
        syncFields();
        syncMachineName();
        // The machine display name draft is always restored, whatever layer is open.
        if (draft != null) {
            localizedName.m_94144_(draft);
        }
        // Search text is restored only while the picker is open; otherwise the newly synced value
        // stays.
        if (pickerOpen && searchDraft != null) {
            pickerSearch.m_94144_(searchDraft);
        }
        // Requirement drafts come back only when a requirement, not a recipe, is being edited.
        // This matters because amount and duration share the same screen spot and hold different
        // kinds of value.
        if ((editorOpen || pickerReplacing || modifiersOpen || catalystTooltipsOpen) && !editorRecipe) {
            if (amountDraft != null) {
                amount.m_94144_(amountDraft);
            }
            if (chanceDraft != null) {
                chance.m_94144_(chanceDraft);
            }
            if (damageDraft != null) {
                toolDamage.m_94144_(damageDraft);
            }
            if (maxDraft != null) {
                groupMax.m_94144_(maxDraft);
            }
            if (weightDraft != null) {
                groupWeight.m_94144_(weightDraft);
            }
        }
        // Because && binds tighter than ||, the last term means the name preview is open and it is
        // previewing the recipe name. Recipe name and duration drafts are restored only for a
        // recipe edit in one of these three states.
        if (editorRecipe && (editorOpen || recipeOptionsOpen || namePreviewOpen && namePreviewRecipe)) {
            if (recipeDraft != null) {
                recipeDisplayName.m_94144_(recipeDraft);
            }
            if (durationDraft != null) {
                duration.m_94144_(durationDraft);
            }
        }
    }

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
            widget.f_93623_ = visible && !f_97732_.saves().pending();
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
        if (machine() == null || f_97732_.saves().pending()) return;
        colorOpen = true; saveStatus = ""; saveFailed = false;
        controllerAppearance.open(machine());
        controllerAppearance.setVisible(true, false);
        syncMainWidgets();
    }

    private void closeControllerAppearance() {
        if (f_97732_.saves().pending()) return;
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
                    if (groupItems().size() >= IngredientGroupEditor.MAX_CANDIDATES) throw new IllegalArgumentException("候选项已达上限");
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
                || f_97732_.saves().pending()) return;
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
        return !outputGroup() && !catalystGroup() ? GROUP_ROWS : 3;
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
        if (index < 0 && groupItems().size() >= IngredientGroupEditor.MAX_CANDIDATES) {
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

    public int requirementCount() { return sideIndices(false).size(); }

    /**
     * An item dropped on input row index re-picks that row's item in the row's editor and saves it,
     * as the player does there; a recipe the editor can't change is refused as the type picker
     * refuses it, and a requirement whose item can't be re-picked as the re-pick refuses it.
     */
    public void ghostItem(int index, ItemStack stack) {
        JsonObject current = recipe();
        List<Integer> inputs = sideIndices(false);
        if (index >= inputs.size()) return;
        if (isReadOnly(current)) {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(readOnlyReason(current)), true);
            }
            return;
        }
        closeEditor();
        requirementIndex = inputs.get(index);
        openRequirementEditor(requirementIndex);
        if (!editorOpen) return;
        try {
            pendingRequirement = RequirementResourceSelection.replace(pendingRequirement,
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        } catch (IllegalArgumentException invalid) {
            closeEditor();
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(invalid.getMessage()), true);
            }
            return;
        }
        saveEditor();
    }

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

    /**
     * Sends a delete for the selected requirement instead of editing the JSON here. It does
     * nothing when there is no recipe, the recipe is read-only, the index is outside
     * recipeRequirements(), or the recipe has no name. The packet identifies the recipe by that
     * name and the requirement by its position in the full array.
     */
    private void deleteRequirement() {
        JsonObject current = recipe();
        JsonArray all = recipeRequirements();
        if (current == null || isReadOnly(current)
            || requirementIndex < 0 || requirementIndex >= all.size()
            || !current.has("name")) return;
        // A recipe must keep at least one requirement
        if (all.size() == 1) {
            // With only one requirement left, a message is shown to the local player, if there is
            // one, and no packet is sent.
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(
                    "配方至少需要一个需求，请先添加替代需求，或删除整个配方"), true);
            }
            return;
        }
        // Action code 3 carries the recipe name and requirementIndex, with the remaining string
        // and boolean fields left empty or false.
        submitMutation(new ModularmachineryNetwork.PktMachineEditorAction((byte) 3,
            "", current.get("name").getAsString(), requirementIndex, "", false));
    }

    /**
     * Handles a wheel delta in priority order. A pending save swallows it, the batch and trigger
     * panels ignore it, and the first other open panel receives it. Only with nothing modal open
     * does it scroll a list.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (f_97732_.saves().pending()) {
            return true;
        }
        if (batchOpen || triggerOpen) {
            return true;
        }
        if (recipeOptionsOpen) {
            recipeOptionsPanel.scroll((int) mouseX - f_97735_, (int) mouseY - f_97736_, delta);
            return true;
        }
        if (smartOpen) {
            smartPanel.scroll(delta);
            return true;
        }
        if (selectorOpen) {
            selectorPanel.scroll(delta);
            return true;
        }
        if (catalystTooltipsOpen) {
            catalystTooltipPanel.scroll((int) mouseX - f_97735_, (int) mouseY - f_97736_, delta);
            return true;
        }
        if (modifiersOpen) {
            modifierPanel.scroll(delta);
            return true;
        }
        // A scroll can move a different recipe under the cursor, so the double-click candidate is
        // dropped.
        lastClickedRecipeId = null;
        int x = (int) mouseX - f_97735_;
        int y = (int) mouseY - f_97736_;
        int rows = visibleRows();
        // Picker rows occupy x 66..373 and y 80..217, with six rows visible. Math.signum reduces
        // any delta to one row per event, and a positive delta lowers the scroll.
        if (pickerOpen && x >= 66 && x < 374 && y >= 80 && y < 218) {
            pickerScroll = clampScroll(pickerScroll - (int) Math.signum(delta), pickerItems().size(), PICKER_ROWS);
            return true;
        }
        // The group list area is 24 pixels per row and grows with groupRows().
        if (editorOpen && editingGroup() && x >= 66 && x < 374 && y >= GROUP_TOP && y < GROUP_TOP + groupRows() * GROUP_ROW_H) {
            groupScroll = clampScroll(groupScroll - (int) Math.signum(delta), groupItems().size(), groupRows());
            return true;
        }
        // These overlays take no wheel input but still block the lists behind them.
        if (colorOpen || pickerOpen || editorOpen || namePreviewOpen || typePickerOpen) return true;
        // The machine and recipe columns share the band y 22..161, and visibleRows() sets how many
        // rows each shows.
        if (y >= 22 && y < 162) {
            if (x >= 8 && x < 145) {
                machineScroll = clampScroll(machineScroll - (int) Math.signum(delta), machines().size(), rows);
                return true;
            }
            if (x >= 148 && x < 278) {
                recipeScroll = clampScroll(recipeScroll - (int) Math.signum(delta), recipes().size(), rows);
                return true;
            }
        }
        // In the requirement column, y 131 and below scrolls outputs and anything higher scrolls
        // inputs. Each side shows three rows.
        if (x >= 282 && x < 434 && y >= 39 && y < 197) {
            boolean output = y >= 131;
            if (output) {
                outputScroll = clampScroll(outputScroll - (int) Math.signum(delta), sideIndices(true).size(), 3);
            } else {
                inputScroll = clampScroll(inputScroll - (int) Math.signum(delta), sideIndices(false).size(), 3);
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Click handling follows the wheel order, except that the colour panel is checked before the
     * pending-save check, so it still gets clicks while a save is pending. Open panels get left
     * clicks through their own click method first. Anything they do not consume goes to super, and
     * the click is still reported as handled.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (colorOpen) {
            super.m_6375_(mouseX, mouseY, button);
            return true;
        }
        if (f_97732_.saves().pending()) {
            return true;
        }
        if (batchOpen || triggerOpen) {
            super.m_6375_(mouseX, mouseY, button);
            return true;
        }
        if (recipeOptionsOpen) {
            if (button == 0 && recipeOptionsPanel.click((int) mouseX - f_97735_, (int) mouseY - f_97736_)) {
                return true;
            }
            super.m_6375_(mouseX, mouseY, button);
            return true;
        }
        if (smartOpen) {
            if (button == 0 && smartPanel.click((int) mouseX - f_97735_, (int) mouseY - f_97736_)) {
                return true;
            }
            super.m_6375_(mouseX, mouseY, button);
            return true;
        }
        if (selectorOpen) {
            if (button == 0 && selectorPanel.click((int) mouseX - f_97735_, (int) mouseY - f_97736_)) {
                return true;
            }
            super.m_6375_(mouseX, mouseY, button);
            return true;
        }
        if (catalystTooltipsOpen) {
            if (button == 0 && catalystTooltipPanel.click((int) mouseX - f_97735_, (int) mouseY - f_97736_)) {
                return true;
            }
            super.m_6375_(mouseX, mouseY, button);
            return true;
        }
        if (modifiersOpen) {
            if (button == 0 && modifierPanel.click((int) mouseX - f_97735_, (int) mouseY - f_97736_)) {
                return true;
            }
            super.m_6375_(mouseX, mouseY, button);
            return true;
        }
        // Remember the previous recipe click for double-click detection
        String previousRecipeId = lastClickedRecipeId;
        long previousClickTime = lastRecipeClickTime;
        // Cleared before any branch, so only the single-click path on a recipe row can set it
        // again.
        lastClickedRecipeId = null;
        if (namePreviewOpen) {
            super.m_6375_(mouseX, mouseY, button);
            return true;
        }
        // Right click on a requirement: ctrl opens triggers, shift opens batch, otherwise selector binding
        if (button == 1 && !pickerOpen && !editorOpen && !typePickerOpen) {
            // The right-click hit area spans x 282..415, leaving out the delete column at 416 and
            // above. For example, y = 160 targets the output side at row (160 − 131) / 22 = 1,
            // which is outputScroll + 1.
            int selectorX = (int) mouseX - f_97735_;
            int selectorY = (int) mouseY - f_97736_;
            boolean output = selectorY >= 131;
            int top = output ? 131 : 39;
            if (selectorX >= 282 && selectorX < 416 && selectorY >= top && selectorY < top + 66) {
                List<Integer> indices = sideIndices(output);
                int index = (output ? outputScroll : inputScroll) + (selectorY - top) / 22;
                if (index < indices.size()) {
                    if (m_96637_()) {
                        requirementIndex = indices.get(index);
                        openRequirementTrigger();
                    } else if (m_96638_()) {
                        requirementIndex = indices.get(index);
                        openRequirementBatch();
                    } else {
                        // Selector binding receives the requirement index directly, and unlike the
                        // other two branches it leaves requirementIndex unchanged here.
                        openSelectorBinding(indices.get(index));
                    }
                }
                return true;
            }
        }
        // Any non-left button that reaches here goes to super.
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (typePickerOpen) {
            super.m_6375_(mouseX, mouseY, button);
            return true;
        }
        int x = (int) mouseX - f_97735_;
        int y = (int) mouseY - f_97736_;
        if (pickerOpen) {
            if (x >= 66 && x < 374 && y >= 80 && y < 218) {
                // pickerY − 62 equals y − 80, so 23-pixel rows start at the top of the picker
                // area: y 80..102 is row 0 and y 103 is row 1. In tag mode the chosen id is
                // prefixed with "tag:".
                int pickerY = y - PICKER_Y;
                int row = (pickerY - PICKER_LIST_Y) / PICKER_ROW_H;
                List<ResourceLocation> items = pickerItems();
                int index = pickerScroll + row;
                if (index >= 0 && index < items.size()) {
                    selectPickerResource((pickerTags ? "tag:" : "") + items.get(index));
                    return true;
                }
            }
            // A click inside the picker frame but off the rows goes to super; a click outside the
            // frame is swallowed.
            if (x >= PICKER_X && x < PICKER_X + PICKER_W && y >= PICKER_Y && y < PICKER_Y + PICKER_H) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            return true;
        }
        // Clicks in the group list select an entry or, in the column from x 350, remove it.
        if (editorOpen && editingGroup() && x >= 66 && x < 374 && y >= GROUP_TOP && y < GROUP_TOP + groupRows() * GROUP_ROW_H) {
            int index = groupScroll + (y - GROUP_TOP) / GROUP_ROW_H;
            if (index >= groupItems().size()) {
                return true;
            }
            if (x >= 350) {
                // Removing an entry other than the edited one first stores the current amount. If
                // storing fails, the click changes nothing.
                if (index != groupIndex && !storeGroupAmount()) {
                    return true;
                }
                groupItems().remove(index);
                // Removing an entry before the selection shifts the selection down by one. With
                // groupIndex 3, removing index 1 leaves the same entry at index 2.
                if (index < groupIndex) {
                    groupIndex--;
                }
                selectGroupAmount();
            } else if (index != groupIndex && storeGroupAmount()) {
                groupIndex = index;
                selectGroupAmount();
            }
            return true;
        }
        // Other clicks while the editor is open go only to super, never to the lists behind it.
        if (editorOpen) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (y >= 22 && y < 162) {
            // Rows are 22 pixels tall. For example, y = 66 gives row 2, so the machine at
            // machineScroll + 2.
            int row = (y - 22) / 22;
            if (x >= 8 && x < 145) {
                int index = machineScroll + row;
                if (index < machines().size()) {
                    // x 127 and above is the × column drawn at x 131.
                    if (x >= 127) {
                        deleteMachine(index);
                        return true;
                    }
                    // The old recipe and requirement indices and scrolls belong to the previous
                    // machine's lists, so they are reset before the fields and name are synced.
                    machineIndex = index;
                    requirementIndex = 0;
                    recipeIndex = 0;
                    outputScroll = 0;
                    inputScroll = 0;
                    recipeScroll = 0;
                    syncFields();
                    syncMachineName();
                    return true;
                }
            } else if (x >= 148 && x < 278) {
                int index = recipeScroll + row;
                if (index < recipes().size()) {
                    JsonObject clickedRecipe = recipes().get(index).getAsJsonObject();
                    // On read-only recipes the × column does not delete, and the click falls
                    // through to selection.
                    if (x >= 260 && !isReadOnly(clickedRecipe)) {
                        recipeIndex = index;
                        deleteRecipe();
                        return true;
                    }
                    String clickedId = clickedRecipe.get("name").getAsString();
                    long now = Util.m_137550_();
                    // A double click needs the same row still selected, the same recipe id as the
                    // stored click, a time not earlier than that click, and a gap under 250.
                    // Clicks at 1000 and 1200 open the editor. At 1000 and 1300 the second click
                    // just becomes the new candidate.
                    boolean doubleClick = recipeIndex == index
                        && clickedId.equals(previousRecipeId)
                        && now >= previousClickTime
                        && now - previousClickTime < 250L;
                    // Requirement selection and side scrolls reset only when a different recipe is
                    // chosen.
                    if (recipeIndex != index) {
                        outputScroll = 0;
                        inputScroll = 0;
                        requirementIndex = 0;
                    }
                    recipeIndex = index;
                    syncFields();
                    // A double click stores no candidate, so a third click starts a fresh
                    // sequence.
                    if (doubleClick) {
                        openRecipeEditor();
                    } else {
                        lastClickedRecipeId = clickedId;
                        lastRecipeClickTime = now;
                    }
                    return true;
                }
            }
        }
        // Input rows cover y 39..104 and output rows y 131..196, three rows each. requirementIndex
        // is set first because deleteRequirement reads it. x 416 and above deletes; elsewhere the
        // row opens the requirement editor.
        if (x >= 282 && x < 434) {
            if (y >= 39 && y < 105) {
                List<Integer> indices = sideIndices(false);
                int index = inputScroll + (y - 39) / 22;
                if (index < indices.size()) {
                    requirementIndex = indices.get(index);
                    if (x >= 416) {
                        deleteRequirement();
                    } else {
                        openRequirementEditor(requirementIndex);
                    }
                    return true;
                }
            } else if (y >= 131 && y < 197) {
                List<Integer> indices = sideIndices(true);
                int index = outputScroll + (y - 131) / 22;
                if (index < indices.size()) {
                    requirementIndex = indices.get(index);
                    if (x >= 416) {
                        deleteRequirement();
                    } else {
                        openRequirementEditor(requirementIndex);
                    }
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Fills the frame and column backgrounds using the f_97735_ and f_97736_ offsets. It then
     * pushes the pose and translates by those offsets, so overlays draw in the same panel-relative
     * space the mouse handlers compute. Overlays drawn later paint over earlier ones, and the pop
     * at the end must stay paired with the push.
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_,
            -299883478);
        graphics.m_280509_(f_97735_ + 8, f_97736_ + 18, f_97735_ + 8 + 137, f_97736_ + 162 + 2,
            -13617603);
        graphics.m_280509_(f_97735_ + 148, f_97736_ + 18, f_97735_ + 148 + 130, f_97736_ + 162 + 2,
            -13617603);
        graphics.m_280509_(f_97735_ + 282, f_97736_ + 18, f_97735_ + 282 + 152, f_97736_ + 208,
            -13617603);
        graphics.m_280509_(f_97735_ + 6, f_97736_ + 213, f_97735_ + f_97726_ - 6, f_97736_ + 214,
            -10919573);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        if (pickerOpen) {
            drawPickerOverlay(graphics);
        }
        if (editorOpen) {
            drawEditorOverlay(graphics);
        }
        if (namePreviewOpen) {
            drawNamePreviewOverlay(graphics);
        }
        if (colorOpen) {
            controllerAppearance.draw(graphics, saveStatus, saveFailed);
        }
        if (typePickerOpen) {
            drawTypePickerOverlay(graphics);
        }
        if (modifiersOpen) {
            modifierPanel.draw(graphics);
        }
        if (catalystTooltipsOpen) {
            catalystTooltipPanel.draw(graphics);
        }
        if (batchOpen) {
            batchPanel.draw(graphics, saveStatus, saveFailed);
        }
        if (triggerOpen) {
            triggerPanel.draw(graphics, saveStatus, saveFailed);
        }
        if (selectorOpen) {
            selectorPanel.draw(graphics, saveStatus, saveFailed);
        }
        if (smartOpen) {
            smartPanel.draw(graphics, saveStatus, saveFailed);
        }
        if (recipeOptionsOpen) {
            recipeOptionsPanel.draw(graphics);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws labels and list rows in panel-relative coordinates. It is skipped whenever any overlay
     * or panel is open, so list text never shows over them.
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (colorOpen || pickerOpen || editorOpen || namePreviewOpen || typePickerOpen
            || modifiersOpen || catalystTooltipsOpen || selectorOpen || batchOpen
            || triggerOpen || smartOpen || recipeOptionsOpen) return;
        graphics.m_280614_(f_96547_, Component.m_237113_("机器"), 8, 6, 0xFFFFFF, false);
        graphics.m_280614_(f_96547_, Component.m_237113_("配方"), 148, 6, 0xFFFFFF, false);
        graphics.m_280614_(f_96547_, Component.m_237113_("需求"), 282, 6, 0xFFFFFF, false);
        drawMachineRows(graphics);
        drawRecipeRows(graphics);
        graphics.m_280614_(f_96547_, Component.m_237113_("单击选中，双击编辑"), 151, 174,
            -4669240, false);
        // The read-only notice appears only when the selected recipe is read-only.
        if (isReadOnly(recipe())) {
            graphics.m_280614_(f_96547_, Component.m_237113_("只读配方（悬停查看原因）"), 151, 190,
                -7416065, false);
        }
        drawRequirementRows(graphics);
        graphics.m_280614_(f_96547_, Component.m_237113_("名称"), 8, 218, 0xFFFFFF, false);
        graphics.m_280614_(f_96547_, Component.m_237113_("颜色 &a  粗体 &l  重置 &r"), 224, 218,
            -4669240, false);
        // The status line is trimmed to fit and coloured by saveFailed.
        graphics.m_280614_(f_96547_, Component.m_237113_(trim(saveStatus, 267)), 8, 201,
            saveFailed ? -34953 : -7405668, false);
    }

    /**
     * Draws up to visibleRows() machines from machineScroll, each at y = 22 + row × 22 to match
     * the click hit test. The selected row gets a highlight and a different title colour. The
     * title is localizedName when present, otherwise name, with name repeated beneath.
     */
    private void drawMachineRows(GuiGraphics graphics) {
        JsonArray all = machines();
        int rows = visibleRows();
        for (int row = 0; row < rows && machineScroll + row < all.size(); row++) {
            int index = machineScroll + row;
            int y = 22 + row * 22;
            if (index == machineIndex) {
                graphics.m_280509_(10, y - 2, 143, y + 20,
                    -10794456);
            }
            JsonObject entry = all.get(index).getAsJsonObject();
            String display = entry.has("localizedName") ? entry.get("localizedName").getAsString() : entry.get("name").getAsString();
            graphics.m_280614_(f_96547_, Component.m_237113_(trim(display, 125)), 15, y + 1,
                index == machineIndex ? -11414 : 0xFFFFFF, false);
            graphics.m_280614_(f_96547_, Component.m_237113_(trim(entry.get("name").getAsString(), 125)), 15, y + 12,
                -6445650, false);
            // The × drawn at x 131 sits inside the delete hit area, which starts at x 127.
            graphics.m_280614_(f_96547_, Component.m_237113_("×"), 131, y + 4,
                -43691, false);
        }
        drawScrollHint(graphics, all.size(), rows, machineScroll, 129, 149);
    }

    /**
     * Same layout as the machine rows. The title uses displayName unless it is missing or blank,
     * and falls back to name.
     */
    private void drawRecipeRows(GuiGraphics graphics) {
        JsonArray all = recipes();
        int rows = visibleRows();
        for (int row = 0; row < rows && recipeScroll + row < all.size(); row++) {
            int index = recipeScroll + row;
            int y = 22 + row * 22;
            if (index == recipeIndex) {
                graphics.m_280509_(150, y - 2, 276, y + 20,
                    -10794456);
            }
            JsonObject entry = all.get(index).getAsJsonObject();
            String display = entry.has("displayName") && !entry.get("displayName").getAsString().isBlank()
                ? entry.get("displayName").getAsString() : entry.get("name").getAsString();
            graphics.m_280614_(f_96547_, Component.m_237113_(trim(display, 100)), 155, y + 1,
                index == recipeIndex ? -11414 : 0xFFFFFF, false);
            graphics.m_280614_(f_96547_, Component.m_237113_(trim(entry.get("name").getAsString(), 100)), 155, y + 12,
                -6445650, false);
            // Read-only rows show a label instead of ×, matching the click handler, which never
            // deletes them.
            if (isReadOnly(entry)) {
                graphics.m_280614_(f_96547_, Component.m_237113_("只读"), 255, y + 4,
                    -7416065, false);
            } else {
                graphics.m_280614_(f_96547_, Component.m_237113_("×"), 264, y + 4,
                    -43691, false);
            }
        }
        drawScrollHint(graphics, all.size(), rows, recipeScroll, 262, 149);
    }

    private void drawRequirementRows(GuiGraphics graphics) {
        graphics.m_280614_(f_96547_, Component.m_237113_("输入"), 285, 22,
            -7416065, false);
        graphics.m_280614_(f_96547_, Component.m_237113_("输出"), 285, 114,
            -7405668, false);
        // The duration shows as "?" when there is no selected recipe or it has no duration field.
        String ticks = recipe() != null && recipe().has("duration") ? recipe().get("duration").getAsString() : "?";
        graphics.m_280614_(f_96547_, Component.m_237113_("→ " + ticks + "t"), 336, 104,
            -11414, false);
        // Inputs start at y 39 and outputs at y 131, the same tops the click and scroll handlers
        // use.
        drawRequirementSide(graphics, sideIndices(false), 39, inputScroll);
        drawRequirementSide(graphics, sideIndices(true), 131, outputScroll);
    }

    /**
     * Draws up to three rows of one side's requirements, starting at position scroll in indices,
     * which holds indices into recipeRequirements(). Rows are 22 pixels apart, so with top 40 and
     * scroll 1 over five indices, rows at y 40, 62 and 84 show indices[1] to indices[3].
     */
    private void drawRequirementSide(GuiGraphics graphics, List<Integer> indices, int top, int scroll) {
        JsonArray all = recipeRequirements();
        // Both bounds are needed: at most three rows, and no read past the end when fewer than
        // three remain after scroll.
        for (int row = 0; row < 3 && scroll + row < indices.size(); row++) {
            int index = indices.get(scroll + row);
            int y = top + row * 22;
            if (index == requirementIndex) {
                // The highlight reaches 2 pixels above and 19 below the row's text top, covering
                // the name line and the value line at y + 11.
                graphics.m_280509_(284, y - 2, 432, y + 19, -10794456);
            }
            JsonObject req = all.get(index).getAsJsonObject();
            // Energy has no item or fluid, so a small box with the text FE stands in for an icon.
            if (isEnergy(req)) {
                graphics.m_280509_(288, y + 1, 307, y + 19, -7640283);
                graphics.m_280614_(this.f_96547_, Component.m_237113_("FE"), 289, y + 5, 16777215, false);
            } else {
                ItemStack stack = stackFor(req);
                if (isFluid(req)) {
                    drawFluidIcon(graphics, ResourceLocation.m_135820_(req.get("fluid").getAsString()), 287, y + 1);
                } else if (!stack.m_41619_()) {
                    graphics.m_280480_(stack, 287, y - 1);
                }
            }
            // The key is what the label and the registry lookup start from: a group gets a summary
            // with its item count, otherwise the item id, then the fluid id, and FE when neither
            // exists.
            String key = IngredientGroupEditor.isGroup(req)
                    ? (CatalystEditor.isCatalyst(req) ? "催化剂（" : "output".equals(req.get("io-type").getAsString()) ? "随机物品组（" : "候选物品组（") + req.getAsJsonArray("items").size() + " 项）"
                    : req.has("item") ? req.get("item").getAsString()
                    : req.has("fluid") ? req.get("fluid").getAsString() : "FE";
            // Value order is energy per tick, then amount, shown as mB for fluids or as xN for
            // items; an object with neither shows nothing.
            String value = req.has("energyPerTick") ? req.get("energyPerTick").getAsString() + " FE/t"
                    : req.has("amount") ? isFluid(req) ? req.get("amount").getAsString() + " mB" : "x" + req.get("amount").getAsString()
                    : "";
            // The special kinds below each overwrite value, so when more than one check matches,
            // the last one wins.
            if (IngredientGroupEditor.isGroup(req)) {
                value = CatalystEditor.isCatalyst(req) ? "可选输入"
                        : "output".equals(req.get("io-type").getAsString()) ? "随机产出"
                        : "任选一项";
            }
            if (DurabilityEditor.isDurability(req)) {
                value = "使用 " + req.get("amount").getAsString() + " 次 · -"
                        + req.get("consumeDurability").getAsString();
            }
            if (FuelEditor.isFuel(req)) {
                value = req.get("time").getAsString() + " 燃烧 tick";
            }
            if (FluidTickEditor.isRate(req)) {
                value = req.get("amount").getAsString() + " mB/t";
            }
            if (SmartInterfaceEditor.isSmart(req)) {
                // A missing max shows the min twice, so a min of 5 alone reads [5, 5].
                value = "[" + req.get("min").getAsString() + ", " + (req.has("max")
                        ? req.get("max").getAsString() : req.get("min").getAsString()) + "]";
            }
            // For a tag the first four characters of the key are dropped, so a key of
            // tag:forge:ingots shows as #forge:ingots.
            String label = ItemTagSelection.isTag(req) ? "#" + key.substring(4) : key;
            if (FuelEditor.isFuel(req)) {
                label = "熔炉燃料（任意）";
            }
            if (SmartInterfaceEditor.isSmart(req)) {
                label = "智能接口：" + req.get("interface").getAsString();
            }
            // Group summaries and the plain FE key do not parse to a ResourceLocation, so the null
            // checks below leave their label unchanged.
            ResourceLocation id = ResourceLocation.m_135820_(key);
            // When the id is registered, the game's display name replaces the raw id, and this
            // overrides every label set above.
            if (isFluid(req) && id != null && BuiltInRegistries.f_257020_.m_7804_(id)) {
                label = new FluidStack(BuiltInRegistries.f_257020_.m_7745_(id), 1000).getDisplayName().getString();
            } else if (req.has("item") && id != null && BuiltInRegistries.f_257033_.m_7804_(id)) {
                label = BuiltInRegistries.f_257033_.m_7745_(id).m_7968_().m_41786_().getString();
            }
            // Rows with a selector tag lose 12 more pixels of text width, 92 instead of 104, to
            // make room for the marker drawn at x 406.
            int textWidth = 152 - (req.has("selector-tag") ? 60 : 48);
            graphics.m_280614_(this.f_96547_, Component.m_237113_(trim(label, textWidth)), 311, y,
                    index == requirementIndex ? -11414 : 16777215, false);
            // A chance of exactly 1 shows nothing; 0.25 appends "  25%", rounded to a whole
            // percent.
            String probability = req.has("chance") && req.get("chance").getAsFloat() != 1F
                    ? "  " + Math.round(req.get("chance").getAsFloat() * 100F) + "%" : "";
            graphics.m_280614_(this.f_96547_, Component.m_237113_(trim(value + probability, textWidth)), 311,
                    y + 11, -4669240, false);
            if (req.has("selector-tag")) {
                graphics.m_280614_(this.f_96547_, Component.m_237113_("组"), 406, y + 4, -7416065, false);
            }
            JsonObject selectedRecipe = recipe();
            // The delete cross shows unless the selected recipe carries editable set to false;
            // with no recipe, or no editable key, it is shown.
            if (selectedRecipe == null || !selectedRecipe.has("editable") || selectedRecipe.get("editable").getAsBoolean()) {
                graphics.m_280614_(this.f_96547_, Component.m_237113_("×"), 420, y + 4, -43691, false);
            }
        }
        // The scroll arrow appears only when the side has more rows than fit, placed 5 pixels
        // above the list's 66-pixel bottom.
        if (indices.size() > 3) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_("↕"), 420, top + 66 - 5,
                    -4669240, false);
        }
    }

    /**
     * Draws the picker over the whole screen: a dimmed backdrop, the panel, a title built from the
     * replacing, side and kind flags, a search hint, and six rows of 23 pixels from pickerItems().
     */
    private void drawPickerOverlay(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, WIDTH, HEIGHT, -1728053248);
        graphics.m_280509_(PICKER_X, PICKER_Y, PICKER_X + PICKER_W, PICKER_Y + PICKER_H, -14341583);
        graphics.m_280509_(66, 78, 374, 228, -13617603);
        graphics.m_280614_(this.f_96547_, Component.m_237113_((pickerReplacing ? "更换" : "选择")
                + (pickerOutput ? "输出" : "输入")
                + (pickerTags ? "物品标签" : pickerFluidTick ? "流体/刻" : pickerType.label)), 68, 26, 16777215, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(pickerTags ? "物品名 / 标签ID   @标签命名空间   #标签" : "名称 / ID   @模组ID   #标签"), 66, 67, -4669240, false);
        List<ResourceLocation> items = pickerItems();
        for (int row = 0; row < PICKER_ROWS && pickerScroll + row < items.size(); row++) {
            ResourceLocation id = items.get(pickerScroll + row);
            int y = 80 + row * PICKER_ROW_H;
            Component name;
            if (pickerTags) {
                // A tag has no single item, so a representative stack is drawn; in durability mode
                // it comes from DurabilityEditor so the icon suits that requirement.
                graphics.m_280480_(pickerDurability ? DurabilityEditor.representative("tag:" + id) : ItemTagSelection.representative("tag:" + id), 72, y + 2);
                name = Component.m_237113_("#" + id);
            } else if (pickerType == BasicRequirementType.FLUID) {
                drawFluidIcon(graphics, id, 72, y + 2);
                name = new FluidStack(BuiltInRegistries.f_257020_.m_7745_(id), 1000).getDisplayName();
            } else {
                ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
                graphics.m_280480_(stack, 72, y + 2);
                name = stack.m_41786_();
            }
            graphics.m_280614_(this.f_96547_, Component.m_237113_(trim(name.getString(), 276)), 96, y + 1, 16777215, false);
            // For tags the second line counts the members, only the damageable ones when in
            // durability mode; otherwise it shows the raw id.
            String detail = pickerTags
                    ? pickerDurability
                    ? ItemTagSelection.members(id).stream().filter(DurabilityEditor::damageable).count()
                            + " 种可扣耐久物品 · 图标仅示例" : ItemTagSelection.members(id).size() + " 种物品 · 接受任意一种（图标仅示例）" : id.toString();
            graphics.m_280614_(this.f_96547_, Component.m_237113_(trim(detail, 276)), 96, y + 12, -4669240, false);
        }
        if (items.isEmpty()) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_("没有匹配结果"), 72, 88, -4669240, false);
        }
        if (items.size() > 6) {
            // Shows the first visible row against the last possible first row: 10 items at scroll
            // 0 read 1/5, since 10 - 6 + 1 = 5.
            graphics.m_280614_(this.f_96547_, Component.m_237113_((pickerScroll + 1) + "/" + Math.max(1, items.size() - 6 + 1)), 330, 230, -4669240, false);
        }
    }

    /**
     * Draws only the backdrop, panel and side-specific title for choosing a new requirement's
     * type.
     */
    private void drawTypePickerOverlay(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, WIDTH, HEIGHT, -1728053248);
        graphics.m_280509_(88, 38, 352, 256, -14341583);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(pickerOutput
                ? "添加输出需求" : "添加输入需求"), 105, 50, 16777215, false);
    }

    /**
     * Draws a 16x16 fluid icon from the fluid's still texture in the block atlas; it draws nothing
     * if the id is null, is not a registered fluid, or has no still texture.
     */
    private void drawFluidIcon(GuiGraphics graphics, ResourceLocation id, int x, int y) {
        if (id == null || !BuiltInRegistries.f_257020_.m_7804_(id)) {
            return;
        }
        Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(id);
        IClientFluidTypeExtensions extension = IClientFluidTypeExtensions.of(fluid);
        ResourceLocation still = extension.getStillTexture();
        if (still == null) {
            return;
        }
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(still);
        int tint = extension.getTintColor();
        // The tint's red, green and blue bytes are scaled to 0..1, so 0xFF8000 gives 1, about 0.5
        // and 0; alpha is always 1, whatever the tint's top byte holds.
        graphics.m_280565_(x, y, 0, 16, 16, sprite,
                ((tint >> 16) & 0xFF) / 255F, ((tint >> 8) & 0xFF) / 255F, (tint & 0xFF) / 255F, 1F);
    }

    /**
     * Picks one of three panels: the group editor when editingGroup() is true, else the recipe
     * panel when editorRecipe is set, else the single-requirement panel.
     */
    private void drawEditorOverlay(GuiGraphics graphics) {
        if (editingGroup()) {
            drawGroupEditor(graphics);
            return;
        }
        if (editorRecipe) {
            graphics.m_280509_(0, 0, WIDTH, HEIGHT, -1728053248);
            graphics.m_280509_(58, 18, 382, 238, -14341583);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("编辑配方"), 70, 29, 16777215, false);
            if (recipe() != null) {
                graphics.m_280614_(this.f_96547_, Component.m_237113_(trim("ID：" +
                        recipe().get("name").getAsString(), 292)), 74, 47, -6445650, false);
            }
            graphics.m_280614_(this.f_96547_, Component.m_237113_("显示名称"), 74, 61, 16777215, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("运行时间(t)"), 74, 120, 16777215, false);
            // New recipes, or ones whose options draft has not loaded, get the formatting hint;
            // others get a one-line summary of priority, batching and JEI visibility.
            if (isNewRecipe(recipe()) || recipeOptionsDraft == null) {
                graphics.m_280614_(this.f_96547_, Component.m_237113_("颜色 &a  粗体 &l  重置 &r"), 74, 180, -4669240, false);
            } else {
                graphics.m_280614_(this.f_96547_, Component.m_237113_(trim("优先级 " + recipeOptionsDraft.priority() + " · 批量" +
                        (recipeOptionsDraft.parallelized() ? "开" : "关") + " · JEI " +
                        (recipeOptionsDraft.loadJEI() ? "显示" : "隐藏"), 292)),
                        74, 180, -7416065, false);
            }
            // A blank status shows the default hint; a failed save switches the colour, so
            // saveFailed is only read here together with saveStatus.
            graphics.m_280614_(this.f_96547_, Component.m_237113_(trim(saveStatus.isBlank()
                    ? "留空恢复原 ID；名称不影响配方匹配" : saveStatus, 292)), 74, 194,
                    saveFailed ? -34953 : -4669240, false);
            return;
        }
        graphics.m_280509_(0, 0, WIDTH, HEIGHT, -1728053248);
        graphics.m_280509_(70, 24, 370, 235, -14341583);
        graphics.m_280614_(this.f_96547_, Component.m_237113_((addingRequirement ? "添加" : "编辑")
                + (durabilityRequirement() ? "耐久需求"
                : fuelRequirement() ? "燃料需求"
                : FluidTickEditor.isRate(requirement()) ? "持续流体需求" : "需求")), 82, 35, 16777215, false);
        JsonObject req = requirement();
        String key = RequirementResourceSelection.key(req);
        // The shown id comes from the first case that matches: fuel always shows any:fuel, an
        // empty resource key means energy, otherwise the value under that key, or an empty string
        // if the object lacks it.
        String id = fuelRequirement() ? "any:fuel"
                : key.isEmpty() ? "能量 FE" : req.has(key) ? req.get(key).getAsString() : "";
        Component display = Component.m_237113_(id);
        // Parsing may give null for ids such as the energy text, which drawFluidIcon and the
        // registry check below both handle.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (isFluid(req)) {
            drawFluidIcon(graphics, location, 84, 58);
            if (location != null && BuiltInRegistries.f_257020_.m_7804_(location)) {
                display = new FluidStack(BuiltInRegistries.f_257020_.m_7745_(location), 1000).getDisplayName();
            }
        } else if (isEnergy(req)) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_("FE"), 84, 60, -11414, false);
        } else {
            ItemStack stack = stackFor(req);
            if (!stack.m_41619_()) {
                graphics.m_280480_(stack, 84, 58);
                display = stack.m_41786_();
            }
            // Tags and fuel overwrite any item name just set, so the panel names the whole group
            // rather than the sample stack's item.
            if (ItemTagSelection.isTag(req)) {
                display = Component.m_237113_("物品标签 #" + id.substring(4));
            }
            if (fuelRequirement()) {
                display = Component.m_237113_("任意熔炉燃料");
            }
        }
        graphics.m_280614_(this.f_96547_, Component.m_237113_(trim(display.getString(), 170)), 108, 54, 16777215, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(trim(id, 170)), 108, 68, -6445650, false);
        // The field labels change with the kind: durability has uses, damage per use and chance;
        // fuel has burn time and chance; other kinds share one amount label.
        if (durabilityRequirement()) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_("使用次数"), 108, 105, 16777215, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("每次扣耐久"), 108, 133, 16777215, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("扣耐久概率 0～1"), 108, 161, 16777215, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_(ItemTagSelection.isTag(req)
                    ? "仅接受可扣耐久成员；图标仅为示例" : "按使用次数扣耐久，不按件消耗"), 82, 87, -7416065, false);
        } else if (fuelRequirement()) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_("燃烧时间(t)"), 108, 108, 16777215, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("消耗概率 0～1"), 108, 147, 16777215, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("接受熔炉燃料；图标仅为示例"), 82, 87, -7416065, false);
        } else {
            graphics.m_280614_(this.f_96547_, Component.m_237113_(isEnergy(req)
                    ? "FE/t" : FluidTickEditor.isRate(req) ? "mB/t" : (isFluid(req) ? "流体(mB)" : "数量(个)")), 142, 108, 16777215, false);
            // Energy and per-tick fluid rates have no chance field, so the chance label is left
            // out for them.
            if (!isEnergy(req) && !FluidTickEditor.isRate(req)) {
                graphics.m_280614_(this.f_96547_, Component.m_237113_("概率 0～1"), 142, 147, 16777215, false);
            }
            if (FluidTickEditor.isRate(req)) {
                graphics.m_280614_(this.f_96547_, Component.m_237113_("随配方进度持续" + ("output".equals(req.get("io-type").getAsString())
                        ? "产出" : "消耗")), 82, 87, -7416065, false);
                graphics.m_280614_(this.f_96547_, Component.m_237113_("速率通常随批量放大；暂停时不处理"), 82, 139, -4669240, false);
                graphics.m_280614_(this.f_96547_, Component.m_237113_("1 tick = 1/20 秒；不设置概率"), 82, 153, -4669240, false);
            }
            if (ItemTagSelection.isTag(req)) {
                graphics.m_280614_(this.f_96547_, Component.m_237113_("接受标签内任意物品；图标仅为示例"), 82, 87, -7416065, false);
            }
        }
        // The requirement panel has its own hint and a width of 276 rather than 292, but
        // saveStatus and saveFailed work as in the recipe panel.
        graphics.m_280614_(this.f_96547_, Component.m_237113_(trim(saveStatus.isBlank()
                ? "点击保存后生效；取消放弃本次修改" : saveStatus, 276)), 82, 213, saveFailed ? -34953 : -4669240, false);
    }

    /**
     * The panel has three modes: output groups (a whole-group chance, then one weighted pick),
     * catalyst groups, and ordinary input groups where the first affordable candidate is taken.
     */
    private void drawGroupEditor(GuiGraphics graphics) {
        boolean output = outputGroup();
        graphics.m_280509_(0, 0, WIDTH, HEIGHT, 0x99000000);
        graphics.m_280509_(58, 18, 382, 248, 0xff252a31);
        graphics.m_280614_(f_96547_, Component.m_237113_(output ? "随机物品组 · 输出" : catalystGroup() ? "催化剂 · 可选输入" : "候选物品组 · 输入"), 70, 29, 0xffffff, false);
        graphics.m_280614_(f_96547_, Component.m_237113_(output ? "先判定整组产出概率，再按权重抽取一种" : catalystGroup() ? "存在时生效；概率控制消耗，缺少仍可加工" : "按顺序选择能付清的一项；每项数量独立"), 70, 50, 0xffb8c0c8, false);
        // The row background grows with groupRows(), ending 2 px below the last 24 px row.
        graphics.m_280509_(66, 62, 374, GROUP_TOP + groupRows() * GROUP_ROW_H, 0xff30363d);
        // The loop stops at whichever comes first, the visible row count or the end of the list;
        // with groupScroll 2, four rows and five items it draws indices 2, 3 and 4 only.
        for (int row = 0; row < groupRows() && groupScroll + row < groupItems().size(); row++) {
            int index = groupScroll + row;
            int y = GROUP_TOP + row * GROUP_ROW_H;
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
        graphics.m_280509_(0, 0, WIDTH, HEIGHT, 0x99000000);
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
            graphics.m_280649_(f_96547_, line, (WIDTH - f_96547_.m_92724_(line)) / 2, y, 0xffffff, false);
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
        // A focused text box keeps its keys, so typed letters never reach the container's
        // inventory-key handling.
        if (keyCode != 256 && m_7222_() instanceof EditBox box
                && (box.m_7933_(keyCode, scanCode, modifiers) || box.m_94204_())) {
            return true;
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
            int index = pickerScroll + (y - PICKER_Y - PICKER_LIST_Y) / PICKER_ROW_H;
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
        if (editorOpen && editingGroup() && relX >= 68 && relX < 350 && relY >= GROUP_TOP && relY < GROUP_TOP + groupRows() * GROUP_ROW_H) {
            int index = groupScroll + (relY - GROUP_TOP) / GROUP_ROW_H;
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
