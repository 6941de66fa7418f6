package garsavel.modularmachinery.common.upgrade;

import garsavel.modularmachinery.common.machine.IOType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The four stock machine upgrades the mod ships. Item registration and the
 * {@link RegistryMachineUpgrade} bindings are kept together here.
 */
public final class UpgradeItems {

    /**
     * Prepended to an upgrade id to form its item name, e.g. "speed" gives "upgrade_speed". The
     * names written out in register() must stay in step with it.
     */
    public static final String ITEM_PREFIX = "upgrade_";

    // the stock upgrade types
    public static final UpgradeType SPEED = UpgradeType.of("speed", "Speed Upgrade", 3);
    public static final UpgradeType ENERGY = UpgradeType.of("energy", "Energy Upgrade", 3);
    public static final UpgradeType OUTPUT = UpgradeType.of("output", "Output Upgrade", 3);
    public static final UpgradeType TIME = UpgradeType.of("time", "Time Upgrade", 1);

    private static RegistryObject<MachineUpgradeItem> speedItem, energyItem, outputItem, timeItem;

    private static boolean registered;
    private static boolean bound;

    private UpgradeItems() {}

    /**
     * Register the four upgrade items. Idempotent: later calls do nothing.
     */
    public static void register(DeferredRegister<Item> items) {
        if (registered) {
            return;
        }
        // Set before the items are queued, so a second call never queues duplicate names.
        registered = true;

        speedItem = items.register("upgrade_speed",
                () -> new MachineUpgradeItem(SPEED, new Item.Properties()));
        energyItem = items.register("upgrade_energy",
                () -> new MachineUpgradeItem(ENERGY, new Item.Properties()));
        outputItem = items.register("upgrade_output",
                () -> new MachineUpgradeItem(OUTPUT, new Item.Properties()));
        timeItem = items.register("upgrade_time",
                () -> new MachineUpgradeItem(TIME, new Item.Properties()));
    }

    /**
     * Bind the four upgrades to their items.
     *
     * @return a report of the upgrades that could not be bound, empty on success or when
     *         already bound.
     */
    public static String bindUpgrades() {
        if (bound) {
            // already bound; never re-register
            return "";
        }

        StringBuilder problems = new StringBuilder();
        // Upgrades are passed as suppliers, so each one is built only after its item holder
        // resolves. One failure is reported and the remaining bindings are still attempted.
        bind(problems, speedItem, "speed", UpgradeItems::speed);
        bind(problems, energyItem, "energy", UpgradeItems::energy);
        bind(problems, outputItem, "output", UpgradeItems::output);
        bind(problems, timeItem, "time", UpgradeItems::time);

        // only marked bound on success, so a failed attempt can be retried
        String report = problems.toString().trim();
        if (report.isEmpty()) {
            bound = true;
        }
        return report;
    }

    private static void bind(
            StringBuilder problems,
            RegistryObject<MachineUpgradeItem> item, String name,
            Supplier<MachineUpgrade> upgrade) {

        // A null holder means register() has not run yet.
        MachineUpgradeItem value = item == null || !item.isPresent() ? null : item.get();
        if (value == null) {
            // register() never ran or the item is missing
            problems.append(name).append("(its item never reached the registry) ");
            return;
        }
        // Any RuntimeException from registration is added to the report under the upgrade's name,
        // e.g. "time(<message>)". It does not stop the remaining bindings.
        try {
            RegistryMachineUpgrade.register(value, upgrade.get());
        } catch (RuntimeException alreadyRegistered) {
            problems.append(name).append('(').append(alreadyRegistered.getMessage()).append(") ");
        }
    }

    /**
     * Doubles the item input cost and halves the crafting duration.
     */
    private static MachineUpgrade speed() {
        // With MULTIPLY at 2.0, an input of 4 items becomes 8, and a duration of 200 becomes 100.
        return SimpleMachineUpgrade.of(SPEED)
                .scale(UpgradeTargets.ITEM, IOType.INPUT, UpgradeTargets.MULTIPLY, 2.0F, false, true)
                .duration(0.5F)
                .describe("Consumes 2x the items")
                .describe("Crafts in half the time");
    }

    /**
     * Halves the energy input per tick.
     */
    private static MachineUpgrade energy() {
        return SimpleMachineUpgrade.of(ENERGY)
                .scale(UpgradeTargets.ENERGY, IOType.INPUT, UpgradeTargets.MULTIPLY, 0.5F, false, true)
                .describe("Uses 0.5x the energy per tick");
    }

    /**
     * Doubles the item output.
     */
    private static MachineUpgrade output() {
        return SimpleMachineUpgrade.of(OUTPUT)
                .scale(UpgradeTargets.ITEM, IOType.OUTPUT, UpgradeTargets.MULTIPLY, 2.0F, false, true)
                .describe("Produces 2x the items");
    }

    // halves the crafting duration
    private static MachineUpgrade time() {
        return SimpleMachineUpgrade.of(TIME)
                .duration(0.5F)
                .describe("Crafts in half the time")
                .describe("Does not stack");
    }

    /**
     * Null until register() has run; the same holds for the other holder getters.
     */
    public static RegistryObject<MachineUpgradeItem> speedItem() {
        return speedItem;
    }

    public static RegistryObject<MachineUpgradeItem> energyItem() {
        return energyItem;
    }

    public static RegistryObject<MachineUpgradeItem> outputItem() {
        return outputItem;
    }

    public static RegistryObject<MachineUpgradeItem> timeItem() {
        return timeItem;
    }

    /**
     * All four upgrade item holders.
     */
    public static List<RegistryObject<MachineUpgradeItem>> all() {
        // A fresh list on every call, so callers may change it freely. Its entries are null before
        // register().
        List<RegistryObject<MachineUpgradeItem>> out = new ArrayList<>(4);
        out.add(speedItem);
        out.add(energyItem);
        out.add(outputItem);
        out.add(timeItem);
        return out;
    }

    /**
     * The mod's namespace.
     */
    public static String namespace() {
        // Matches the namespace part of the ids in UpgradeTargets.
        return "modularmachinery";
    }
}
