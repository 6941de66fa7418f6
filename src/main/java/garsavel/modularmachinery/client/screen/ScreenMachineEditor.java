/*
 * A client container screen for a machine-editor menu that edits a JSON document of machines,
 * recipes and requirements. The constructor parses the menu's snapshot string into that document,
 * falling back to an object holding only an empty "machines" array when the text cannot be read as
 * a JSON object. It keeps the raw snapshot text and then reports the opened menu to
 * ClientMachineEditorSnapshot. Selection indices, scroll offsets, open flags and panel objects are
 * held as fields across the screen's lifetime.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.client.ClientMachineEditorSnapshot;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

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

    private JsonObject document;
    private int machineIndex;
    private int recipeIndex;
    private int requirementIndex;
    private int machineScroll;
    private int recipeScroll;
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
    private final RecipeOptionsPanel recipeOptionsPanel = new RecipeOptionsPanel();
    private RecipeOptionsEditor.Options recipeOptionsDraft;
    private boolean recipeOptionsOpen;
    private Button requirementReselect;
    private boolean pickerOpen;
    private boolean pickerOutput;
    private boolean typePickerOpen;
    private BasicRequirementType pickerType = BasicRequirementType.ITEM;
    private boolean pickerTags;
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
    private final List<AbstractWidget> groupWidgets = new ArrayList<>();
    private Button groupUp;
    private Button groupDown;
    private Button groupAddItem;
    private Button groupAddTag;
    private EditBox groupMax;
    private EditBox groupWeight;
    private int groupIndex;
    private int groupScroll;
    private int groupPickerIndex = -2;
    private JsonObject pendingRequirement;
    private boolean addingRequirement;
    private boolean pickerReplacing;
    private boolean editorOpen;
    private boolean editorRecipe;
    private boolean colorOpen;
    private final ControllerAppearancePanel controllerAppearance = new ControllerAppearancePanel();
    private boolean namePreviewOpen;
    private boolean namePreviewRecipe;
    private int pickerScroll;
    private String loadedSnapshot;
    private String lastClickedRecipeId;
    private long lastRecipeClickTime;
    private final List<AbstractWidget> mainWidgets = new ArrayList<>();
    private final List<AbstractWidget> typeWidgets = new ArrayList<>();
    private String cachedPickerQuery;
    private BasicRequirementType cachedPickerType;
    private boolean cachedPickerTags;
    /**
     * Starts as an empty immutable list, so it is non-null before any picker results are stored.
     */
    private List<ResourceLocation> cachedPickerResults = List.of();
    private String saveStatus = "";
    private boolean saveFailed;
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

}
