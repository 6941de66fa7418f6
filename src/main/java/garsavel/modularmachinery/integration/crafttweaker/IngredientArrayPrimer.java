/*
 * Collects item candidates as JSON entries in the order they are added, and keeps each entry's
 * checker and modifiers in side maps keyed by that entry's array index. Every add records the new
 * entry in last and lastIndex, so setMinMaxAmount, setChance, setChecker and addItemModifier must
 * follow an add call and act on the most recent candidate. snapshot hands out a deep copy of the
 * array and refuses an empty one, while checkers() and modifiers() return the live maps.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.ingredient.IIngredientWithAmount;
import com.blamejared.crafttweaker.api.ingredient.type.TagIngredient;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.openzen.zencode.java.ZenCodeType.Method;
import org.openzen.zencode.java.ZenCodeType.Name;

/** Script-only array of item candidates. */
@ZenRegister
@Name("mods.modularmachinery.IngredientArrayPrimer")
public final class IngredientArrayPrimer {
    private final JsonArray items = new JsonArray();
    /**
     * Insertion-ordered by candidate index; a second setChecker for the same candidate replaces
     * the first.
     */
    private final Map<Integer, AdvancedItemCheckerCT> checkers = new LinkedHashMap<>();
    private final Map<Integer, List<AdvancedItemModifierCT>> modifiers = new LinkedHashMap<>();
    /**
     * Refers to the same object stored in items, so later setters change the stored entry in
     * place.
     */
    private JsonObject last;
    /**
     * Stays -1 until the first add, which the checker and modifier setters test.
     */
    private int lastIndex = -1;

    /**
     * Unwraps amount-carrying ingredients, so an ingredient carrying amount 4 becomes add(base,
     * 4); a plain ingredient defaults to amount 1.
     */
    @Method public IngredientArrayPrimer addIngredient(IIngredient i) { return i instanceof IIngredientWithAmount with ? add(with.getIngredient(), with.getAmount()) : add(i, 1); }
    @Method public IngredientArrayPrimer addIngredients(IIngredient... is) { for (IIngredient i : is) addIngredient(i); return this; }
    @Method public IngredientArrayPrimer addChancedIngredient(IIngredient i, float chance) { return addIngredient(i).setChance(chance); }
    private IngredientArrayPrimer add(IIngredient i, long amount) {
        // The range is checked on the long before narrowing, so the int casts below cannot wrap: 0
        // and 3000000000 are both rejected.
        if (amount < 1 || amount > Integer.MAX_VALUE) throw new IllegalArgumentException("Amount must be 1..2147483647");
        if (i instanceof IItemStack item) last = entry(item.getInternal(), (int) amount);
        else if (i instanceof TagIngredient tag) {
            last = new JsonObject();
            // Tag candidates get a "tag:" prefix to tell them apart from registry item ids, and
            // they never get an nbt property.
            last.addProperty("item", "tag:" + tag.key().f_203868_());
            last.addProperty("amount", (int) amount);
        } else throw new IllegalArgumentException("Candidate must be an item stack or item tag");
        // size - 1 is the new entry's position, so the third candidate gets index 2.
        items.add(last); lastIndex = items.size() - 1; return this;
    }
    private static JsonObject entry(ItemStack stack, int amount) {
        if (stack.m_41619_()) throw new IllegalArgumentException("Empty item candidate");
        JsonObject out = new JsonObject();
        // Stores the item's registry id as a string.
        out.addProperty("item", ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString());
        out.addProperty("amount", amount);
        // The nbt property is written as a string only when the stack has a tag.
        if (stack.m_41783_() != null) out.addProperty("nbt", stack.m_41783_().toString());
        return out;
    }
    @Method public IngredientArrayPrimer setMinMaxAmount(int min, int max) {
        // Bounds are checked only against each other: (2, 5) passes, while (0, 5) and (5, 2)
        // throw.
        if (last == null || min < 1 || max < min) throw new IllegalArgumentException("Invalid min/max amount");
        last.addProperty("minAmount", min); last.addProperty("maxAmount", max); return this;
    }
    @Method public IngredientArrayPrimer setChance(float chance) {
        // Zero is accepted; NaN, infinities and negative weights throw.
        if (last == null || !Float.isFinite(chance) || chance < 0) throw new IllegalArgumentException("Invalid candidate weight");
        last.addProperty("chance", chance); return this;
    }
    @Method public IngredientArrayPrimer setChecker(AdvancedItemCheckerCT c) {
        if (lastIndex < 0 || c == null) throw new IllegalStateException("Add an ingredient before setting a checker");
        checkers.put(lastIndex, c); return this;
    }
    @Method public IngredientArrayPrimer addItemModifier(AdvancedItemModifierCT m) {
        if (lastIndex < 0 || m == null) throw new IllegalStateException("Add an ingredient before adding a modifier");
        // Modifiers for one candidate are appended, so their call order is kept.
        modifiers.computeIfAbsent(lastIndex, ignored -> new ArrayList<>()).add(m); return this;
    }
    /**
     * Runs no checks, so an empty primer fails only when snapshot is called.
     */
    @Method public IngredientArrayPrimer build() { return this; }
    /**
     * The deep copy keeps changes made by the caller out of this primer's own array.
     */
    JsonArray snapshot() { if (items.isEmpty()) throw new IllegalStateException("Ingredient array is empty"); return items.deepCopy(); }
    Map<Integer, AdvancedItemCheckerCT> checkers() { return checkers; }
    Map<Integer, List<AdvancedItemModifierCT>> modifiers() { return modifiers; }
}
