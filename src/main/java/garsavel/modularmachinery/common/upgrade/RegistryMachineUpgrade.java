package garsavel.modularmachinery.common.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class RegistryMachineUpgrade {

    // Insertion-ordered so lookup and listing order stay the same between runs.
    private static final Map<String, MachineUpgrade> PROTOTYPES = new LinkedHashMap<>();

    // A null match accepts any stack of the item; otherwise item and damage must be equal.
    // A null prototype only marks the item as able to carry upgrades.
    private record Binding(ItemStack match, MachineUpgrade prototype) {
        boolean matches(ItemStack stack) {
            return match == null || match.m_41720_() == stack.m_41720_() && match.m_41773_() == stack.m_41773_();
        }
    }

    // Keyed by the bare Item; one item may carry several bindings.
    private static final Map<Item, List<Binding>> ITEMS = new LinkedHashMap<>();

    // Built-in upgrade types and the item registered for each.
    private static final Map<UpgradeType, MachineUpgradeItem> ITEM_BY_TYPE = new LinkedHashMap<>();

    private static final String STACK_UPGRADES = "modularmachinery_upgrades";

    private RegistryMachineUpgrade() {}

    /**
     * Adds the prototype first, so a duplicate type name throws before any binding is added. Each
     * call adds one wildcard binding.
     */
    public static void register(MachineUpgradeItem item, MachineUpgrade upgrade) {
        if (upgrade == null || item == null) {
            throw new IllegalArgumentException("an upgrade registration needs an item and an upgrade");
        }
        registerPrototype(upgrade);
        List<Binding> bindings = ITEMS.computeIfAbsent(item, t -> new ArrayList<>());
        // An item takes at most one wildcard binding. Stack-specific bindings from addFixedUpgrade
        // or addSupportedItem can sit beside it.
        if (bindings.stream().anyMatch(binding -> binding.match() == null)) {
            throw new IllegalArgumentException("item " + item + " already has a wildcard upgrade binding");
        }
        bindings.add(new Binding(null, upgrade));
        ITEM_BY_TYPE.put(upgrade.getType(), item);
    }

    public static void registerPrototype(MachineUpgrade upgrade) {
        if (upgrade == null) {
            throw new IllegalArgumentException("an upgrade registration needs an upgrade");
        }
        // A duplicate name is rejected instead of silently replacing the first registration.
        String id = upgrade.getType().getName();
        MachineUpgrade previous = PROTOTYPES.putIfAbsent(id, upgrade);
        if (previous != null) {
            throw new IllegalArgumentException("upgrade type '" + id + "' is already registered by " + previous
                    + "; a second registration would replace the first silently");
        }
    }

    public static void addFixedUpgrade(ItemStack item, MachineUpgrade upgrade) {
        if (item == null || item.m_41619_() || upgrade == null) return;
        // Unlike registerPrototype, a repeated name is tolerated here. The first prototype stays
        // in PROTOTYPES, but this binding keeps the upgrade passed in.
        registerPrototypeIfAbsent(upgrade);
        // Matching compares only item and damage, so the stored stack's count and NBT never affect
        // a match.
        ITEMS.computeIfAbsent(item.m_41720_(), t -> new ArrayList<>())
                .add(new Binding(item.m_255036_(1), upgrade));
    }

    // Lets a stack carry upgrades without granting one itself; its upgrades then come from NBT.
    public static void addSupportedItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        // A binding with no prototype grants nothing in upgradesFor's binding loop. It still lets
        // NBT-named upgrades be read.
        ITEMS.computeIfAbsent(stack.m_41720_(), t -> new ArrayList<>()).add(new Binding(stack.m_255036_(1), null));
    }

    private static void registerPrototypeIfAbsent(MachineUpgrade upgrade) {
        PROTOTYPES.putIfAbsent(upgrade.getType().getName(), upgrade);
    }

    // The first upgrade the stack resolves to, or null.
    public static MachineUpgrade upgradeFor(ItemStack stack) {
        List<MachineUpgrade> all = upgradesFor(stack);
        return all.isEmpty() ? null : all.get(0);
    }

    // Upgrades named in the stack's NBT first, then those bound to the item.
    public static List<MachineUpgrade> upgradesFor(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return Collections.emptyList();
        List<Binding> bindings = ITEMS.get(stack.m_41720_());
        // NBT is read only when some binding matches. A stack of an unbound item returns empty
        // even if its NBT names upgrades.
        if (bindings == null || bindings.stream().noneMatch(b -> b.matches(stack))) return Collections.emptyList();
        List<MachineUpgrade> upgrades = new ArrayList<>();
        if (stack.m_41782_()) {
            ListTag list = stack.m_41783_().m_128437_(STACK_UPGRADES, 8);
            // Names follow list order. Unknown names are skipped, and a name listed twice yields
            // two copies.
            for (int i = 0; i < list.size(); i++) {
                MachineUpgrade prototype = PROTOTYPES.get(list.m_128778_(i));
                if (prototype != null) upgrades.add(copyForStack(prototype, stack));
            }
        }
        // Every matching binding adds its own copy, so a wildcard and a fixed binding on the same
        // stack give two upgrades.
        for (Binding binding : bindings) {
            if (binding.prototype() != null && binding.matches(stack)) {
                upgrades.add(copyForStack(binding.prototype(), stack));
            }
        }
        return upgrades;
    }

    // Prototypes are never handed out directly. Dynamic upgrades get a copy bound to the stack
    // that reads the stack's item data.
    private static MachineUpgrade copyForStack(MachineUpgrade prototype, ItemStack owner) {
        if (prototype instanceof DynamicMachineUpgrade dynamic) {
            DynamicMachineUpgrade copy = dynamic.copy(owner);
            net.minecraft.nbt.CompoundTag holderTag = owner.m_41783_();
            // A stack without a tag passes an empty compound, so readItemNBT always gets a tag.
            net.minecraft.nbt.CompoundTag itemState = holderTag == null ? new net.minecraft.nbt.CompoundTag()
                    : holderTag.m_128469_("modularmachinery_upgrade_item_data");
            copy.readItemNBT(itemState);
            return copy;
        }
        return prototype.copy();
    }

    /**
     * True for any matching binding, including one that grants no upgrade.
     */
    public static boolean supportsUpgrade(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        List<Binding> bindings = ITEMS.get(stack.m_41720_());
        return bindings != null && bindings.stream().anyMatch(b -> b.matches(stack));
    }

    public static MachineUpgrade getPrototype(String id) {
        return PROTOTYPES.get(id);
    }

    public static MachineUpgradeItem itemFor(UpgradeType type) {
        return ITEM_BY_TYPE.get(type);
    }

    /**
     * Follows registration order. Callers get a read-only list.
     */
    public static List<UpgradeType> registeredTypes() {
        List<UpgradeType> types = new ArrayList<>(PROTOTYPES.size());
        for (MachineUpgrade prototype : PROTOTYPES.values()) {
            types.add(prototype.getType());
        }
        return Collections.unmodifiableList(types);
    }

    // Descriptions come from the prototype, not the item.
    public static List<String> descriptionsOf(UpgradeType type) {
        MachineUpgrade prototype = type == null ? null : PROTOTYPES.get(type.getName());
        return prototype == null ? Collections.emptyList() : prototype.getDescriptions();
    }

    // Lists every built-in type whose item is unregistered, outside this mod's namespace,
    // or does not resolve back to the type.
    public static String validate() {
        StringBuilder bad = new StringBuilder();
        for (Map.Entry<UpgradeType, MachineUpgradeItem> entry : ITEM_BY_TYPE.entrySet()) {
            UpgradeType type = entry.getKey();
            Item item = entry.getValue();
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            if (key == null) {
                bad.append(type.getName()).append("(item not in the item registry) ");
                continue;
            }
            if (!"modularmachinery".equals(key.m_135827_())) {
                bad.append(type.getName()).append("(item registered as ").append(key).append(") ");
            }
            // A fresh stack has no NBT, so only bindings decide. The first upgrade resolved must
            // have this type.
            MachineUpgrade back = upgradeFor(new ItemStack(item));
            if (back == null || !back.getType().equals(type)) {
                bad.append(type.getName()).append("(its own item does not resolve back to it) ");
            }
        }
        return bad.toString().trim();
    }

    public static void clearAll() {
        PROTOTYPES.clear();
        ITEMS.clear();
        ITEM_BY_TYPE.clear();
    }

    public static void clearScriptRegistrations() {
        // Drops everything added after the built-in registrations: only built-in prototypes and
        // the wildcard bindings of built-in items survive. The maps are pruned in place to keep
        // their order.
        Set<String> builtInIds = new HashSet<>();
        // ITEM_BY_TYPE is never pruned, so it remains the reference for what counts as built-in.
        Set<Item> builtInItems = new HashSet<>();
        for (Map.Entry<UpgradeType, MachineUpgradeItem> entry : ITEM_BY_TYPE.entrySet()) {
            builtInIds.add(entry.getKey().getName());
            builtInItems.add(entry.getValue());
        }
        PROTOTYPES.entrySet().removeIf(entry -> !builtInIds.contains(entry.getKey()));
        // Fixed, supported-only and non-built-in bindings all go. Only a built-in item's wildcard
        // with a built-in prototype stays.
        ITEMS.forEach((item, bindings) -> bindings.removeIf(binding ->
                !builtInItems.contains(item)
                        || binding.match() != null
                        || binding.prototype() == null
                        || !builtInIds.contains(binding.prototype().getType().getName())));
        // Drops items left with no bindings.
        ITEMS.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    public static ItemStack addUpgradeToStack(ItemStack stack, String id) {
        // Returns a copy naming the upgrade in its NBT; unknown ids leave the stack unchanged.
        if (stack == null || stack.m_41619_() || !PROTOTYPES.containsKey(id)) return stack;
        // Changes only a copy, so the caller's stack is untouched.
        ItemStack copy = stack.m_41777_();
        CompoundTag tag = copy.m_41784_();
        ListTag list = tag.m_128437_(STACK_UPGRADES, 8);
        // An id already in the list is not added again.
        boolean contains = false;
        for (int i = 0; i < list.size(); i++) {
            contains |= id.equals(list.m_128778_(i));
        }
        if (!contains) list.add(StringTag.m_129297_(id));
        // Writes the list back, because a list fetched for a missing key is not yet attached to
        // the tag.
        tag.m_128365_(STACK_UPGRADES, list);
        return copy;
    }

}
