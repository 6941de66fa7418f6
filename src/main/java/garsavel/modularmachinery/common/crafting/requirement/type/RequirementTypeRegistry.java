package garsavel.modularmachinery.common.crafting.requirement.type;

import garsavel.modularmachinery.Modularmachinery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The live set of requirement types, keyed by resource location, in registration order.
 */
public final class RequirementTypeRegistry {

    /**
     * LinkedHashMap keeps registration order for names() and all(); re-registering a name keeps
     * its original slot.
     */
    private static final Map<ResourceLocation, RequirementType> TYPES = new LinkedHashMap<>();

    private RequirementTypeRegistry() {}

    /**
     * A re-registration replaces the previous entry and logs, returning that entry or
     * {@code null}. Null arguments are ignored.
     */
    public static synchronized RequirementType register(final ResourceLocation name, final RequirementType type) {
        if (name == null || type == null) return null;
        final RequirementType previous = TYPES.put(name, type);
        if (previous != null) {
            Modularmachinery.LOG.info("[MMCE] requirement type {} re-registered; the previous one is replaced", name);
        }
        return previous;
    }

    @Nullable
    public static synchronized RequirementType get(@Nullable final ResourceLocation name) {
        return name == null ? null : TYPES.get(name);
    }

    public static synchronized List<ResourceLocation> names() {
        // Returns a snapshot copy, so later registrations do not appear in the returned list.
        return List.copyOf(TYPES.keySet());
    }

    /** A read-only view of all registered types. */
    public static synchronized Map<ResourceLocation, RequirementType> all() {
        // Unlike names(), this view reflects later changes to the map.
        return Collections.unmodifiableMap(TYPES);
    }
}
