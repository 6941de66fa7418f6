/*
 * Builds and rebuilds the client-side machine editor screen: text fields, buttons and a set of
 * pop-up panels for editing a machine's name, controller appearance, recipes and their
 * requirements. Every open/closed flag and draft object lives in fields, so when the widgets are
 * rebuilt the panels come back in the same state and typed text is carried over. Edits that the
 * server applies are sent through submitMutation as packets that carry the recipe name and
 * requirementIndex. Catalyst edits are instead written into pendingRequirement, and recipe options
 * into recipeOptionsDraft, until the editor saves.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.PktMachineEditorControllerSettings;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementBatch;
import garsavel.modularmachinery.common.network.PktMachineEditorRequirementTrigger;
import garsavel.modularmachinery.common.network.PktMachineEditorSelector;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

/**
 * A single container screen that holds several overlapping layers (main view, requirement editor,
 * type picker, item picker, option panels). Each layer is shown or hidden through a boolean flag
 * and its widget list, not through separate screens.
 */
public final class ScreenMachineEditor extends AbstractContainerScreen<MenuMachineEditor> {
    /**
     * Index of the selected requirement within the current recipe. The selector, batch and trigger
     * callbacks read it when they fire, so it must still point at the same requirement by the time
     * a panel is saved.
     */
    private int requirementIndex;
    private EditBox duration;
    private EditBox amount;
    private EditBox chance;
    private EditBox toolDamage;
    private EditBox groupMax;
    private EditBox groupWeight;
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
     */
    private RecipeOptionsEditor.Options recipeOptionsDraft;
    private boolean recipeOptionsOpen;
    private Button requirementReselect;
    private boolean pickerOpen;
    private boolean typePickerOpen;
    private Button durabilityType;
    private Button durabilityTagType;
    private Button fuelType;
    private Button smartType;
    private final SmartInterfacePanel smartPanel = new SmartInterfacePanel();
    private boolean smartOpen;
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
    /**
     * Requirement being drafted or edited. The catalyst tooltip and modifier callbacks write
     * straight into it, so it must be non-null whenever either of those panels can be saved.
     */
    private JsonObject pendingRequirement;
    /**
     * True while the item picker is replacing an existing requirement rather than adding a new
     * one. It is one of the states in which requirement drafts are restored after a rebuild.
     */
    private boolean pickerReplacing;
    private boolean editorOpen;
    private boolean editorRecipe;
    private boolean colorOpen;
    private final ControllerAppearancePanel controllerAppearance = new ControllerAppearancePanel();
    private boolean namePreviewOpen;
    private boolean namePreviewRecipe;
    /**
     * Cleared at the start of every rebuild, so a click recorded before the rebuild does not carry
     * over.
     */
    private String lastClickedRecipeId;
    /**
     * The main and type lists hold only the widgets built by the latest rebuild, because each
     * rebuild clears them first.
     */
    private final List<AbstractWidget> mainWidgets = new ArrayList<>();
    private final List<AbstractWidget> typeWidgets = new ArrayList<>();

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
        controllerAppearance.setVisible(colorOpen, ((MenuMachineEditor) f_97732_).saves().pending());
        setTypePickerVisible(typePickerOpen);
        modifierPanel.setVisible(modifiersOpen);
        catalystTooltipPanel.setVisible(catalystTooltipsOpen);
        selectorPanel.setVisible(selectorOpen, ((MenuMachineEditor) f_97732_).saves().pending());
        batchPanel.setVisible(batchOpen, ((MenuMachineEditor) f_97732_).saves().pending());
        triggerPanel.setVisible(triggerOpen, ((MenuMachineEditor) f_97732_).saves().pending());
        smartPanel.setVisible(smartOpen, ((MenuMachineEditor) f_97732_).saves().pending());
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

}
