/*
 * Declares all of the mod's Forge config entries in one static initializer and exposes typed
 * getters that read them. The initializer walks a single ForgeConfigSpec.Builder through nested
 * sections: it pushes a section, defines its entries, then pops back. Per-tier entries come from
 * looping over each tier type's values() into identity maps. SPEC is built last, after every field
 * is assigned. Each getter checks SPEC.isLoaded() before reading and returns a hardcoded or tier
 * default until the file loads, so callers may query it at any time. The colour and item getters
 * also turn malformed text into those defaults.
 */
package garsavel.modularmachinery.common.data;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.prop.EnergyHatchData;
import garsavel.modularmachinery.common.block.prop.FluidHatchSize;
import garsavel.modularmachinery.common.block.prop.ParallelControllerData;
import garsavel.modularmachinery.common.block.prop.UpgradeBusData;
import garsavel.modularmachinery.common.machine.RecipeFailureActions;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Mod configuration.
 */
public final class Config {

    /**
     * Built once at the end of the static block. Its isLoaded() state is what the getters consult
     * before reading any entry.
     */
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue FACTORY_CONTROLLERS_DEFAULT;

    private static final ForgeConfigSpec.ConfigValue<String> MACHINE_COLOR;

    private static final ForgeConfigSpec.BooleanValue MACHINE_PARALLEL_DEFAULT;

    private static final ForgeConfigSpec.BooleanValue RECIPE_PARALLEL_DEFAULT;

    private static final ForgeConfigSpec.IntValue MAX_MACHINE_PARALLELISM;

    private static final ForgeConfigSpec.IntValue FACTORY_MAX_THREADS;

    private static final ForgeConfigSpec.IntValue MANA_PROVIDER_CAPACITY;

    private static final ForgeConfigSpec.BooleanValue ENABLE_SECURITY_SYSTEM;

    private static final ForgeConfigSpec.BooleanValue ENABLE_FLUX_NETWORKS;

    private static final ForgeConfigSpec.BooleanValue CLEAN_CUSTOM_DATA_ON_STRUCTURE_FAILURE;

    private static final ForgeConfigSpec.ConfigValue<String> DEFAULT_FAILURE_ACTION;

    private static final ForgeConfigSpec.ConfigValue<String> AUTO_ASSEMBLY_ITEM;

    private static final ForgeConfigSpec.IntValue AUTO_ASSEMBLY_INTERVAL;

    private static final ForgeConfigSpec.BooleanValue AUTO_ASSEMBLY_NEED_ALL;

    private static final ForgeConfigSpec.BooleanValue AUTO_ASSEMBLY_SKIP_NBT;

    /**
     * Serves as both the entry default and the fallback in parseOrDefault, so it must stay a valid
     * six-digit hex string for that final fallback to yield a real colour.
     */
    private static final String DEFAULT_MACHINE_COLOR = "D7D7D7";

    /**
     * These defaults feed both the entry definitions and the getters' unloaded fallbacks, so an
     * unloaded read and a fresh config give the same answer.
     */
    private static final boolean DEFAULT_DISPLAY_FE_TOOLTIP = true;
    private static final boolean DEFAULT_DISPLAY_IC2_TOOLTIP = true;
    private static final boolean DEFAULT_DISPLAY_GT_TOOLTIP = true;
    private static final String DEFAULT_DISPLAY_ENERGY_TYPE = "FE";

    private static final ForgeConfigSpec.BooleanValue ENERGY_DISPLAY_FE;
    private static final ForgeConfigSpec.BooleanValue ENERGY_DISPLAY_IC2;
    private static final ForgeConfigSpec.BooleanValue ENERGY_DISPLAY_GT;
    private static final ForgeConfigSpec.ConfigValue<String> ENERGY_DISPLAY_TYPE;

    /**
     * Held as text and converted to ARGB ints by topColor. The getters repeat these defaults as
     * int literals, so changing one default means changing its literal too.
     */
    private static final ForgeConfigSpec.ConfigValue<String> TOP_RECIPE_FILLED;
    private static final ForgeConfigSpec.ConfigValue<String> TOP_RECIPE_ALTERNATE;
    private static final ForgeConfigSpec.ConfigValue<String> TOP_RECIPE_BORDER;
    private static final ForgeConfigSpec.ConfigValue<String> TOP_RECIPE_BACKGROUND;
    private static final ForgeConfigSpec.ConfigValue<String> TOP_FAILURE_FILLED;
    private static final ForgeConfigSpec.ConfigValue<String> TOP_FAILURE_ALTERNATE;
    private static final ForgeConfigSpec.ConfigValue<String> TOP_FAILURE_BORDER;
    private static final ForgeConfigSpec.BooleanValue TOP_DECIMAL;
    private static final ForgeConfigSpec.BooleanValue TOP_PARALLEL;

    /**
     * Keys are compared by reference. The static block adds one entry for each constant returned
     * by the tier type's values(), so a lookup with any of those constants finds its entry.
     */
    private static final Map<FluidHatchSize, ForgeConfigSpec.ConfigValue<Integer>> FLUID_HATCH_SIZE =
            new IdentityHashMap<>();

    private static final Map<EnergyHatchData, ForgeConfigSpec.ConfigValue<Long>> ENERGY_HATCH_SIZE =
            new IdentityHashMap<>();

    private static final Map<EnergyHatchData, ForgeConfigSpec.ConfigValue<Long>> ENERGY_HATCH_LIMIT =
            new IdentityHashMap<>();

    private static final Map<ParallelControllerData, ForgeConfigSpec.ConfigValue<Integer>> PARALLEL_CONTROLLER_MAX =
            new IdentityHashMap<>();

    private static final Map<UpgradeBusData, ForgeConfigSpec.ConfigValue<Integer>> UPGRADE_BUS_SLOTS =
            new IdentityHashMap<>();

    static {
        // Each define call lands in whatever section is currently pushed, so the push and pop
        // pairs below decide the section path every key is written under.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.comment("How Modular Machinery looks.").push("appearance");
        MACHINE_COLOR = builder.comment(
                "The machine colour, as a hex string without a leading #.",
                "Tints the modularium, whose texture is authored in pure greyscale for this purpose.",
                "Default " + DEFAULT_MACHINE_COLOR + " is the measured mean colour of the mod's own machine casing texture.")
                .define("machineColor", DEFAULT_MACHINE_COLOR);
        // Returns to the root, so the next push opens a top-level section rather than a child of
        // appearance.
        builder.pop();

        builder.comment(
                "Controller ownership protection.",
                "When enabled, a controller may only be broken or re-placed by its owner.",
                "Creative players bypass this check.")
                .push("general");
        // Carries no comment of its own, so the section comment above is the only text that
        // explains this key.
        ENABLE_SECURITY_SYSTEM = builder.define("enable-security-system", false);
        ENABLE_FLUX_NETWORKS = builder.comment(
                "Expose the Flux Networks energy capability on ordinary FE hatches.",
                "Shares the existing FE buffer and respects its direction, capacity and transfer limit.",
                "Disabling this does not disable ordinary Forge Energy connections.")
                .define("enable-fluxnetworks-integration", true);
        CLEAN_CUSTOM_DATA_ON_STRUCTURE_FAILURE = builder.comment(
                "Clear controller customData and custom modifiers when its structure becomes invalid.")
                .define("clean-custom-data-on-structure-check-failed", false);
        // Stored as free text and not checked against the allowed names here. defaultFailureAction
        // hands it straight to the enum lookup.
        DEFAULT_FAILURE_ACTION = builder.comment(
                "Default progress policy when a machine does not declare failure-action.",
                "Allowed values: still, decrease, reset.")
                .define("default-failure-actions", "still");
        // Read as a registry id by autoAssemblyItem, where an unparsable or unregistered id falls
        // back to a fixed item instead of failing.
        AUTO_ASSEMBLY_ITEM = builder.comment(
                "Item that starts survival machine assembly (MMCE default: minecraft:stick).")
                .define("auto-assembly-item", "minecraft:stick");
        // The 1..1000 range lets Forge's validation reject zero or negative intervals, so the
        // getter's value is at least one tick.
        AUTO_ASSEMBLY_INTERVAL = builder.comment(
                "Ticks between blocks placed by survival auto-assembly (MMCE default: 5).")
                .defineInRange("auto-assembly-interval", 5, 1, 1000);
        AUTO_ASSEMBLY_NEED_ALL = builder.comment(
                "Require every assembly material before starting the queue.")
                .define("auto-assembly-need-all", true);
        AUTO_ASSEMBLY_SKIP_NBT = builder.comment(
                "Skip structure parts that declare block-entity NBT during auto-assembly.",
                "MMCE source setting: skipBlockContainNBT (default: false).")
                .define("auto-assembly-skip-block-containing-nbt", false);
        builder.pop();

        builder.comment(
                "Fluid hatch tank sizes, in millibuckets (mB).",
                "One section per tier under the tier's own name; the key inside it is `size`.",
                "Upstream: Config.java:64 -> FluidHatchSize.loadFromConfig (FluidHatchSize.java:45),",
                "section \"fluidhatch.<TIER>\", key \"size\", range 1 .. 2147483647.")
                .push("fluidhatch");
        // One entry per tier, keyed by the lowercased constant name; a constant TIER, for example,
        // is stored as fluidhatch.tier. The lower bound of 1 means no tank is sized at zero.
        for (FluidHatchSize tier : FluidHatchSize.values()) {
            FLUID_HATCH_SIZE.put(tier, builder
                    .comment(
                            "Tank capacity for the " + tier.m_7912_() + " fluid hatch, in mB.",
                            "Default " + tier.getDefaultCapacity()
                                    + " is the jar's own value for this tier.",
                            "Range 1 .. 2147483647, matching upstream's lower bound of 1.")
                    .defineInRange(key(tier.name()), tier.getDefaultCapacity(), 1, Integer.MAX_VALUE));
        }
        builder.pop();

        builder.comment(
                "Energy hatch storage and transfer, in Forge Energy (FE).",
                "Upstream: Config.java:65 -> EnergyHatchData.loadFromConfig",
                "(EnergyHatchData.java:69 and :71), sections \"energyhatch.size\" /",
                "\"energyhatch.limit\"; this port uses lowercase tier keys.",
                "UPSTREAM DECLARES BOTH OVER 0 .. Long.MAX_VALUE; this port caps them at",
                "Integer.MAX_VALUE, and that is a recorded difference rather than a preference:",
                "Forge Energy on 1.20.1 is int-based (IEnergyStorage#getMaxEnergyStored returns int),",
                "so a hatch above 2.1 GE cannot be represented through the capability at all and would",
                "clamp silently. See EnergyHatchData#getMaxEnergy, which says the same thing.")
                .push("energyhatch");
        // Each tier gets two entries. The dotted keys split into size and limit subsections, so a
        // constant TIER is stored at energyhatch.size.tier and energyhatch.limit.tier. Both are
        // long-typed but capped at Integer.MAX_VALUE, which is what lets the getters narrow them
        // to int.
        for (EnergyHatchData tier : EnergyHatchData.values()) {
            ENERGY_HATCH_SIZE.put(tier, builder
                    .comment(
                            "Energy buffer for the " + tier.m_7912_() + " energy hatch, in FE.",
                            "Default " + tier.getDefaultMaxEnergy()
                                    + " is the Continuum capacity for this tier; existing settings are preserved.")
                    .defineInRange(key("size." + tier.name()), tier.getDefaultMaxEnergy(), 1L, Integer.MAX_VALUE));
            ENERGY_HATCH_LIMIT.put(tier, builder
                    .comment(
                            "Maximum FE moved per tick by the " + tier.m_7912_() + " energy hatch.",
                            "Default " + tier.getDefaultMaxTransfer()
                                    + " is the jar's own value for this tier.")
                    .defineInRange(key("limit." + tier.name()), tier.getDefaultMaxTransfer(), 1L, Integer.MAX_VALUE));
        }
        builder.pop();

        builder.comment(
                "Parallel controller ceilings: the most recipe copies one controller may run at once.",
                "Upstream: Config.java:66 -> ParallelControllerData.loadFromConfig",
                "(ParallelControllerData.java:25), section \"parallel-controller.<tier>\",",
                "key \"max-parallelism\", range 1 .. 2147483647.")
                .push("parallel-controller");
        // These fixed-key batching entries are defined before the tier loop, so they sit first
        // within the parallel-controller section.
        MACHINE_PARALLEL_DEFAULT = builder
                .comment("Default machine batching policy. Explicit machine parallelizable/script settings override it.")
                .define("machine-parallelize-enabled-bydefault", true);
        RECIPE_PARALLEL_DEFAULT = builder
                .comment("Default recipe batching policy. Explicit recipe parallelized/script settings override it.")
                .define("recipe-parallelize-enabled-bydefault", true);
        MAX_MACHINE_PARALLELISM = builder
                .comment("Default machine batch ceiling, independent of factory thread count.")
                .defineInRange("max-machine-parallelism", 2048, 1, Integer.MAX_VALUE);
        for (ParallelControllerData tier : ParallelControllerData.values()) {
            PARALLEL_CONTROLLER_MAX.put(tier, builder
                    .comment(
                            "Maximum parallelism for the " + tier.m_7912_() + " parallel controller.",
                            "Default " + tier.getDefaultMaxParallelism()
                                    + " is the jar's own value for this tier.")
                    .defineInRange(key(tier.name()), tier.getDefaultMaxParallelism(), 1, Integer.MAX_VALUE));
        }
        builder.pop();

        // This pushes two levels at once, so the pop(2) below is needed to close both and return
        // to the root.
        builder.push("mods").push("botania");
        MANA_PROVIDER_CAPACITY = builder
                .comment("ModularMagic mana buffer capacity, matching the source default.")
                .defineInRange("Mana Capacity", 100_000, 0, Integer.MAX_VALUE);
        builder.pop(2);

        builder.push("factory-system");
        // worldRestart marks this entry as taking effect only after a world restart.
        FACTORY_CONTROLLERS_DEFAULT = builder
                .comment("Register a dedicated factory controller for every machine at startup. Requires restart.")
                .worldRestart().define("enable-factory-controller-bydefault", false);
        // Bounded to 1..100 threads; defaultFactoryMaxThreads returns 10 while unloaded, matching
        // this default.
        FACTORY_MAX_THREADS = builder
                .comment("Default factory thread ceiling. MMCE's loaded default is 10 (its field initializer was 20).",
                        "Changes apply when machine definitions are reloaded; existing paid runs retain their batch.")
                .defineInRange("default-factory-max-thread", 10, 1, 100);
        builder.pop();

        builder.comment(
                "Upgrade bus slot counts: how many machine upgrades a bus of a tier holds.",
                "Upstream: Config.java:67 -> UpgradeBusData.loadFromConfig (UpgradeBusData.java:25),",
                "section \"upgrade-bus.<tier>\", key \"max-upgrade_slot\" -- WITH AN UNDERSCORE, which",
                "is upstream's spelling and is kept so an upstream config file reads correctly here.")
                .push("upgrade-bus");
        // The range tops out at 18 slots per tier, and Forge's validation rejects anything outside
        // 1..18.
        for (UpgradeBusData tier : UpgradeBusData.values()) {
            UPGRADE_BUS_SLOTS.put(tier, builder
                    .comment(
                            "Upgrade slots for the " + tier.m_7912_() + " upgrade bus.",
                            "Default " + tier.getDefaultUpgradeSlots()
                                    + " is the jar's own value for this tier.",
                            "Upstream bounds this at 1 .. 18 and 18 is a GEOMETRY fact, not taste:",
                            "ContainerUpgradeBus wraps every 3 slots from y=17 and the panel is 213",
                            "pixels tall, so a larger count would be drawn off the bottom of the screen.")
                    .defineInRange(key(tier.name()), tier.getDefaultUpgradeSlots(), 1, 18));
        }
        builder.pop();

        builder.comment(
                "Which unit every energy figure in this mod is displayed in.",
                "Upstream: Config.java:68 -> EnergyDisplayUtil.loadFromConfig",
                "(EnergyDisplayUtil.java:31-35), section \"display.energy\".")
                .push("display").push("energy");
        ENERGY_DISPLAY_FE = builder.comment(
                "Show the FE/RF storage and transfer lines on an energy hatch tooltip.",
                "Upstream key FE_RF_Tooltip. Both units have multiplier 1, so this gates the two lines",
                "rather than converting them: with it false a hatch reports no energy figures at all.")
                .define("FE_RF_Tooltip", DEFAULT_DISPLAY_FE_TOOLTIP);
        ENERGY_DISPLAY_IC2 = builder.comment(
                "Show IC2 EU section on an energy hatch tooltip.",
                "Upstream key IC2_EU_Tooltip; upstream notes it only has an effect when IC2 is installed,",
                "and the port implements no IC2 integration, so nothing emits that section yet -- the",
                "switch is declared and readable rather than missing.")
                .define("IC2_EU_Tooltip", DEFAULT_DISPLAY_IC2_TOOLTIP);
        ENERGY_DISPLAY_GT = builder.comment(
                "Show GregTech EU section on an energy hatch tooltip.",
                "Upstream key GT_EU_Tooltip; the IC2_EU_Tooltip note above applies for the same reason.")
                .define("GT_EU_Tooltip", DEFAULT_DISPLAY_GT_TOOLTIP);
        // Stored as free text; energyDisplayType returns it unchanged, and this class does no
        // mapping of the unit name.
        ENERGY_DISPLAY_TYPE = builder.comment(
                "The unit every energy figure is shown in.",
                "Available options: 'FE', 'RF', 'IC2_EU', 'GT_EU' - Default: " + DEFAULT_DISPLAY_ENERGY_TYPE + ".",
                "Upstream's own wording. Any other value falls back to FE (EnergyType.getType).")
                .define("Display_Energy_Type", DEFAULT_DISPLAY_ENERGY_TYPE);
        // Two pops undo the display and energy pushes, so the next block can enter display again
        // to add a sibling subsection.
        builder.pop().pop();

        builder.comment(
                "The One Probe machine overlay.",
                "Colours are ARGB hexadecimal values, without a leading #.")
                .push("display").push("theoneprobe");
        // These colour entries have no individual comments; the section comment above states their
        // ARGB hex format.
        TOP_RECIPE_FILLED = builder.define("RECIPE_PROGRESSBAR_FILLED_COLOR", "CC54FF9F");
        TOP_RECIPE_ALTERNATE = builder.define("RECIPE_PROGRESSBAR_ALTERNATE_FILLED_COLOR", "CC4EEE94");
        TOP_RECIPE_BORDER = builder.define("RECIPE_PROGRESSBAR_BORDER_COLOR", "CC43CD80");
        TOP_RECIPE_BACKGROUND = builder.define("RECIPE_PROGRESSBAR_BACKGROUND_COLOR", "FF000000");
        TOP_FAILURE_FILLED = builder.define("FAILURE_PROGRESSBAR_FILLED_COLOR", "CCFF6347");
        TOP_FAILURE_ALTERNATE = builder.define("FAILURE_PROGRESSBAR_ALTERNATE_FILLED_COLOR", "CCFF4500");
        TOP_FAILURE_BORDER = builder.define("FAILURE_PROGRESSBAR_BORDER_COLOR", "CCFF6347");
        TOP_DECIMAL = builder.define("SHOW_RECIPE_PROGRESSBAR_DECIMAL_POINTS", true);
        TOP_PARALLEL = builder.define("SHOW_PARALLEL_CONTROLLER_INFO", true);
        builder.pop().pop();

        // Called only after every field is assigned, since each define must happen before build
        // for the entry to be part of the spec.
        SPEC = builder.build();
    }

    /**
     * No instances; all state and access is static.
     */
    private Config() {}

    /**
     * Requires exactly eight hex digits after every '#' character is removed from the text.
     * Anything else, or a runtime exception while reading, returns the caller's fallback.
     */
    private static int topColor(ForgeConfigSpec.ConfigValue<String> value, int fallback) {
        if (!SPEC.isLoaded()) return fallback;
        try {
            String raw = value.get().replace("#", "");
            // Long.parseLong is used because any colour with an alpha byte of 80 or higher exceeds
            // Integer.MAX_VALUE. For example, CC54FF9F parses to 3428122527, and the int cast
            // keeps the same bits as 0xCC54FF9F.
            return raw.matches("[0-9a-fA-F]{8}") ? (int) Long.parseLong(raw, 16) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Each fallback literal equals its entry's string default, so an unloaded config and a default
     * config draw the same colours.
     */
    public static int topRecipeFilledColor() { return topColor(TOP_RECIPE_FILLED, 0xCC54FF9F); }
    public static int topRecipeAlternateColor() { return topColor(TOP_RECIPE_ALTERNATE, 0xCC4EEE94); }
    public static int topRecipeBorderColor() { return topColor(TOP_RECIPE_BORDER, 0xCC43CD80); }
    public static int topRecipeBackgroundColor() { return topColor(TOP_RECIPE_BACKGROUND, 0xFF000000); }
    public static int topFailureFilledColor() { return topColor(TOP_FAILURE_FILLED, 0xCCFF6347); }
    public static int topFailureAlternateColor() { return topColor(TOP_FAILURE_ALTERNATE, 0xCCFF4500); }
    public static int topFailureBorderColor() { return topColor(TOP_FAILURE_BORDER, 0xCCFF6347); }
    /**
     * Returns true while unloaded, matching the entries' default of true.
     */
    public static boolean topShowDecimal() { return !SPEC.isLoaded() || TOP_DECIMAL.get(); }
    public static boolean topShowParallel() { return !SPEC.isLoaded() || TOP_PARALLEL.get(); }

    // Config keys are the lowercased enum constant names.
    private static String key(String constantName) {
        return constantName.toLowerCase(Locale.ROOT);
    }

    // Direct access to the per-tier config entries.
    public static ForgeConfigSpec.ConfigValue<Integer> entryFor(FluidHatchSize tier) {
        // Returns the entry object held by the spec, not a value; whether the spec is loaded
        // before reading it is the caller's concern.
        return FLUID_HATCH_SIZE.get(tier);
    }

    public static ForgeConfigSpec.ConfigValue<Long> entryForEnergyCapacity(EnergyHatchData tier) {
        return ENERGY_HATCH_SIZE.get(tier);
    }

    public static ForgeConfigSpec.ConfigValue<Long> entryForEnergyTransfer(EnergyHatchData tier) {
        return ENERGY_HATCH_LIMIT.get(tier);
    }

    public static ForgeConfigSpec.ConfigValue<Integer> entryFor(ParallelControllerData tier) {
        return PARALLEL_CONTROLLER_MAX.get(tier);
    }

    public static ForgeConfigSpec.ConfigValue<Integer> entryFor(UpgradeBusData tier) {
        return UPGRADE_BUS_SLOTS.get(tier);
    }

    /** The configured tank capacity for a fluid hatch tier, in mB; the tier's own capacity while
     *  the config has not been loaded. */
    public static int fluidHatchCapacity(FluidHatchSize tier) {
        // Once loaded, the entry's range keeps the capacity at 1 or more.
        return read(FLUID_HATCH_SIZE.get(tier), tier.getDefaultCapacity());
    }

    /** The configured energy buffer for an energy hatch tier, in FE. */
    public static int energyHatchCapacity(EnergyHatchData tier) {
        // The loaded value never exceeds Integer.MAX_VALUE because of the entry's range, so the
        // narrowing cast does not change it.
        long configured = read(ENERGY_HATCH_SIZE.get(tier), (long) tier.getDefaultMaxEnergy());
        return (int) configured;
    }

    public static int energyHatchTransfer(EnergyHatchData tier) {
        // Same narrowing as the capacity getter, backed by the same Integer.MAX_VALUE cap on the
        // transfer entry.
        long configured = read(ENERGY_HATCH_LIMIT.get(tier), (long) tier.getDefaultMaxTransfer());
        return (int) configured;
    }

    public static int parallelControllerMaxParallelism(ParallelControllerData tier) {
        return read(PARALLEL_CONTROLLER_MAX.get(tier), tier.getDefaultMaxParallelism());
    }

    public static boolean machineParallelizeEnabledByDefault() {
        return read(MACHINE_PARALLEL_DEFAULT, true);
    }

    public static boolean recipeParallelizeEnabledByDefault() {
        return read(RECIPE_PARALLEL_DEFAULT, true);
    }

    public static int maxMachineParallelism() {
        return read(MAX_MACHINE_PARALLELISM, 2048);
    }

    public static int manaProviderCapacity() {
        return read(MANA_PROVIDER_CAPACITY, 100_000);
    }

    public static int defaultFactoryMaxThreads() {
        return read(FACTORY_MAX_THREADS, 10);
    }

    public static int upgradeBusSlots(UpgradeBusData tier) {
        return read(UPGRADE_BUS_SLOTS.get(tier), tier.getDefaultUpgradeSlots());
    }

    /**
     * Shared path for most getters. The isLoaded check avoids get() on an unloaded spec, and a
     * null loaded value also maps to the fallback.
     */
    private static <T> T read(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        if (!SPEC.isLoaded()) return fallback;
        T loaded = value.get();
        return loaded != null ? loaded : fallback;
    }

    /** The machine colour as opaque ARGB; the default colour when the config is not loaded or
     *  the value is not a 6-digit hex string. */
    public static int machineColor() {
        // The unloaded path parses the default without logging, since there is no user-entered
        // value to warn about.
        if (!SPEC.isLoaded()) return parseOrDefault(DEFAULT_MACHINE_COLOR, false);
        String raw;
        try {
            // get() is still guarded here; an IllegalStateException is treated the same as an
            // unloaded config.
            raw = MACHINE_COLOR.get();
        } catch (IllegalStateException notLoaded) {
            return parseOrDefault(DEFAULT_MACHINE_COLOR, false);
        }
        // Only a user-supplied value logs a warning when it fails to parse.
        return parseOrDefault(raw, true);
    }

    public static boolean enableSecuritySystem() {
        return read(ENABLE_SECURITY_SYSTEM, false);
    }

    public static boolean enableFluxNetworksIntegration() {
        return read(ENABLE_FLUX_NETWORKS, true);
    }

    public static ForgeConfigSpec.BooleanValue entryForFluxNetworksIntegration() {
        return ENABLE_FLUX_NETWORKS;
    }

    public static boolean cleanCustomDataOnStructureCheckFailed() {
        return read(CLEAN_CUSTOM_DATA_ON_STRUCTURE_FAILURE, false);
    }

    public static RecipeFailureActions defaultFailureAction() {
        String value;
        try {
            // "still" is used both when the spec is unloaded and when reading throws, matching the
            // entry's default.
            value = SPEC.isLoaded() ? DEFAULT_FAILURE_ACTION.get() : "still";
        } catch (IllegalStateException ignored) {
            value = "still";
        }
        // The text is passed on exactly as read; how unknown names are handled is up to
        // byNameWithoutConfig.
        return RecipeFailureActions.byNameWithoutConfig(value);
    }

    public static Item autoAssemblyItem() {
        // The same fallback item is returned here as in every failure branch below.
        if (!SPEC.isLoaded()) return Items.f_42398_;
        try {
            // Parses the entry text into an id. A null id, or one the item registry does not
            // contain, yields the fallback item, and any runtime exception during parsing or
            // lookup does the same.
            ResourceLocation id = ResourceLocation.m_135820_(AUTO_ASSEMBLY_ITEM.get());
            Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id)
                    ? null : ForgeRegistries.ITEMS.getValue(id);
            return item == null ? Items.f_42398_ : item;
        } catch (RuntimeException ignored) {
            return Items.f_42398_;
        }
    }

    public static int autoAssemblyInterval() {
        return read(AUTO_ASSEMBLY_INTERVAL, 5);
    }

    public static boolean autoAssemblyNeedAll() {
        return read(AUTO_ASSEMBLY_NEED_ALL, true);
    }

    public static boolean autoAssemblySkipBlockContainingNbt() {
        return read(AUTO_ASSEMBLY_SKIP_NBT, false);
    }

    /**
     * Makes the colour opaque by OR-ing full alpha onto the 24-bit value; D7D7D7 becomes 0xD7D7D7
     * and then 0xFFD7D7D7. When parsing fails, it warns only if logFailure is set, then uses the
     * default colour.
     */
    private static int parseOrDefault(String raw, boolean logFailure) {
        int rgb = parseHex(raw);
        if (rgb != -1) {
            return 0xFF000000 | rgb;
        }
        if (logFailure) {
            Modularmachinery.LOG.warn(
                    "[MMCE] machineColor '{}' is not a 6-digit hex colour; using the default {} instead",
                    raw, DEFAULT_MACHINE_COLOR);
        }
        // Reparses DEFAULT_MACHINE_COLOR, which currently gives 0xFFD7D7D7.
        return 0xFF000000 | parseHex(DEFAULT_MACHINE_COLOR);
    }

    /**
     * Returns -1 as the failure marker. It trims surrounding whitespace and drops one leading '#',
     * then requires exactly six characters that parse as hex. '#FF8800' gives 0xFF8800, while
     * 'FF88' fails the length check.
     */
    private static int parseHex(String raw) {
        if (raw == null) return -1;
        String trimmed = raw.trim();
        if (trimmed.startsWith("#")) trimmed = trimmed.substring(1);
        if (trimmed.length() != 6) return -1;
        try {
            return Integer.parseInt(trimmed, 16);
        } catch (NumberFormatException notHex) {
            return -1;
        }
    }

    public static boolean displayEnergyFETooltip() {
        // Defaults match the entry definitions, so an unloaded read agrees with a freshly
        // generated config file.
        return read(ENERGY_DISPLAY_FE, DEFAULT_DISPLAY_FE_TOOLTIP);
    }

    public static boolean displayEnergyIC2Tooltip() {
        return read(ENERGY_DISPLAY_IC2, DEFAULT_DISPLAY_IC2_TOOLTIP);
    }

    public static boolean displayEnergyGTTooltip() {
        return read(ENERGY_DISPLAY_GT, DEFAULT_DISPLAY_GT_TOOLTIP);
    }

    public static String energyDisplayType() {
        // Returns the raw text, or "FE" while unloaded, with no validation of the unit name.
        return read(ENERGY_DISPLAY_TYPE, DEFAULT_DISPLAY_ENERGY_TYPE);
    }
}
