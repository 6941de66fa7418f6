package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import garsavel.modularmachinery.common.util.nbt.NbtMatchingHelper;
import garsavel.modularmachinery.common.util.nbt.NbtPattern;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

/**
 * Structure-side NBT data attached to a machine part.
 *
 * {@code nbt} is a matching rule checked against the block entity in the world through
 * {@link garsavel.modularmachinery.common.util.nbt.NbtMatchingHelper#matchNbtCompound}.
 * {@code preview-nbt} is concrete NBT used only by machine preview rendering, where there is no
 * existing block entity to match against.
 */
public final class StructureNbt {

	/**
	 * The JSON text is kept only for equals and hashCode. Equality compares this text, not the
	 * parsed pattern.
	 */
	private final String matchingSource;
	private final String previewSource;
	private final NbtPattern matching;
	private final CompoundTag preview;

	private StructureNbt(String matchingSource, String previewSource, NbtPattern matching, CompoundTag preview) {
		this.matchingSource = matchingSource;
		this.previewSource = previewSource;
		this.matching = matching;
		// preview is passed through m_6426_ both here and in preview().
		this.preview = preview == null ? null : preview.m_6426_();
	}

	/** Reads the {@code nbt} / {@code preview-nbt} members of a structure part, or returns null. */
	public static StructureNbt read(JsonObject part) {
		// null means the part has no structure NBT at all. A part with only one of the two keys
		// still yields an instance.
		if (!part.has("nbt") && !part.has("preview-nbt")) {
			return null;
		}
		NbtPattern matching = null;
		CompoundTag preview = null;
		String matchingSource = null;
		String previewSource = null;
		if (part.has("nbt")) {
			// An object or an SNBT string (as /modularmachinery register writes it) is read; any
			// other value, including JSON null, throws.
			if (!part.get("nbt").isJsonObject() && !(part.get("nbt").isJsonPrimitive() && part.get("nbt").getAsJsonPrimitive().isString())) {
				throw new JsonParseException("The ComponentType 'nbt' expects a JSON object or an SNBT string");
			}
			// Gson keeps member order, so {"a":1,"b":2} and {"b":2,"a":1} give different sources
			// and compare unequal.
			matchingSource = part.get("nbt").toString();
			// The value is wrapped under "nbt" so RecipeNbt.read sees one shape for both keys.
			// deepCopy keeps the part's own tree out of the wrapper.
			JsonObject wrapper = new JsonObject();
			wrapper.add("nbt", part.get("nbt").deepCopy());
			matching = RecipeNbt.read(wrapper).pattern();
		}
		if (part.has("preview-nbt")) {
			if (!part.get("preview-nbt").isJsonObject()) {
				throw new JsonParseException("The ComponentType 'preview-nbt' expects a JSON object");
			}
			previewSource = part.getAsJsonObject("preview-nbt").toString();
			JsonObject wrapper = new JsonObject();
			wrapper.add("nbt", part.get("preview-nbt").deepCopy());
			// Only the output side is kept for preview, just as only the pattern side is kept for
			// matching.
			preview = RecipeNbt.read(wrapper).output();
		}
		return new StructureNbt(matchingSource, previewSource, matching, preview);
	}

	/** The matching predicate, or null when this part does not constrain its block entity. */
	public NbtPattern matching() {
		return matching;
	}

	/** The concrete preview NBT, or null when this part has no preview data. */
	public CompoundTag preview() {
		return preview == null ? null : preview.m_6426_();
	}

	/** Whether the given block entity NBT satisfies this part's matching predicate. */
	public boolean matches(CompoundTag actual) {
		return NbtMatchingHelper.matchNbtCompound(matching, actual);
	}

	public boolean hasMatching() {
		return matching != null;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof StructureNbt that) {
			return Objects.equals(this.matchingSource, that.matchingSource)
					&& Objects.equals(this.previewSource, that.previewSource);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(matchingSource, previewSource);
	}
}
