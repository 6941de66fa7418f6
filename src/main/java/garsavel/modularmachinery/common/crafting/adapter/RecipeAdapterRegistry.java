package garsavel.modularmachinery.common.crafting.adapter;

import garsavel.modularmachinery.common.crafting.MachineRecipe;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.event.RegisterRecipeAdaptersEvent;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

/**
 * The recipe adapters by id: the built-in furnace and cooking ones, those addons add through
 * {@link RegisterRecipeAdaptersEvent} (posted on the Forge bus the first time the built-ins are
 * registered), and one per loaded machine ({@code modularmachinery:<machine>}) that copies that
 * machine's recipes to the template's machine.
 */
public final class RecipeAdapterRegistry {
    private static final Map<ResourceLocation, RecipeAdapter> ADAPTERS = new LinkedHashMap<>();
    private static final Set<ResourceLocation> MACHINE_ADAPTERS = new LinkedHashSet<>();
    private static boolean builtInsRegistered;

    private RecipeAdapterRegistry() {
    }

    public static synchronized void register(ResourceLocation id, RecipeAdapter adapter) {
        ADAPTERS.put(id, adapter);
    }

    @Nullable
    public static synchronized RecipeAdapter get(ResourceLocation id) {
        return ADAPTERS.get(id);
    }

    /** Registers the built-in adapters and posts the registration event; later calls do nothing. */
    public static void registerBuiltIns() {
        synchronized (RecipeAdapterRegistry.class) {
            if (builtInsRegistered) return;
            builtInsRegistered = true;
            register(AdapterMinecraftFurnace.NAME, new AdapterMinecraftFurnace());
            register(AdapterMinecraftCooking.BLASTING, new AdapterMinecraftCooking<>(AdapterMinecraftCooking.BLASTING, RecipeType.f_44109_, 60));
            register(AdapterMinecraftCooking.SMOKING, new AdapterMinecraftCooking<>(AdapterMinecraftCooking.SMOKING, RecipeType.f_44110_, 60));
            register(AdapterMinecraftCooking.CAMPFIRE, new AdapterMinecraftCooking<>(AdapterMinecraftCooking.CAMPFIRE, RecipeType.f_44111_, 360));
        }
        MinecraftForge.EVENT_BUS.post(new RegisterRecipeAdaptersEvent());
    }

    /**
     * Replaces the per-machine adapters with one for each machine now loaded, and restarts every
     * adapter's name counter so a reload names its recipes as the last one did.
     */
    public static synchronized void registerDynamicMachineAdapters(Collection<DynamicMachine> machines) {
        MACHINE_ADAPTERS.forEach(ADAPTERS::remove);
        MACHINE_ADAPTERS.clear();
        for (DynamicMachine machine : machines) {
            ResourceLocation id = ResourceLocation.m_135820_("modularmachinery:" + machine.getRegistryName());
            if (id == null || ADAPTERS.containsKey(id)) continue;
            ADAPTERS.put(id, new MachineRecipeAdapter(id, machine.getRegistryName()));
            MACHINE_ADAPTERS.add(id);
        }
        ADAPTERS.values().forEach(RecipeAdapter::resetIncId);
    }

    /** The recipes the adapter makes for {@code owningMachine}, or null when there is no such adapter. */
    @Nullable
    public static Collection<MachineRecipe> createRecipesFor(ResourceLocation adapterId, String owningMachine,
                                                             List<RecipeModifier> modifiers, List<Requirement> additionalRequirements) {
        RecipeAdapter adapter = get(adapterId);
        if (adapter == null) {
            RecipeAdapters.recordNotExpanded(adapterId, "no recipe adapter is registered under this id");
            return null;
        }
        return adapter.createRecipesFor(owningMachine, modifiers, additionalRequirements);
    }

    /** Copies the recipes the server has loaded for one machine, with the template's modifiers applied. */
    private static final class MachineRecipeAdapter extends RecipeAdapter {
        private final String sourceMachine;

        private MachineRecipeAdapter(ResourceLocation id, String sourceMachine) {
            super(id);
            this.sourceMachine = sourceMachine;
        }

        @Override
        public Collection<MachineRecipe> createRecipesFor(String owningMachine, List<RecipeModifier> modifiers,
                                                          List<Requirement> additionalRequirements) {
            List<MachineRecipe> source = MachineReloadListener.serverDefinitions().recipes().getByMachine().get(sourceMachine);
            if (source == null || source.isEmpty()) {
                RecipeAdapters.recordNotExpanded(getRegistryName(), "machine '" + sourceMachine + "' has no recipes to copy");
                return List.of();
            }
            List<MachineRecipe> result = new ArrayList<>();
            for (MachineRecipe recipe : List.copyOf(source)) {
                List<Requirement> requirements = newRequirementList();
                for (Requirement requirement : recipe.requirements()) {
                    for (RecipeModifier modifier : modifiers) requirement = modifier.apply(requirement);
                    requirements.add(requirement);
                }
                requirements.addAll(additionalRequirements);
                result.add(createRecipeShell(getRegistryName().m_135815_() + "_" + incId + "_" + recipe.registryName(),
                        owningMachine, RecipeModifier.effectiveDuration(modifiers, recipe.recipeTime()), requirements));
            }
            incId++;
            return result;
        }
    }
}
