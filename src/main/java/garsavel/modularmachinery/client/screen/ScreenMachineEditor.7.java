/*
 * Client screen for editing machine definitions held as JSON. It shows a machine list, the
 * selected machine's recipes, and the selected recipe's input and output requirements, along with
 * many modal panels and overlays. Mouse handlers convert screen coordinates into panel-relative
 * ones and hit-test fixed regions laid out in 22-pixel rows. The drawing methods paint those same
 * regions, so a layout change must be made in both places. Boolean open flags form a priority
 * chain: a pending save on the menu, or any open panel, takes input before the lists are
 * considered. Deletions go out through submitMutation as packets rather than editing the JSON
 * here.
 */
package garsavel.modularmachinery.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import garsavel.modularmachinery.common.menu.MenuMachineEditor;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ScreenMachineEditor extends AbstractContainerScreen<MenuMachineEditor> {
    /**
     * Selection indices into machines(), recipes() and the selected recipe's full requirement
     * array. requirementIndex is a position in recipeRequirements(), not a visible row, because
     * rows map to it through sideIndices.
     */
    private int machineIndex;
    private int recipeIndex;
    private int requirementIndex;
    /**
     * Each scroll field holds the first visible row of its list and is only changed through
     * clampScroll, given the list size and the visible row count.
     */
    private int machineScroll;
    private int recipeScroll;
    private int inputScroll;
    private int outputScroll;
    private final RecipeOptionsPanel recipeOptionsPanel = new RecipeOptionsPanel();
    /**
     * Each open flag gates one panel or overlay. While it is set, wheel and click input go to that
     * panel first and the main labels are not drawn.
     */
    private boolean recipeOptionsOpen;
    private boolean pickerOpen;
    private boolean typePickerOpen;
    private boolean pickerTags;
    private final SmartInterfacePanel smartPanel = new SmartInterfacePanel();
    private boolean smartOpen;
    private boolean modifiersOpen;
    private boolean catalystTooltipsOpen;
    private final CatalystTooltipPanel catalystTooltipPanel = new CatalystTooltipPanel();
    private final CatalystModifierPanel modifierPanel = new CatalystModifierPanel();
    private final SelectorBindingPanel selectorPanel = new SelectorBindingPanel();
    private boolean selectorOpen;
    private boolean batchOpen;
    private final RequirementBatchPanel batchPanel = new RequirementBatchPanel();
    private boolean triggerOpen;
    private final RequirementTriggerPanel triggerPanel = new RequirementTriggerPanel();
    /**
     * groupIndex selects the groupItems() entry whose amount is being edited, and groupScroll is
     * the first group row shown.
     */
    private int groupIndex;
    private int groupScroll;
    private boolean editorOpen;
    private boolean colorOpen;
    private final ControllerAppearancePanel controllerAppearance = new ControllerAppearancePanel();
    private boolean namePreviewOpen;
    private int pickerScroll;
    /**
     * Recipe id and timestamp of the last single recipe click, kept for double-click detection.
     * Any other click or scroll clears the id, so an unrelated action between two clicks cannot
     * complete a double click.
     */
    private String lastClickedRecipeId;
    private long lastRecipeClickTime;
    /**
     * Status text and failure flag shown under the lists and handed to the panels that draw save
     * feedback; saveFailed picks the text colour.
     */
    private String saveStatus = "";
    private boolean saveFailed;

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
        if (((MenuMachineEditor) f_97732_).saves().pending()) {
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
            pickerScroll = clampScroll(pickerScroll - (int) Math.signum(delta), pickerItems().size(), 6);
            return true;
        }
        // The group list area is 24 pixels per row and grows with groupRows().
        if (editorOpen && editingGroup() && x >= 66 && x < 374 && y >= 64 && y < 64 + groupRows() * 24) {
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
        if (((MenuMachineEditor) f_97732_).saves().pending()) {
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
                int pickerY = y - 18;
                int row = (pickerY - 62) / 23;
                List<ResourceLocation> items = pickerItems();
                int index = pickerScroll + row;
                if (index >= 0 && index < items.size()) {
                    selectPickerResource((pickerTags ? "tag:" : "") + items.get(index));
                    return true;
                }
            }
            // A click inside the picker frame but off the rows goes to super; a click outside the
            // frame is swallowed.
            if (x >= 58 && x < 382 && y >= 18 && y < 238) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            return true;
        }
        // Clicks in the group list select an entry or, in the column from x 350, remove it.
        if (editorOpen && editingGroup() && x >= 66 && x < 374 && y >= 64 && y < 64 + groupRows() * 24) {
            int index = groupScroll + (y - 64) / 24;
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

}
