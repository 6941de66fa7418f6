package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.util.nbt.NbtPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * The static multiblock structure of a machine: parts at positions relative to the controller,
 * each holding an element expression, an optional selector tag and optional NBT.
 */
public final class MachinePattern {

    public record Part(int x, int y, int z, String elements, String selectorTag, StructureNbt structureNbt) {
        public Part(int x, int y, int z, String elements) {
            this(x, y, z, elements, null, null);
        }

        public Part(int x, int y, int z, String elements, String selectorTag) {
            this(x, y, z, elements, selectorTag, null);
        }

        /** The NBT a placed block entity must match, or null when the part has none. */
        public NbtPattern nbtPattern() {
            return structureNbt == null ? null : structureNbt.matching();
        }

        /** The NBT previews and auto-placement apply, or null when the part has none. */
        public CompoundTag previewNbt() {
            return structureNbt == null ? null : structureNbt.preview();
        }
    }

    private final List<Part> parts = new ArrayList<>();
    private int minX, maxX, minY, maxY, minZ, maxZ;

    /** Appends the part; a part at an already used position is kept beside the earlier one. */
    public void addPart(Part part) {
        parts.add(part);
        grow(part);
    }

    /** Replaces the part at the same position, or appends when there is none. */
    public void addPartReplacing(Part part) {
        for (int i = 0; i < parts.size(); i++) {
            Part old = parts.get(i);
            if (old.x() == part.x() && old.y() == part.y() && old.z() == part.z()) {
                parts.set(i, part);
                return;
            }
        }
        addPart(part);
    }

    private void grow(Part part) {
        if (parts.size() == 1) {
            minX = maxX = part.x();
            minY = maxY = part.y();
            minZ = maxZ = part.z();
            return;
        }
        minX = Math.min(minX, part.x());
        maxX = Math.max(maxX, part.x());
        minY = Math.min(minY, part.y());
        maxY = Math.max(maxY, part.y());
        minZ = Math.min(minZ, part.z());
        maxZ = Math.max(maxZ, part.z());
    }

    public List<Part> getParts() {
        return Collections.unmodifiableList(parts);
    }

    public int size() {
        return parts.size();
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    /** Inclusive bounds of the parts; 0 for an empty pattern. */
    public int getMinX() { return minX; }
    public int getMaxX() { return maxX; }
    public int getMinY() { return minY; }
    public int getMaxY() { return maxY; }
    public int getMinZ() { return minZ; }
    public int getMaxZ() { return maxZ; }
}
