/*
 * Turns an editor's choice of requirement kind, resource ID, amount and chance into a Modular
 * Machinery requirement JSON object. Each constant pairs a JSON key with a display label, and
 * fromKey maps a stored key back to its constant. create checks the numeric ranges first, then
 * builds the object along one of three paths: energy, item tag, or registry-checked resource ID.
 */
package garsavel.modularmachinery.common.editor;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

public enum BasicRequirementType {
    ITEM("item", "物品"),
    FLUID("fluid", "流体"),
    ENERGY("energy", "能量");

    /**
     * Serves twice: as the suffix of the written "type" (ITEM gives "modularmachinery:item") and
     * as the property name that holds the ID (ITEM writes "item": id).
     */
    public final String key;
    public final String label;

    BasicRequirementType(String key, String label) {
        this.key = key;
        this.label = label;
    }

    /**
     * Linear search over the constants; a null or unknown key matches none and ends in
     * IllegalArgumentException.
     */
    public static BasicRequirementType fromKey(String key) {
        for (BasicRequirementType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        throw new IllegalArgumentException("不支持的需求类型");
    }

    /**
     * Checks run in order: amount range, chance, then the item cap, so ITEM with amount 100 passes
     * the first check and fails the 64 limit.
     */
    public JsonObject create(String id, boolean output, int amount, float chance) {
        if (amount < 1 || amount > 2_000_000_000) {
            throw new IllegalArgumentException("数量必须为 1～2000000000");
        }
        // The isFinite test is needed because NaN makes both range comparisons false and would
        // otherwise pass.
        if (!Float.isFinite(chance) || chance < 0 || chance > 1) {
            throw new IllegalArgumentException("概率必须为 0～1");
        }
        if (this == ITEM && amount > 64) {
            throw new IllegalArgumentException("普通物品需求数量为 1～64，可通过批量倍率放大");
        }
        JsonObject json = new JsonObject();
        json.addProperty("type", "modularmachinery:" + key);
        json.addProperty("io-type", output ? "output" : "input");
        // Energy writes only energyPerTick, so id and chance are ignored here and id may be null.
        if (this == ENERGY) {
            json.addProperty("energyPerTick", amount);
        } else if (this == ITEM && id != null && id.startsWith("tag:")) {
            ItemTagSelection.validate(id, output);
            json.addProperty(key, id);
            json.addProperty("amount", amount);
            json.addProperty("chance", chance);
        } else {
            // A null result from the parse is reported as an invalid resource ID.
            ResourceLocation resourceId = ResourceLocation.m_135820_(id);
            if (resourceId == null) {
                throw new IllegalArgumentException("无效的资源 ID");
            }
            // An item ID is rejected if the registry lacks it or if the lookup returns the Items
            // value compared here.
            if (this == ITEM && (!BuiltInRegistries.f_257033_.m_7804_(resourceId)
                    || BuiltInRegistries.f_257033_.m_7745_(resourceId) == Items.f_41852_)) {
                throw new IllegalArgumentException("物品不存在");
            }
            if (this == FLUID && (!BuiltInRegistries.f_257020_.m_7804_(resourceId)
                    || BuiltInRegistries.f_257020_.m_7745_(resourceId) == Fluids.f_76191_)) {
                throw new IllegalArgumentException("流体不存在");
            }
            json.addProperty(key, id);
            json.addProperty("amount", amount);
            json.addProperty("chance", chance);
        }
        return json;
    }
}
