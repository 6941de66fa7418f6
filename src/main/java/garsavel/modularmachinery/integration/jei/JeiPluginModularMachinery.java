package garsavel.modularmachinery.integration.jei;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.client.preview.BlueprintIngredientLookup;
import garsavel.modularmachinery.client.screen.ScreenBlueprint;
import garsavel.modularmachinery.client.screen.ScreenMEItemInputBus;
import garsavel.modularmachinery.client.screen.ScreenMachineEditor;
import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.menu.MenuMEItemInputBus;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.registry.RegistryItems;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The MMCE JEI plugin: one structure-preview category (one entry per loaded machine with a pattern)
 * and one machine-recipe category shared by every machine's recipes. Adapter recipes and recipes
 * not opted into JEI are left out.
 */
@JeiPlugin
public class JeiPluginModularMachinery implements IModPlugin {

    /** The identifier of this plugin. */
    public static final ResourceLocation PLUGIN_UID = new ResourceLocation("modularmachinery", "jei_plugin");

    /**
     * One type is shared by the recipes of every machine.
     */
    public static final RecipeType<MachineRecipe> MACHINE_RECIPE = RecipeType.create(
            "modularmachinery",
            "machine_recipe",
            MachineRecipe.class);

    /**
     * This uses the category's own TYPE, so registrations, catalysts and the category all refer to
     * the same type.
     */
    public static final RecipeType<StructurePreviewEntry> STRUCTURE_PREVIEW = StructurePreviewCategory.TYPE;

    private static IRecipeManager recipeManager;
    private static IJeiRuntime runtime;

    /** The live JEI runtime while JEI is available, null otherwise. */
    static IJeiRuntime currentRuntime() {
        return runtime;
    }
    /**
     * These are the batches last handed to JEI, kept so the next refresh can hide them and close
     * the previews.
     */
    private static List<MachineRecipe> lastAdded = List.of();
    private static List<StructurePreviewEntry> lastPreviews = List.of();

    /* Generation counters: only the most recently queued reload request is carried out. */
    private static long lastRequestedGeneration = 0;
    private static long pendingGeneration = 0;

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper helper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(new StructurePreviewCategory(helper));
        registration.addRecipeCategories(new MachineRecipeCategory(helper));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // JEI can call registerRecipes again on its own reloads. Closing the earlier previews here
        // keeps them from piling up.
        lastPreviews.forEach(StructurePreviewEntry::close);  // release previews from an earlier registration
        lastPreviews = collectPreviews();
        registration.addRecipes(STRUCTURE_PREVIEW, lastPreviews);

        List<MachineRecipe> added = collectRecipes();
        lastAdded = addToJei(registration, added);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Screen bounds and clickable ingredients of the Blueprint GUI.
        registration.addGuiScreenHandler(ScreenBlueprint.class, new BlueprintScreenHandler());

        // Items dragged out of JEI onto a requirement of the machine editor become ghost items there.
        registration.addGhostIngredientHandler(ScreenMachineEditor.class, new IGhostIngredientHandler<>() {
            @Override
            public <I> List<Target<I>> getTargetsTyped(ScreenMachineEditor gui, ITypedIngredient<I> ingredient, boolean doStart) {
                // An ingredient without an item stack falls back to f_41583_. When m_41619_ holds,
                // no drop target is offered.
                ItemStack item = ingredient.getItemStack().orElse(ItemStack.f_41583_);
                if (item.m_41619_()) {
                    return List.of();
                }
                List<Target<I>> targets = new ArrayList<>();
                for (int i = 0; i < gui.requirementCount(); i++) {
                    // This is a per-iteration copy, so each target keeps its own requirement
                    // index.
                    int target = i;
                    targets.add(new Target<>() {
                        @Override
                        public Rect2i getArea() {
                            // Each requirement row gets a 48x20 area. All rows share one x, and y
                            // is looked up by row. The area is worked out on every call, so it
                            // follows the editor's current layout.
                            return new Rect2i(gui.requirementTargetX(), gui.requirementTargetY(target), 48, 20);
                        }

                        @Override
                        public void accept(I ignored) {
                            // JEI's argument is ignored. The stack captured when the drag started
                            // is the one stored.
                            gui.ghostItem(target, item);
                        }
                    });
                }
                return targets;
            }

            @Override
            public void onComplete() {
            }
        });

        // Items dragged onto a config slot of the ME Item Input Bus are sent to the server as that slot's ghost item.
        registration.addGhostIngredientHandler(ScreenMEItemInputBus.class, new IGhostIngredientHandler<>() {
            @Override
            public <I> List<Target<I>> getTargetsTyped(ScreenMEItemInputBus gui, ITypedIngredient<I> ingredient, boolean doStart) {
                ItemStack item = ingredient.getItemStack().orElse(ItemStack.f_41583_);
                if (item.m_41619_()) {
                    return List.of();
                }
                List<Target<I>> targets = new ArrayList<>();
                for (Slot slot : gui.m_6262_().f_38839_) {
                    // Only config slots take ghost items. Every other slot in the menu is skipped.
                    if (!(slot instanceof MenuMEItemInputBus.ConfigSlot config)) {
                        continue;
                    }
                    // The GUI origin is added to the slot's own coordinates to place the 16x16
                    // target on screen.
                    int x = gui.getGuiLeft() + slot.f_40220_;
                    int y = gui.getGuiTop() + slot.f_40221_;
                    targets.add(new Target<>() {
                        @Override
                        public Rect2i getArea() {
                            return new Rect2i(x, y, 16, 16);
                        }

                        @Override
                        public void accept(I ignored) {
                            // The client does not change the slot itself. The server receives the
                            // bus position, grid index and stack.
                            ModularmachineryNetwork.PktMEItemInputBusGhost.send(
                                    gui.m_6262_().getBusPos(), config.getGridIndex(), item);
                        }
                    });
                }
                return targets;
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // This is set first, so the lookup's check that runtime == jeiRuntime passes for this
        // runtime.
        runtime = jeiRuntime;

        // Ingredient lookups from the Blueprint GUI -> this runtime's recipe view.
        BlueprintIngredientLookup.install((stack, button) -> {
            Minecraft minecraft = Minecraft.m_91087_();
            Screen screen = minecraft.f_91080_;
            /* Runs later on the client thread; does nothing if the runtime or the open screen
             * changed in the meantime. */
            minecraft.m_6937_(() -> {
                // The task runs later, so by then JEI may have been reloaded or the player may
                // have closed or switched the screen. A stale runtime or a different screen drops
                // the lookup.
                if (runtime != jeiRuntime || minecraft.f_91080_ != screen || !(screen instanceof ScreenBlueprint)) {
                    return;
                }
                IFocusFactory factory = jeiRuntime.getJeiHelpers().getFocusFactory();
                // Button 0 looks for recipes that produce the item. Every other button looks for
                // recipes that consume it.
                RecipeIngredientRole role = button == 0 ? RecipeIngredientRole.OUTPUT : RecipeIngredientRole.INPUT;
                IFocus<ItemStack> focus = factory.createFocus(role, VanillaTypes.ITEM_STACK, stack);
                if (button == 0) {
                    // Recipes producing this item
                    jeiRuntime.getRecipesGui().show(focus);
                } else {
                    // Recipes using this item, as an input or as a catalyst
                    jeiRuntime.getRecipesGui().show(List.of(
                            focus,
                            factory.createFocus(RecipeIngredientRole.CATALYST, VanillaTypes.ITEM_STACK, stack)));
                }
            });
        });

        // This must be set before refreshRecipes, which does nothing while the manager is null.
        JeiPluginModularMachinery.recipeManager = jeiRuntime.getRecipeManager();
        // This picks up machines and recipes that were loaded after registerRecipes ran.
        refreshRecipes();
    }

    @Override
    public void onRuntimeUnavailable() {
        // Blueprint clicks stop reaching a runtime that is gone.
        BlueprintIngredientLookup.install(null);
        runtime = null;
        recipeManager = null;
        // Nothing is hidden here because the manager is already gone. The next refresh starts from
        // an empty batch.
        lastAdded = List.of();
        lastPreviews.forEach(StructurePreviewEntry::close);
        lastPreviews = List.of();

        // Invalidate any pending requests
        pendingGeneration = ++lastRequestedGeneration;
    }

    /**
     * @return a structure preview for every loaded machine that has a pattern
     */
    private static List<StructurePreviewEntry> collectPreviews() {
        // Machines without a pattern get no preview entry.
        return MachineReloadListener.getLoader().all().stream()
                .filter(machine -> machine.getPattern() != null)
                .map(StructurePreviewEntry::new)
                .toList();
    }

    private static void refreshRecipes() {
        IRecipeManager manager = JeiPluginModularMachinery.recipeManager;
        if (manager == null) {
            return;
        }
        // Refresh structure previews
        manager.hideRecipes(STRUCTURE_PREVIEW, lastPreviews);
        lastPreviews.forEach(StructurePreviewEntry::close);
        lastPreviews = collectPreviews();
        manager.addRecipes(STRUCTURE_PREVIEW, lastPreviews);

        List<MachineRecipe> current = collectRecipes();
        // The old batch is hidden before the new one is added. The same recipe instances can
        // appear in both lists, so the new batch is unhidden afterwards to keep those recipes
        // visible.
        manager.hideRecipes(MACHINE_RECIPE, List.copyOf(lastAdded));
        lastAdded = addToJei(new ManagerRegistration(manager), current);
        manager.unhideRecipes(MACHINE_RECIPE, lastAdded);
        // The count logged is what was collected, zero included.
        Modularmachinery.LOG.info("[MMCE] JEI: re-registered {} machine recipe(s) after a reload", current.size());
    }

    // Refreshes JEI's recipes after a reload. On the client thread this happens at once;
    // from any other thread the refresh is queued onto the client, and only the latest
    // queued request is carried out.
    public static void requestReload() {
        // Before the runtime is available there is nothing to refresh. onRuntimeAvailable
        // refreshes anyway once JEI is ready.
        if (recipeManager == null) {
            return;
        }

        final Minecraft client = Minecraft.m_91087_();
        if (client.m_18695_()) {
            refreshRecipes();
            return;
        }

        // If three off-thread requests queue generations 1, 2 and 3, pendingGeneration ends at 3.
        // Tasks 1 and 2 return early, and only task 3 refreshes.
        final long gen = ++lastRequestedGeneration;
        pendingGeneration = gen;
        client.execute(() -> {
            if (pendingGeneration != gen) {
                return;
            }
            refreshRecipes();
        });
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Stacks of these items are told apart by their NBT.
        registration.useNbtForSubtypes(
                RegistryItems.BLUEPRINT.get(),
                RegistryItems.itemInputBus.get(),
                RegistryItems.itemOutputBus.get(),
                RegistryItems.fluidInputHatch.get(),
                RegistryItems.fluidOutputHatch.get(),
                RegistryItems.energyInputHatch.get(),
                RegistryItems.energyOutputHatch.get(),
                RegistryItems.blockCasing.get());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // The controller catalyses machine recipes and structure previews
        registration.addRecipeCatalyst(RegistryBlocks.blockController.get(), MACHINE_RECIPE);
        // Both controllers catalyse structure previews.
        registration.addRecipeCatalyst(RegistryBlocks.blockController.get(), STRUCTURE_PREVIEW);
        registration.addRecipeCatalyst(RegistryBlocks.blockFactoryController.get(), STRUCTURE_PREVIEW);

    }

    /**
     * @return every machine recipe worth showing in the stock view - non-adapter and opted into JEI
     */
    static List<MachineRecipe> collectRecipes() {
        List<MachineRecipe> collected = new ArrayList<>();
        for (var entry : MachineReloadListener.getRecipeLoader().getByMachine().entrySet()) {
            for (MachineRecipe recipe : entry.getValue()) {
                // Adapter recipes and recipes with loadJEI off are never shown.
                if (recipe.isAdapter() || !recipe.loadJEI()) {
                    continue;
                }
                collected.add(recipe);
            }
        }
        return collected;
    }

    /**
     * Adds the recipes to JEI if there are any. The returned copy is kept so the batch can be hidden later.
     * @param collected the recipes to add
     * @return the currently added recipes
     */
    private static List<MachineRecipe> addToJei(IRecipeRegistration registration, List<MachineRecipe> collected) {
        // An empty list is never passed to JEI. The copy is still returned, so an empty batch is
        // recorded as well.
        if (!collected.isEmpty()) {
            registration.addRecipes(MACHINE_RECIPE, collected);
        }
        return List.copyOf(collected);
    }

    /**
     * The slice of {@link IRecipeRegistration} needed for re-registration through the recipe
     * manager - only adding recipes is supported.
     */
    private record ManagerRegistration(IRecipeManager manager) implements IRecipeRegistration {

        @Override
        public <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes) {
            manager.addRecipes(recipeType, recipes);
        }

        @Override
        public IJeiHelpers getJeiHelpers() {
            // The reload path only calls addRecipes. Every other method throws so that any misuse
            // shows up at once.
            throw new UnsupportedOperationException("the reload path only adds recipes");
        }

        @Override
        public IIngredientManager getIngredientManager() {
            throw new UnsupportedOperationException("the reload path only adds recipes");
        }

        @Override
        public IVanillaRecipeFactory getVanillaRecipeFactory() {
            throw new UnsupportedOperationException("the reload path only adds recipes");
        }

        @Override
        public <T> void addIngredientInfo(T ingredient, IIngredientType<T> ingredientType, Component... description) {
            throw new UnsupportedOperationException("the reload path only adds recipes");
        }

        @Override
        public <T> void addIngredientInfo(List<T> ingredients, IIngredientType<T> ingredientType, Component... description) {
            throw new UnsupportedOperationException("the reload path only adds recipes");
        }
    }
}
