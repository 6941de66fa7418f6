/*
 * Reads the optional string "selector-tag" from a JSON object, returning null when the key is
 * absent or empty and throwing when it is not a string.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public final class SelectorTags {
    private SelectorTags() {}

    public static String read(JsonObject json) {
        if (!json.has("selector-tag")) return null;

        JsonElement e = json.get("selector-tag");
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("'selector-tag' must be a string");
        }

        String tag = e.getAsString();
        // An empty tag is treated the same as no tag.
        return tag.isEmpty() ? null : tag;
    }
}
