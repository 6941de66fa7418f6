/*
 * Fills RequirementTypeRegistry with the built-in requirement types under the modularmachinery
 * namespace. registerBuiltIns registers the core types first, then adds integration types only
 * when their host mod or integration check reports them present. The registry keeps insertion
 * order in a LinkedHashMap, so names() and all() list the core types before the integration ones.
 * register is the single path that turns a short name into a resource location and hands it to the
 * registry.
 */
package garsavel.modularmachinery.common.crafting.requirement.type;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.integration.AstralIntegration;
import garsavel.modularmachinery.integration.astral.RequirementConstellation;
import garsavel.modularmachinery.integration.astral.RequirementStarlight;
import garsavel.modularmachinery.integration.bloodmagic.LifeEssenceRequirementType;
import garsavel.modularmachinery.integration.bloodmagic.WillRequirementType;
import garsavel.modularmachinery.integration.botania.ManaRequirementType;
import garsavel.modularmachinery.integration.extrautilities.RainbowIntegration;
import garsavel.modularmachinery.integration.extrautilities.RequirementRainbow;
import garsavel.modularmachinery.integration.naturesaura.AuraRequirementType;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

/**
 * Registers the built-in requirement types. Types that pair with another mod are only
 * registered when that mod is available.
 */
public final class Requirements {

    /**
     * Guards registerBuiltIns so that a second call does nothing; it is only read and written
     * inside the synchronized method.
     */
    private static boolean registered = false;

    private Requirements() {}

    public static synchronized void registerBuiltIns() {
        if (registered) return; // built-ins are registered only once
        // The flag is set before any registration, so a nested call on the same thread also
        // returns straight away.
        registered = true;

        register(EnergyRequirementType.NAME, new EnergyRequirementType());
        register(ItemRequirementType.NAME, new ItemRequirementType());
        register(ItemDurabilityRequirementType.NAME, new ItemDurabilityRequirementType());
        register(IngredientArrayRequirementType.NAME, new IngredientArrayRequirementType());
        register(CatalystRequirementType.NAME, new CatalystRequirementType());
        register(FluidRequirementType.NAME, new FluidRequirementType());
        register(FluidPerTickRequirementType.NAME, new FluidPerTickRequirementType());
        register(InterfaceNumberRequirementType.NAME, new InterfaceNumberRequirementType());

        // starlight and constellation share the Astral host and are registered together.
        if (AstralIntegration.available()) {
            register("starlight", new RequirementStarlight.Type());
            register("constellation", new RequirementConstellation.Type());
        }
        if (RainbowIntegration.available()) {
            register("rainbow", new RequirementRainbow.Type());
        }

        if (ModList.get().isLoaded("botania")) {
            register("mana", new ManaRequirementType());
        }
        if (ModList.get().isLoaded("naturesaura")) {
            register("aura", new AuraRequirementType());
        }
        // Blood Magic provides two requirement types off one host.
        if (ModList.get().isLoaded("bloodmagic")) {
            register("lifeessence", new LifeEssenceRequirementType());
            register("will", new WillRequirementType());
        }
        // gas/gas_pertick are instantiated reflectively so their classes are only loaded with Mekanism.
        if (ModList.get().isLoaded("mekanism")) {
            // If creating the gas type throws, gas_pertick is never attempted; if only gas_pertick
            // fails, gas stays registered.
            try {
                final RequirementType gas = (RequirementType) Class
                        .forName("garsavel.modularmachinery.integration.mekanism.GasRequirementType")
                        .getDeclaredConstructor().newInstance();
                register("gas", gas);
                final RequirementType gasPerTick = (RequirementType) Class
                        .forName("garsavel.modularmachinery.integration.mekanism.GasPerTickRequirementType")
                        .getDeclaredConstructor().newInstance();
                register("gas_pertick", gasPerTick);
            } catch (ReflectiveOperationException ex) {
                // The failure is logged and swallowed, so registerBuiltIns still returns normally
                // with all earlier types in place.
                Modularmachinery.LOG.warn("[MMCE] Mekanism is present but gas requirement registration failed", ex);
            }
        }
    }

    /** Registers a type under the {@code modularmachinery:} namespace. */
    public static void register(final String name, final RequirementType type) {
        final ResourceLocation id = ResourceLocation.m_135820_("modularmachinery:" + name);
        // A null id means the name did not form a valid resource location; that type is skipped
        // with a warning instead of reaching the registry.
        if (id == null) {
            Modularmachinery.LOG.warn("[MMCE] requirement type name '{}' is not a valid resource location; skipped", name);
            return;
        }
        // Registering a name twice replaces the earlier type, which the registry logs; null
        // arguments are ignored there.
        RequirementTypeRegistry.register(id, type);
    }
}
