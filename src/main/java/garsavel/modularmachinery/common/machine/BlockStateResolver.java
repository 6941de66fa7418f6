/*
 * Turns a block reference string into the block states it accepts. A plain id with no '@' yields
 * every state of its registered block; anything else, including "id@meta", goes to BlockStateShim
 * for one exact state. A reference that resolves to nothing is recorded once with a diagnosis, in
 * first-seen order. reportUnresolved then logs these diagnoses along with the shim's coverage, so
 * one instance gathers failures across many calls.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.Modularmachinery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class BlockStateResolver {

    private final Set<String> unresolved = new LinkedHashSet<>();
    private final java.util.Map<String, String> unresolvedReasons = new LinkedHashMap<>();

    /**
     * Null or empty input gives an empty list and is not recorded. A registered block whose state
     * list is empty falls through to the shim. A reference that has already failed is not
     * diagnosed again.
     */
    public List<BlockState> resolveAccepted(String element) {
        if (element == null || element.isEmpty()) return List.of();
        boolean hadMetadata = element.indexOf('@') >= 0;
        if (!hadMetadata) {
            Block block = lookupBlock(element);
            if (block != null) {
                var states = block.m_49965_().m_61056_();
                if (!states.isEmpty()) return new ArrayList<>(states);
            }
        }
        BlockState exact = BlockStateShim.resolve(element);
        if (exact != null) return List.of(exact);
        if (unresolved.add(element)) {
            unresolvedReasons.put(element, diagnose(element, hadMetadata));
        }
        return List.of();
    }

    /**
     * Returns the first accepted state, or null when nothing resolves. For a plain id, that is the
     * first entry of the block's state list.
     */
    public BlockState resolve(String element) {
        List<BlockState> accepted = resolveAccepted(element);
        return accepted.isEmpty() ? null : accepted.get(0);
    }

    /**
     * An id that m_135820_ cannot parse (null), or a registry result equal to Blocks.f_50016_,
     * both count as no block.
     */
    private static Block lookupBlock(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) return null;
        Block block = ForgeRegistries.BLOCKS.getValue(key);
        return block == Blocks.f_50016_ ? null : block;
    }

    private String diagnose(String element, boolean hadMetadata) {
        int at = element.indexOf('@');
        String id = at >= 0 ? element.substring(0, at) : element;
        int meta = 0;
        if (at >= 0) {
            try { meta = Integer.parseInt(element.substring(at + 1).trim()); }
            catch (NumberFormatException e) { return "unparseable metadata in '" + element + "'"; }
        }
        ResourceLocation key = ResourceLocation.m_135820_(id);
        boolean blockExists = key != null && ForgeRegistries.BLOCKS.containsKey(key);
        if (!blockExists) {
            return "no such block '" + id + "' (renamed by the flattening, or from an absent mod)";
        }
        if (hadMetadata && meta != 0) {
            return "non-zero metadata " + meta + " on '" + id
                    + "' has no curated mapping";
        }
        return "unresolved for an unknown reason";
    }

    /**
     * Returns the field itself, not a copy, so callers see later additions and can alter it.
     */
    public java.util.Map<String, String> getUnresolved() {
        return unresolvedReasons;
    }

    public boolean hasUnresolved() {
        return !unresolvedReasons.isEmpty();
    }

    public void reportUnresolved() {
        if (!hasUnresolved()) return;
        Modularmachinery.LOG.warn(
                "[MMCE] {} distinct element reference(s) could not be resolved on 1.20.1 (metadata flattening, R3):",
                unresolvedReasons.size());
        Modularmachinery.LOG.warn("[MMCE] shim coverage: {}", BlockStateShim.describeCoverage());
        unresolvedReasons.forEach((element, reason) ->
                Modularmachinery.LOG.warn("[MMCE]   {} — {}", element, reason));
    }
}
