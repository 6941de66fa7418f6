// Stand-in for JEI's recipe slot: its role, place, ingredients, name, renderer, tooltip callbacks and display overrides.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * A non-null override list hides the slot's own ingredients even while empty, so the slot shows
 * nothing until overrides are added.
 */
public final class RecipeSlot implements IRecipeSlotBuilder, IRecipeSlotDrawable {
    private final RecipeIngredientRole role;
    private final int x, y;
    private final Acceptor ingredients = new Acceptor();
    private final List<IRecipeSlotRichTooltipCallback> tooltipCallbacks = new ArrayList<>();
    private Acceptor overrides;
    private String name;
    private IIngredientRenderer<Object> renderer;

    RecipeSlot(RecipeIngredientRole role, int x, int y) {
        this.role = role;
        this.x = x;
        this.y = y;
    }

    public RecipeIngredientRole getRole() {
        return role;
    }

    public List<ITypedIngredient<?>> getAllIngredients() {
        return List.copyOf(ingredients.list);
    }

    /** The ingredient on show: the first override, else the slot's first ingredient. */
    public Optional<ITypedIngredient<?>> getDisplayedIngredient() {
        List<ITypedIngredient<?>> shown = overrides != null ? overrides.list : ingredients.list;
        return shown.isEmpty() ? Optional.empty() : Optional.of(shown.get(0));
    }

    /**
     * Only the added callbacks write lines here, unlike JEI, whose slot tooltip also shows the
     * displayed ingredient's own tooltip.
     */
    public void tooltip(ITooltipBuilder tooltip) {
        tooltipCallbacks.forEach(callback -> callback.onRichTooltip(this, tooltip));
    }

    @Override
    public Optional<String> getSlotName() {
        return Optional.ofNullable(name);
    }

    @Override
    public <I> IRecipeSlotBuilder addIngredient(IIngredientType<I> type, I ingredient) {
        ingredients.addIngredient(type, ingredient);
        return this;
    }

    @Override
    public IRecipeSlotBuilder addItemStack(ItemStack stack) {
        ingredients.addItemStack(stack);
        return this;
    }

    @Override
    public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
        ingredients.addItemStacks(stacks);
        return this;
    }

    @Override
    public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount, CompoundTag tag) {
        ingredients.addFluidStack(fluid, amount, tag);
        return this;
    }

    @Override
    public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
        tooltipCallbacks.add(callback);
        return this;
    }

    @Override
    public IRecipeSlotBuilder setSlotName(String name) {
        this.name = name;
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> IRecipeSlotBuilder setCustomRenderer(IIngredientType<T> type, IIngredientRenderer<T> renderer) {
        // One renderer is kept whatever the type and used for any displayed ingredient, unlike
        // JEI, which applies a custom renderer only to ingredients of its type.
        this.renderer = (IIngredientRenderer<Object>) renderer;
        return this;
    }

    @Override
    public Rect2i getAreaIncludingBackground() {
        return new Rect2i(x - 1, y - 1, 18, 18);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return Ingredients.contains(getAreaIncludingBackground(), mouseX, mouseY);
    }

    @Override
    public void draw(GuiGraphics graphics, boolean highlight) {
        getDisplayedIngredient().ifPresent(shown -> {
            if (renderer != null) {
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(x, y, 0);
                renderer.render(graphics, shown.getIngredient());
                graphics.m_280168_().m_85849_();
            } else if (shown.getIngredient() instanceof ItemStack stack) {
                graphics.m_280480_(stack, x, y);
            }
        });
        if (highlight) {
            graphics.m_280509_(x, y, x + 16, y + 16, 0x80FFFFFF);
        }
    }

    @Override
    public IIngredientAcceptor<?> createDisplayOverrides() {
        overrides = new Acceptor();
        return overrides;
    }

    @Override
    public void clearDisplayOverrides() {
        overrides = null;
    }

    /** A list of typed ingredients filled through the acceptor calls. */
    static final class Acceptor implements IIngredientAcceptor<Acceptor> {
        final List<ITypedIngredient<?>> list = new ArrayList<>();

        @Override
        public <I> Acceptor addIngredient(IIngredientType<I> type, I ingredient) {
            list.add(new Ingredients.Typed<>(type, ingredient));
            return this;
        }

        @Override
        public Acceptor addItemStack(ItemStack stack) {
            return addIngredient(VanillaTypes.ITEM_STACK, stack);
        }

        @Override
        public Acceptor addItemStacks(List<ItemStack> stacks) {
            stacks.forEach(this::addItemStack);
            return this;
        }

        @Override
        public Acceptor addFluidStack(Fluid fluid, long amount, CompoundTag tag) {
            return addIngredient(Ingredients.FLUID_STACK, new FluidStack(fluid, (int) Math.min(amount, Integer.MAX_VALUE), tag));
        }
    }
}
