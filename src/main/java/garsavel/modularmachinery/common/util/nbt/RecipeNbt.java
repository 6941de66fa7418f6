/*
 * Holds a recipe's NBT requirement, read from the "nbt" and "nbt-display" JSON fields. The
 * constructor deep-copies the JSON and parses "nbt" into a compound pattern for matching. It then
 * materializes that pattern into a concrete CompoundTag used as output. "nbt-display" is
 * materialized the same way and defaults to the output when absent. write emits the kept JSON,
 * ofPattern first converts a pattern to JSON, and EMPTY has no pattern, so it matches every tag.
 */
package garsavel.modularmachinery.common.util.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

public final class RecipeNbt {

    public static final RecipeNbt EMPTY = new RecipeNbt(null, null);

    private final NbtPattern pattern;
    private final CompoundTag output;
    private final CompoundTag display;
    private final JsonElement source;
    private final JsonElement displaySource;

    private RecipeNbt(JsonElement source, JsonElement displaySource) {
        // Copies are kept so later edits to the recipe JSON cannot change what write emits.
        this.source = source == null ? null : source.deepCopy();
        this.displaySource = displaySource == null ? null : displaySource.deepCopy();
        this.pattern = source == null ? null : parse(source);
        // Materializing turns comparison patterns into plain values, so a number pattern ">=5"
        // becomes the tag for 5. Any parse error thrown here makes construction fail.
        this.output = this.pattern == null ? null : (CompoundTag) materialize(this.pattern);
        this.display = displaySource == null ? this.output : (CompoundTag) materialize(parse(displaySource));
    }

    public static RecipeNbt read(JsonObject json) {
        // Absent fields come back as null, so a recipe with neither field behaves like EMPTY.
        return new RecipeNbt(json.get("nbt"), json.get("nbt-display"));
    }

    public static RecipeNbt ofPattern(NbtPattern pattern) {
        // The pattern is converted to JSON and parsed back, so it must be a compound built from
        // the four pattern classes toJson handles; anything else throws there.
        return pattern == null ? EMPTY : new RecipeNbt(toJson(pattern), null);
    }

    public void write(JsonObject json) {
        // Both keys are removed first so a field this instance lacks does not survive from the
        // earlier JSON content.
        json.remove("nbt");
        json.remove("nbt-display");
        if (this.source != null) {
            json.add("nbt", this.source.deepCopy());
        }
        if (this.displaySource != null) {
            json.add("nbt-display", this.displaySource.deepCopy());
        }
    }

    public NbtPattern pattern() {
        return this.pattern;
    }

    public CompoundTag output() {
        return this.output == null ? null : this.output.m_6426_();
    }

    public CompoundTag display() {
        return this.display == null ? null : this.display.m_6426_();
    }

    public boolean matches(CompoundTag tag) {
        return NbtMatchingHelper.matchNbtCompound(this.pattern, tag);
    }

    private static NbtPattern parse(JsonElement json) {
        NbtPattern result;
        if (json.isJsonObject()) {
            result = fromJson(json);
        } else if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            result = NbtPatternParser.parse(json.getAsString());
        } else {
            throw new JsonParseException("Recipe NBT must be an object or compound pattern string");
        }
        // A string such as "[1,2]" parses but is rejected here, because the root must be a
        // compound.
        if (!(result instanceof NbtCompoundPattern)) {
            throw new JsonParseException("Recipe NBT root must be a compound");
        }
        return result;
    }

    private static NbtPattern fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            LinkedHashMap<String, NbtPattern> children = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> children.put(e.getKey(), fromJson(e.getValue())));
            return new NbtCompoundPattern(children);
        }
        if (json.isJsonArray()) {
            ArrayList<NbtPattern> children = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> children.add(fromJson(e)));
            return new NbtListPattern(children);
        }
        if (json.isJsonPrimitive()) {
            // Numbers and booleans reach the leaf parser in string form, so JSON 5 and "5" read
            // the same.
            return NbtLeafParser.parseLeaf(json.getAsString());
        }
        // Only JSON null reaches this point.
        throw new JsonParseException("Null is not a recipe NBT value");
    }

    private static JsonElement toJson(NbtPattern pattern) {
        if (pattern instanceof NbtCompoundPattern compound) {
            JsonObject json = new JsonObject();
            compound.keys().forEach((key, value) -> json.add(key, toJson(value)));
            return json;
        }
        if (pattern instanceof NbtListPattern list) {
            JsonArray json = new JsonArray();
            list.entries().forEach(value -> json.add(toJson(value)));
            return json;
        }
        if (pattern instanceof NbtNumberPattern number) {
            // Written from its source text, so an operator like ">=" survives the round trip.
            return new JsonPrimitive(number.toString());
        }
        if (pattern instanceof NbtPatternString string) {
            return new JsonPrimitive(string.source());
        }
        throw new JsonParseException("Unsupported recipe NBT pattern: " + pattern.getClass().getName());
    }

    private static Tag materialize(NbtPattern pattern) {
        if (pattern instanceof NbtCompoundPattern compound) {
            CompoundTag tag = new CompoundTag();
            compound.keys().forEach((key, value) -> tag.m_128365_(key, materialize(value)));
            return tag;
        }
        if (pattern instanceof NbtListPattern list) {
            ListTag tag = new ListTag();
            for (NbtPattern entry : list.entries()) {
                // A false return from the insertion is treated as a type mismatch between list
                // entries.
                if (!tag.m_7614_(tag.size(), materialize(entry))) {
                    throw new JsonParseException("NBT list entries must have the same type");
                }
            }
            return tag;
        }
        if (pattern instanceof NbtNumberPattern number) {
            try {
                // The operator is stripped and the bare number text is parsed as the value of a
                // one-key compound, whose value entry is returned; for example "<10" yields the
                // value parsed from "{value:10}".
                return TagParser.m_129359_("{value:" + NbtComparisonMode.stripMode(number.toString()) + "}")
                        .m_128423_("value");
            } catch (CommandSyntaxException invalid) {
                throw new JsonParseException("Invalid numeric recipe NBT", invalid);
            }
        }
        if (pattern instanceof NbtPatternString string) {
            // Materialized as the regex source text itself.
            return StringTag.m_129297_(string.source());
        }
        throw new JsonParseException("Unsupported recipe NBT pattern");
    }

}
