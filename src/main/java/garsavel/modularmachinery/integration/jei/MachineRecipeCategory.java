/*
 * Builds the recipe-viewer page for machine recipes: setRecipe places requirement slots on a grid
 * and draw writes text rows beneath it, with getTooltip giving hover text for that text area.
 * Inputs fill columns from INPUT_X rightwards and outputs fill columns from OUTPUT_X leftwards,
 * MAX_ROWS slots per column, with each requirement group continuing the index where the previous
 * one stopped. countColumn recomputes how many slots each side gets, so draw and getTooltip know
 * where the grid ends. Its filters must therefore stay identical to setRecipe's sorting, or the
 * text rows would overlap slots or leave gaps. Gas slots are added through GasJeiSupport only when
 * mekanism is loaded.
 */
package garsavel.modularmachinery.integration.jei;

import garsavel.modularmachinery.client.RecipeTooltipText;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.requirement.RequirementCatalyst;
import garsavel.modularmachinery.common.crafting.requirement.RequirementEnergy;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluid;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFluidPerTick;
import garsavel.modularmachinery.common.crafting.requirement.RequirementFuel;
import garsavel.modularmachinery.common.crafting.requirement.RequirementIngredientArray;
import garsavel.modularmachinery.common.crafting.requirement.RequirementItem;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.integration.mekanism.GasJeiSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

public class MachineRecipeCategory implements IRecipeCategory<MachineRecipe> {
    /**
     * Page width in pixels; also bounds text, which is limited to WIDTH - 8 = 152 pixels starting
     * at INPUT_X.
     */
    private static final int WIDTH = 160;

    private static final int SLOT = 18;
    private static final int INPUT_X = 4;

    private static final int FIRST_ROW = 16;
    /**
     * Leftmost x of the first output column: 160 - 22 = 138, so an 18-pixel slot ends at 156,
     * keeping the same 4-pixel margin as INPUT_X on the left.
     */
    private static final int OUTPUT_X = WIDTH - 22;

    /**
     * Slot index i maps to column i / MAX_ROWS and row i % MAX_ROWS; for example the seventh input
     * (i = 6) starts a second column at x = 4 + 18 = 22, y = 16.
     */
    private static final int MAX_ROWS = 6;
    /**
     * Fixed page height; draw stops writing tooltip rows once they would pass it, and getTooltip
     * uses it as the bottom of the hover area.
     */
    private static final int HEIGHT = 264;

    private final IDrawable icon;
    private final int height = 264;

    /**
     * The category icon is a stack of the controller block's item.
     */
    public MachineRecipeCategory(IGuiHelper guiHelper) {
        icon = guiHelper.createDrawableItemStack(new ItemStack((ItemLike) RegistryBlocks.blockController.get()));
    }

    @Override
    public RecipeType<MachineRecipe> getRecipeType() {
        return JeiPluginModularMachinery.MACHINE_RECIPE;
    }

    @Override
    public Component getTitle() {
        return Component.m_237115_("jei.modularmachinery.machine_recipe");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void draw(MachineRecipe recipe, IRecipeSlotsView slots, GuiGraphics gfx, double mouseX, double mouseY) {
        // Sums energy per tick in both directions; any requirement whose IOType is not INPUT
        // counts towards the output total.
        int inRate = 0;
        int outRate = 0;
        for (Requirement requirement : recipe.requirements()) {
            if (requirement instanceof RequirementEnergy energy) {
                if (energy.getIOType() == IOType.INPUT) {
                    inRate += energy.getEnergyPerTick();
                } else {
                    outRate += energy.getEnergyPerTick();
                }
            }
        }

        Minecraft mc = Minecraft.m_91087_();
        // May be null when no loaded machine has this name, in which case the key-based label
        // stays as it is.
        DynamicMachine owning = MachineReloadListener.getLoader().findByName(recipe.machine());
        String machineKey = "machine.modularmachinery." + recipe.machine();
        String machineLabel = Component.m_237115_(machineKey).getString();
        // When the resolved string comes back equal to the key itself and the machine is known,
        // the machine's own localized name is shown instead.
        if (machineLabel.equals(machineKey) && owning != null) {
            machineLabel = owning.getLocalizedName();
        }
        int labelWidth = mc.f_91062_.m_92895_(machineLabel);
        // Centres the machine label horizontally at y = 5, above FIRST_ROW.
        gfx.m_280056_(mc.f_91062_, machineLabel, (WIDTH - labelWidth) / 2, 5, 0x404040, false);

        // Rows actually occupied by slots, clamped to 1..MAX_ROWS; e.g. 8 inputs and 3 outputs
        // give countColumn 8, capped to 6 rows, so text starts at y = 16 + 6 * 18 + 2 = 126. A
        // recipe with no slots still reserves one row (y = 36).
        int usedRows = Math.min(MAX_ROWS, Math.max(1, countColumn(recipe)));
        int y = FIRST_ROW + usedRows * SLOT + 2;
        // The display-name row sits first, at the same y that getTooltip tests for its name hover;
        // a name measuring wider than 152 pixels is shortened so the trailing "..." still fits.
        if (!recipe.displayName().isBlank()) {
            String label = recipe.displayName();
            int availableWidth = WIDTH - 8;
            if (mc.f_91062_.m_92895_(label) > availableWidth) {
                label = mc.f_91062_.m_92834_(label, availableWidth - mc.f_91062_.m_92895_("...")) + "...";
            }
            gfx.m_280056_(mc.f_91062_, label, INPUT_X, y, 0x404040, false);
            y += 10;
        }

        // Energy rows appear only for positive totals, so a recipe without energy takes no space
        // here.
        if (inRate > 0) {
            gfx.m_280056_(mc.f_91062_, "In: " + inRate + " FE/t", INPUT_X, y, 0x404040, false);
            y += 10;
        }
        if (outRate > 0) {
            gfx.m_280056_(mc.f_91062_, "Out: " + outRate + " FE/t", INPUT_X, y, 0x404040, false);
            y += 10;
        }

        for (Component line : TooltipMana.lines(recipe)) {
            gfx.m_280614_(mc.f_91062_, line, INPUT_X, y, 0x404040, false);
            y += 10;
        }
        // Blood Magic, Aura and Astral lines share at most two rows. With more than two lines the
        // second row becomes a "more" message carrying size - 1, e.g. 5 lines show the first line
        // and then 4; exactly two lines show both. getTooltip lists them all on hover.
        var bloodLines = new ArrayList<>(TooltipBloodMagic.lines(recipe));
        bloodLines.addAll(TooltipAura.lines(recipe));
        bloodLines.addAll(TooltipAstralRainbow.lines(recipe));
        for (int i = 0; i < Math.min(2, bloodLines.size()); i++) {
            Component line = i == 1 && bloodLines.size() > 2 ?
                    Component.m_237110_("jei.modularmachinery.magic.more", bloodLines.size() - 1) :
                    bloodLines.get(i);
            gfx.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(line.getString(), WIDTH - 8), INPUT_X, y, 0x404040, false);
            y += 10;
        }
        // Recipe time is drawn in ticks in the lighter grey, and only when positive.
        if (recipe.recipeTime() > 0) {
            gfx.m_280056_(mc.f_91062_, "Time: " + recipe.recipeTime() + " t", INPUT_X, y, 0x808080, false);
            y += 10;
        }
        for (String line : TooltipInterfaceNumberInput.lines(recipe)) {
            gfx.m_280056_(mc.f_91062_, line, INPUT_X, y, 0x404040, false);
            y += 10;
        }

        // Tooltip strings are resolved and wrapped to 152 pixels; a line that wraps to nothing
        // still adds an empty sequence, so blank lines in a tooltip keep their vertical spacing.
        List<FormattedCharSequence> tooltipLines = new ArrayList<>();
        for (String line : recipe.formattedTooltips()) {
            List<FormattedCharSequence> wrapped = mc.f_91062_.m_92923_(RecipeTooltipText.resolve(line), WIDTH - 8);
            if (wrapped.isEmpty()) {
                tooltipLines.add(FormattedCharSequence.f_13691_);
            } else {
                tooltipLines.addAll(wrapped);
            }
        }
        // Rows that still fit above HEIGHT. For example y = 176 leaves (264 - 176) / 10 = 8 rows;
        // 12 wrapped lines are then clipped, 7 are drawn and the eighth row holds the "more
        // tooltips" notice.
        int remainingRows = Math.max(0, (HEIGHT - y) / 10);
        boolean clipped = tooltipLines.size() > remainingRows;
        // One row is held back for the notice when clipping; if no rows remain at all, nothing is
        // drawn and the notice is skipped too.
        int drawn = Math.min(tooltipLines.size(), Math.max(0, remainingRows - (clipped ? 1 : 0)));
        for (int i = 0; i < drawn; i++) {
            gfx.m_280649_(mc.f_91062_, tooltipLines.get(i), INPUT_X, y, 0x404040, false);
            y += 10;
        }
        if (clipped && remainingRows > 0) {
            gfx.m_280614_(mc.f_91062_, Component.m_237115_("jei.modularmachinery.more_recipe_tooltips"), INPUT_X, y, 0x808080, false);
        }
    }

    /**
     * Returns the larger of the input and output slot counts, which is the height of the tallest
     * column before clamping. Per-tick fluid wrappers are unwrapped to their fluid first, fuel
     * always counts as an input, and empty item stacks are skipped unless they are tag inputs,
     * exactly as setRecipe sorts them.
     */
    private static int countColumn(MachineRecipe recipe) {
        int inputs = 0;
        int outputs = 0;
        for (Requirement original : recipe.requirements()) {
            Requirement requirement = original instanceof RequirementFluidPerTick rate ? rate.fluid() : original;
            if (requirement instanceof RequirementIngredientArray array) {
                if (array.getIOType() == IOType.INPUT) {
                    inputs++;
                } else {
                    outputs++;
                }
            } else if (requirement instanceof RequirementFuel) {
                inputs++;
            } else if (requirement instanceof RequirementItem item) {
                if (item.asStack().m_41619_() && (item.getTag() == null || item.getIOType() != IOType.INPUT)) {
                    continue;
                }
                if (item.getIOType() == IOType.INPUT) {
                    inputs++;
                } else {
                    outputs++;
                }
            } else if (requirement instanceof RequirementFluid fluid && fluid.isResolvable()) {
                if (fluid.getIOType() == IOType.INPUT) {
                    inputs++;
                } else {
                    outputs++;
                }
            }
        }
        // Gas slots exist only with mekanism loaded, matching the condition under which setRecipe
        // adds them.
        if (ModList.get().isLoaded("mekanism")) {
            inputs += GasJeiSupport.count(recipe, IOType.INPUT);
            outputs += GasJeiSupport.count(recipe, IOType.OUTPUT);
        }
        return Math.max(inputs, outputs);
    }

    /** The stacks an item input's slot cycles through: each member of its tag, else its own display stack. */
    private static List<ItemStack> tagOrItem(RequirementItem item) {
        ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
        // Without a tag, or when the item registry offers no tag manager, the slot shows only the
        // requirement's display stack.
        if (item.getTag() == null || tags == null) return List.of(item.asDisplayStack());
        // Each tag member becomes a stack of the required amount carrying the requirement's
        // display NBT.
        return tags.getTag(item.getTag()).stream().map(member -> {
            ItemStack stack = new ItemStack(member, item.getAmount());
            stack.m_41751_(item.getNbt().display());
            return stack;
        }).toList();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, MachineRecipe recipe, IFocusGroup focuses) {
        // Both the normal and the factory dedicated controller stacks, where they exist, are
        // attached as hidden catalysts so the recipe is found when looking up uses of those
        // controllers; empty stacks are left out.
        var controllers = builder.addInvisibleIngredients(RecipeIngredientRole.CATALYST);
        for (boolean factory : new boolean[]{false, true}) {
            ItemStack stack = DedicatedControllers.stack(recipe.machine(), factory);
            if (!stack.m_41619_()) {
                controllers.addItemStack(stack);
            }
        }

        // Requirements are sorted into buckets first because slot order is fixed by group: inputs
        // go item, ingredient array, fuel, fluid, then gas; outputs go item, array output, fluid,
        // then gas. Each group's index continues after the previous groups' sizes.
        List<RequirementFuel> fuels = new ArrayList<>();
        List<RequirementIngredientArray> arrays = new ArrayList<>();
        List<RequirementIngredientArray> arrayOutputs = new ArrayList<>();
        List<RequirementItem> itemInputs = new ArrayList<>();
        List<RequirementItem> itemOutputs = new ArrayList<>();
        List<RequirementFluid> fluidInputs = new ArrayList<>();
        List<RequirementFluid> fluidOutputs = new ArrayList<>();
        // A per-tick fluid wrapper is replaced by its inner fluid, so it lands in the fluid
        // buckets; later tooltips find the wrapper again by identity.
        for (Requirement original : recipe.requirements()) {
            Requirement requirement = original instanceof RequirementFluidPerTick rate ? rate.fluid() : original;
            if (requirement instanceof RequirementFuel fuel) {
                fuels.add(fuel);
            } else if (requirement instanceof RequirementIngredientArray array) {
                (array.getIOType() == IOType.INPUT ? arrays : arrayOutputs).add(array);
            } else if (requirement instanceof RequirementItem item) {
                // Item requirements with an empty stack get no slot, unless they are tag inputs, matching
                // countColumn.
                if (item.asStack().m_41619_() && (item.getTag() == null || item.getIOType() != IOType.INPUT)) {
                    continue;
                }
                (item.getIOType() == IOType.INPUT ? itemInputs : itemOutputs).add(item);
            } else if (requirement instanceof RequirementFluid fluid && fluid.isResolvable()) {
                (fluid.getIOType() == IOType.INPUT ? fluidInputs : fluidOutputs).add(fluid);
            }
        }

        // Item inputs take indices 0..n-1 of the input grid, cycling through tag members via
        // tagOrItem.
        for (int i = 0; i < itemInputs.size(); i++) {
            RequirementItem item = itemInputs.get(i);
            builder.addSlot(RecipeIngredientRole.INPUT,
                            INPUT_X + (i / MAX_ROWS) * SLOT,
                            FIRST_ROW + (i % MAX_ROWS) * SLOT)
                    .addItemStacks(tagOrItem(item))
                    .addRichTooltipCallback((view, tooltip) -> {
                        tooltip.add(Component.m_237113_("x" + item.getAmount()));
                        if (item.getSelectorTag() != null) {
                            tooltip.add(Component.m_237110_("jei.modularmachinery.selector", item.getSelectorTag()));
                        }
                        if (item.getConsumeDurability() > 0) {
                            tooltip.add(Component.m_237110_("jei.modularmachinery.durability_use", item.getConsumeDurability(), item.getAmount()));
                        }
                    });
        }

        // Ingredient-array inputs continue the input grid after the item inputs.
        for (int i = 0; i < arrays.size(); i++) {
            RequirementIngredientArray array = arrays.get(i);
            int index = itemInputs.size() + i;
            List<ItemStack> alternatives = new ArrayList<>();
            // Tag ingredients expand to every tag member; plain ingredients contribute their
            // display stack only when it is non-empty, and a tag ingredient contributes nothing if
            // no tag manager is available.
            for (RequirementItem item : array.getIngredients()) {
                if (item.getTag() != null) {
                    ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
                    if (tags != null) {
                        tags.getTag(item.getTag()).forEach(tagItem -> {
                            ItemStack tagStack = new ItemStack(tagItem, item.getAmount());
                            tagStack.m_41751_(item.getNbt().display());
                            alternatives.add(tagStack);
                        });
                    }
                } else if (!item.asDisplayStack().m_41619_()) {
                    alternatives.add(item.asDisplayStack());
                }
            }
            builder.addSlot(RecipeIngredientRole.INPUT,
                            INPUT_X + (index / MAX_ROWS) * SLOT,
                            FIRST_ROW + (index % MAX_ROWS) * SLOT)
                    .addItemStacks(alternatives)
                    .addRichTooltipCallback((view, tooltip) -> {
                        tooltip.add(Component.m_237115_(array instanceof RequirementCatalyst ?
                                "jei.modularmachinery.catalyst" : "jei.modularmachinery.ingredient_array"));
                        if (array.getSelectorTag() != null) {
                            tooltip.add(Component.m_237110_("jei.modularmachinery.selector", array.getSelectorTag()));
                        }
                        // The chance is shown as a rounded percentage, e.g. 0.255 becomes
                        // Math.round(25.5F) = 26.
                        tooltip.add(Component.m_237110_("jei.modularmachinery.input_chance", Math.round(array.getChance() * 100F)));
                        if (array instanceof RequirementCatalyst catalyst) {
                            if (!catalyst.getTooltips().isEmpty()) {
                                tooltip.add(Component.m_237115_("tooltip.machinery.catalyst.effect"));
                            }
                            catalyst.getTooltips().forEach(tip -> tooltip.add(Component.m_237113_(tip)));
                        }
                    });
        }

        // Fuel slots follow item inputs and arrays; the slot cycles through every registered item
        // that has a positive burn time with the fuel's display NBT.
        for (int i = 0; i < fuels.size(); i++) {
            RequirementFuel fuel = fuels.get(i);
            int index = itemInputs.size() + arrays.size() + i;
            List<ItemStack> choices = new ArrayList<>();
            for (Item item : ForgeRegistries.ITEMS) {
                ItemStack stack = new ItemStack(item);
                stack.m_41751_(fuel.getNbt().display());
                int burn = RequirementFuel.burnTime(stack);
                if (burn <= 0) {
                    continue;
                }
                // Stack size is the ceiling of fuel time over burn time, at least 1; e.g. time
                // 1000 with burn 300 gives (1000 + 299) / 300 = 4 items, and time 0 gives 0,
                // raised to 1. The long arithmetic keeps time + burn from overflowing int.
                stack.m_41764_((int) Math.max(1L, ((long) fuel.getTime() + burn - 1L) / burn));
                choices.add(stack);
            }
            builder.addSlot(RecipeIngredientRole.INPUT,
                            INPUT_X + (index / MAX_ROWS) * SLOT,
                            FIRST_ROW + (index % MAX_ROWS) * SLOT)
                    .addItemStacks(choices)
                    .addRichTooltipCallback((view, tooltip) -> {
                        tooltip.add(Component.m_237110_("jei.modularmachinery.fuel_time", fuel.getTime()));
                        if (fuel.getSelectorTag() != null) {
                            tooltip.add(Component.m_237110_("jei.modularmachinery.selector", fuel.getSelectorTag()));
                        }
                        tooltip.add(Component.m_237110_("jei.modularmachinery.input_chance", Math.round(fuel.getChance() * 100F)));
                    });
        }

        // Output columns grow leftwards: i = 6 moves to x = 138 - 18 = 120.
        for (int i = 0; i < itemOutputs.size(); i++) {
            RequirementItem item = itemOutputs.get(i);
            builder.addSlot(RecipeIngredientRole.OUTPUT,
                            OUTPUT_X - (i / MAX_ROWS) * SLOT,
                            FIRST_ROW + (i % MAX_ROWS) * SLOT)
                    .addItemStack(item.asDisplayStack())
                    .addRichTooltipCallback((view, tooltip) -> {
                        // The tooltip shows the amount, any selector tag, and a rounded chance
                        // percentage only when the output is not guaranteed.
                        tooltip.add(Component.m_237113_("x" + item.getAmount()));
                        if (item.getSelectorTag() != null) {
                            tooltip.add(Component.m_237110_("jei.modularmachinery.selector", item.getSelectorTag()));
                        }
                        if (!item.isGuaranteed()) {
                            tooltip.add(Component.m_237113_(Math.round(item.getChance() * 100F) + "% chance"));
                        }
                    });
        }
        // Array outputs continue the output grid after the plain item outputs.
        for (int i = 0; i < arrayOutputs.size(); i++) {
            RequirementIngredientArray array = arrayOutputs.get(i);
            int index = itemOutputs.size() + i;
            List<ItemStack> choices = new ArrayList<>();
            for (RequirementIngredientArray.Candidate candidate : array.getCandidates()) {
                RequirementItem item = candidate.outputItem();
                ItemStack stack = item.asDisplayStack();
                if (!stack.m_41619_()) {
                    // Shown with the highest stack size; the tooltip lists all candidates.
                    stack.m_41764_(Math.max(1, candidate.maxAmount()));
                    choices.add(stack);
                }
            }
            builder.addSlot(RecipeIngredientRole.OUTPUT,
                            OUTPUT_X - (index / MAX_ROWS) * SLOT,
                            FIRST_ROW + (index % MAX_ROWS) * SLOT)
                    .addItemStacks(choices)
                    .addRichTooltipCallback((view, tooltip) -> {
                        tooltip.add(Component.m_237115_("tooltip.machinery.ingredient_array_output"));
                        tooltip.add(Component.m_237113_(Math.round(array.getChance() * 100F) + "% chance; one candidate per batch"));
                        // Each candidate is listed as its raw id, min..max amount and weight, e.g.
                        // "x1..3 (weight 5)".
                        for (RequirementIngredientArray.Candidate candidate : array.getCandidates()) {
                            tooltip.add(Component.m_237113_(candidate.item().getRawId() + " x" +
                                    candidate.minAmount() + ".." + candidate.maxAmount() +
                                    " (weight " + candidate.weight() + ")"));
                        }
                    });
        }

        // Fluid inputs sit after all item, array and fuel inputs on the same grid, so their index
        // adds those three counts.
        for (int i = 0; i < fluidInputs.size(); i++) {
            RequirementFluid fluid = fluidInputs.get(i);
            builder.addSlot(RecipeIngredientRole.INPUT,
                            INPUT_X + ((i + itemInputs.size() + arrays.size() + fuels.size()) / MAX_ROWS) * SLOT,
                            FIRST_ROW + ((i + itemInputs.size() + arrays.size() + fuels.size()) % MAX_ROWS) * SLOT)
                    .addFluidStack(fluid.asDisplayStack().getFluid(), fluid.getAmount(), fluid.asDisplayStack().getTag())
                    .addRichTooltipCallback((view, tooltip) -> {
                        // The selector may sit on the per-tick wrapper rather than on the fluid,
                        // so the original requirements are searched for the fluid itself or a
                        // wrapper holding that same instance, taking the first non-null selector
                        // tag.
                        String selector = recipe.requirements().stream()
                                .filter(r -> r == fluid || (r instanceof RequirementFluidPerTick rate && rate.fluid() == fluid))
                                .map(Requirement::getSelectorTag)
                                .filter(Objects::nonNull)
                                .findFirst()
                                .orElse(null);
                        if (selector != null) {
                            tooltip.add(Component.m_237110_("jei.modularmachinery.selector", selector));
                        }
                        // Only fluids that came from a per-tick wrapper get the per-tick line,
                        // with the amount taken as the per-tick rate.
                        if (recipe.requirements().stream().anyMatch(r -> r instanceof RequirementFluidPerTick rate && rate.fluid() == fluid)) {
                            tooltip.add(Component.m_237110_("jei.modularmachinery.fluid_per_tick", fluid.getAmount()));
                        }
                    });
        }

        // Fluid outputs follow item and array outputs, growing leftwards like the other outputs.
        for (int i = 0; i < fluidOutputs.size(); i++) {
            RequirementFluid fluid = fluidOutputs.get(i);
            builder.addSlot(RecipeIngredientRole.OUTPUT,
                            OUTPUT_X - ((i + itemOutputs.size() + arrayOutputs.size()) / MAX_ROWS) * SLOT,
                            FIRST_ROW + ((i + itemOutputs.size() + arrayOutputs.size()) % MAX_ROWS) * SLOT)
                    .addFluidStack(fluid.asDisplayStack().getFluid(), fluid.getAmount(), fluid.asDisplayStack().getTag())
                    .addRichTooltipCallback((view, tooltip) -> {
                        String selector = recipe.requirements().stream()
                                .filter(r -> r == fluid || (r instanceof RequirementFluidPerTick rate && rate.fluid() == fluid))
                                .map(Requirement::getSelectorTag)
                                .filter(Objects::nonNull)
                                .findFirst()
                                .orElse(null);
                        if (selector != null) {
                            tooltip.add(Component.m_237110_("jei.modularmachinery.selector", selector));
                        }
                        if (recipe.requirements().stream().anyMatch(r -> r instanceof RequirementFluidPerTick rate && rate.fluid() == fluid)) {
                            tooltip.add(Component.m_237110_("jei.modularmachinery.fluid_per_tick", fluid.getAmount()));
                        }
                    });
        }
        // Gas slots receive the counts of input and output slots already placed, so they continue
        // both grids instead of overlapping them.
        if (ModList.get().isLoaded("mekanism")) {
            GasJeiSupport.addSlots(builder, recipe,
                    itemInputs.size() + arrays.size() + fuels.size() + fluidInputs.size(),
                    itemOutputs.size() + arrayOutputs.size() + fluidOutputs.size(),
                    INPUT_X, OUTPUT_X, FIRST_ROW, SLOT, MAX_ROWS);
        }
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, MachineRecipe recipe, IRecipeSlotsView slots, double mouseX, double mouseY) {
        // Same start y as draw, so the hover bands line up with the rows drawn there.
        int y = FIRST_ROW + Math.min(MAX_ROWS, Math.max(1, countColumn(recipe))) * SLOT + 2;
        // Hovering the display-name row, the first row under the slots, shows the full name and
        // the registry ID and nothing else, since draw may have shortened the name.
        if (!recipe.displayName().isBlank() && mouseX >= INPUT_X && mouseX < WIDTH - 4 && mouseY >= y && mouseY < y + 10) {
            tooltip.add(Component.m_237113_(recipe.displayName()));
            tooltip.add(Component.m_237113_("ID: " + recipe.registryName()));
            return;
        }
        // Anywhere lower in the text area shows every magic line and every recipe tooltip in full,
        // which draw limits to two magic rows and clips at HEIGHT.
        if (mouseX >= INPUT_X && mouseX < WIDTH - 4 && mouseY >= y && mouseY < HEIGHT) {
            TooltipBloodMagic.lines(recipe).forEach(tooltip::add);
            TooltipAura.lines(recipe).forEach(tooltip::add);
            TooltipAstralRainbow.lines(recipe).forEach(tooltip::add);
            recipe.formattedTooltips().forEach(line -> tooltip.add(RecipeTooltipText.resolve(line)));
        }
    }
}
