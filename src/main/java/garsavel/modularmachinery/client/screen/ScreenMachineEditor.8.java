/*
 * Draws the parts of the machine recipe editor screen that show a recipe's requirements: a
 * three-row list of requirements, a searchable picker for items, fluids or tags, a title panel for
 * choosing a new requirement's type, and the panel for editing one requirement or the recipe's own
 * settings. Every row works from the requirement's JSON object in recipeRequirements(), so how it
 * is shown is chosen by checking which keys the object has. requirementIndex, the picker flags and
 * saveStatus are shared state: other code sets them, and these draw methods only read them.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import garsavel.modularmachinery.common.editor.BasicRequirementType;
import garsavel.modularmachinery.common.editor.CatalystEditor;
import garsavel.modularmachinery.common.editor.DurabilityEditor;
import garsavel.modularmachinery.common.editor.FluidTickEditor;
import garsavel.modularmachinery.common.editor.FuelEditor;
import garsavel.modularmachinery.common.editor.IngredientGroupEditor;
import garsavel.modularmachinery.common.editor.ItemTagSelection;
import garsavel.modularmachinery.common.editor.RecipeOptionsEditor;
import garsavel.modularmachinery.common.editor.RequirementResourceSelection;
import garsavel.modularmachinery.common.editor.SmartInterfaceEditor;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidStack;

public final class ScreenMachineEditor extends AbstractContainerScreen<MenuMachineEditor> {
    /**
     * Index into the full recipeRequirements() array, not into a side's filtered index list;
     * drawRequirementSide compares each row's real index against it to highlight and recolour the
     * selected row.
     */
    private int requirementIndex;
    /**
     * Priority, batch and JEI settings of an existing recipe; while it is null the recipe panel
     * shows the colour-code hint instead.
     */
    private RecipeOptionsEditor.Options recipeOptionsDraft;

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

    private boolean pickerOutput;
    /**
     * Picks the registry the picker lists when pickerTags is off: FLUID draws fluids, any other
     * type draws items.
     */
    private BasicRequirementType pickerType = BasicRequirementType.ITEM;
    private boolean pickerTags;
    private boolean pickerDurability;
    private boolean pickerFluidTick;
    private boolean addingRequirement;
    /**
     * Only changes the picker title between replacing and choosing; the overlay draws the same
     * either way.
     */
    private boolean pickerReplacing;
    private boolean editorRecipe;
    /**
     * Index of the first visible picker row in pickerItems(); six rows show from here.
     */
    private int pickerScroll;
    /**
     * Empty means no save has been tried, and then the editor panels show a hint in its place.
     */
    private String saveStatus = "";
    private boolean saveFailed;

    /**
     * Draws the picker over the whole screen: a dimmed backdrop, the panel, a title built from the
     * replacing, side and kind flags, a search hint, and six rows of 23 pixels from pickerItems().
     */
    private void drawPickerOverlay(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, 440, 260, -1728053248);
        graphics.m_280509_(58, 18, 382, 238, -14341583);
        graphics.m_280509_(66, 78, 374, 228, -13617603);
        graphics.m_280614_(this.f_96547_, Component.m_237113_((pickerReplacing ? "更换" : "选择")
                + (pickerOutput ? "输出" : "输入")
                + (pickerTags ? "物品标签" : pickerFluidTick ? "流体/刻" : pickerType.label)), 68, 26, 16777215, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(pickerTags ? "物品名 / 标签ID   @标签命名空间   #标签" : "名称 / ID   @模组ID   #标签"), 66, 67, -4669240, false);
        List<ResourceLocation> items = pickerItems();
        for (int row = 0; row < 6 && pickerScroll + row < items.size(); row++) {
            ResourceLocation id = items.get(pickerScroll + row);
            int y = 80 + row * 23;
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
        graphics.m_280509_(0, 0, 440, 260, -1728053248);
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
            graphics.m_280509_(0, 0, 440, 260, -1728053248);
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
        graphics.m_280509_(0, 0, 440, 260, -1728053248);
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
}
