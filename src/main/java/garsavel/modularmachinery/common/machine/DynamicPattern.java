/*
 * Describes a structure part that repeats a section template a variable number of times along a
 * step offset, with an optional end section after the last one. instantiate builds a fresh pattern
 * for a given size, and mergeSectionsInto writes the same layout into an existing pattern.
 * matchSize probes the world section by section, counts how many match, and checks the end
 * section. All three walk offsets the same way: the first section at structureSizeOffsetStart, and
 * one structureSizeOffset step before each later section. So a size found by matchSize maps back
 * onto the same positions.
 */
package garsavel.modularmachinery.common.machine;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class DynamicPattern {
    private final String name;
    /**
     * Null faces are ignored by addFace, and the getter hands out a read-only view.
     */
    private final Set<Direction> faces = EnumSet.noneOf(Direction.class);
    /**
     * The defaults allow sizes 0 and 1, which callers can widen through the setters.
     */
    private int minSize = 0;
    private int maxSize = 1;
    /**
     * The setters below ignore null, so both offsets always hold a position.
     */
    private BlockPos structureSizeOffsetStart = BlockPos.f_121853_;
    private BlockPos structureSizeOffset = BlockPos.f_121853_;
    private MachinePattern pattern = new MachinePattern();
    /**
     * Null means there is no end section, and all three walks then skip it.
     */
    private MachinePattern patternEnd = null;

    public DynamicPattern(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<Direction> getFaces() {
        return Collections.unmodifiableSet(faces);
    }

    public void addFace(Direction face) {
        if (face != null) {
            faces.add(face);
        }
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public BlockPos getStructureSizeOffsetStart() {
        return structureSizeOffsetStart;
    }

    public void setStructureSizeOffsetStart(BlockPos structureSizeOffsetStart) {
        if (structureSizeOffsetStart != null) {
            this.structureSizeOffsetStart = structureSizeOffsetStart;
        }
    }

    public BlockPos getStructureSizeOffset() {
        return structureSizeOffset;
    }

    public void setStructureSizeOffset(BlockPos structureSizeOffset) {
        if (structureSizeOffset != null) {
            this.structureSizeOffset = structureSizeOffset;
        }
    }

    public MachinePattern getPattern() {
        return pattern;
    }

    public void setPattern(MachinePattern pattern) {
        if (pattern != null) {
            this.pattern = pattern;
        }
    }

    public MachinePattern getPatternEnd() {
        return patternEnd;
    }

    public void setPatternEnd(MachinePattern patternEnd) {
        this.patternEnd = patternEnd;
    }

    /**
     * Both bounds are inclusive: with minSize 2 and maxSize 4, only sizes 2, 3 and 4 are accepted.
     */
    public boolean accepts(int size) {
        return size >= minSize && size <= maxSize;
    }

    /**
     * Example: start (0,1,0), step (0,1,0), size 3 places sections at y=1,2,3 and the end at y=4.
     * With size 0 no section is placed, and the end goes at start.
     */
    public MachinePattern instantiate(int size) {
        MachinePattern built = new MachinePattern();
        BlockPos offset = structureSizeOffsetStart;
        for (int i = 0; i < size; i++) {
            if (i > 0) offset = offset.m_7918_(structureSizeOffset.m_123341_(), structureSizeOffset.m_123342_(), structureSizeOffset.m_123343_());
            copyInto(built, pattern, offset);
        }
        if (patternEnd != null) {
            // The end goes one step past the last section. A negative size also leaves the offset
            // at start, like size 0.
            BlockPos endOffset = size <= 0 ? offset : offset.m_7918_(structureSizeOffset.m_123341_(), structureSizeOffset.m_123342_(), structureSizeOffset.m_123343_());
            copyInto(built, patternEnd, endOffset);
        }
        return built;
    }

    /** Adds one pattern section per instance plus the optional end section, replacing existing parts. */
    public void mergeSectionsInto(MachinePattern target, int size) {
        BlockPos offset = structureSizeOffsetStart;
        for (int i = 0; i < size; i++) {
            if (i > 0) offset = offset.m_7918_(structureSizeOffset.m_123341_(), structureSizeOffset.m_123342_(), structureSizeOffset.m_123343_());
            // Uses the same offset walk as instantiate, so merged sections land where instantiate
            // would put them.
            copyIntoReplacing(target, pattern, offset);
        }
        if (patternEnd != null) {
            BlockPos endOffset = size <= 0 ? offset : offset.m_7918_(structureSizeOffset.m_123341_(), structureSizeOffset.m_123342_(), structureSizeOffset.m_123343_());
            copyIntoReplacing(target, patternEnd, endOffset);
        }
    }

    private static void copyInto(MachinePattern target, MachinePattern template, BlockPos offset) {
        for (MachinePattern.Part part : template.getParts()) {
            target.addPart(new MachinePattern.Part(part.x() + offset.m_123341_(),
                    part.y() + offset.m_123342_(), part.z() + offset.m_123343_(), part.elements(), part.selectorTag(),
                    part.structureNbt()));
        }
    }

    private static void copyIntoReplacing(MachinePattern target, MachinePattern template, BlockPos offset) {
        for (MachinePattern.Part part : template.getParts()) {
            target.addPartReplacing(new MachinePattern.Part(part.x() + offset.m_123341_(), part.y() + offset.m_123342_(),
                    part.z() + offset.m_123343_(), part.elements(), part.selectorTag(), part.structureNbt()));
        }
    }

    /** Counts contiguous successful instances from the start offset, then validates the optional end block. */
    public int matchSize(Level level, BlockPos controllerPos, Direction facing,
                         MachineVariables variables, BlockStateResolver resolver) {
        int size = 0;
        BlockPos offset = structureSizeOffsetStart;
        // Walks outward until a section fails to match. Going past maxSize stops the walk and
        // returns the count (maxSize + 1), which the range check refuses; minSize is not checked here.
        for (int i = 0; ; i++) {
            // The step is applied before each test after the first, so when the loop breaks,
            // offset points at the first position that failed.
            if (i > 0) offset = offset.m_7918_(structureSizeOffset.m_123341_(), structureSizeOffset.m_123342_(), structureSizeOffset.m_123343_());
            if (!matchesAt(level, controllerPos, facing, offset, pattern, variables, resolver)) break;
            size++;
            if (size > maxSize) return size;
        }
        // The end is tried first at the position that failed. If it is not there, it is tried one
        // step back, overlapping the last counted section. That section is then not counted.
        // Example: sections at y=1,2,3 and the end found at y=3 give size 2. Returns -1 when the
        // end is in neither place.
        if (patternEnd != null && !matchesAt(level, controllerPos, facing, offset, patternEnd, variables, resolver)) {
            BlockPos back = offset.m_7918_(-structureSizeOffset.m_123341_(), -structureSizeOffset.m_123342_(), -structureSizeOffset.m_123343_());
            if (!matchesAt(level, controllerPos, facing, back, patternEnd, variables, resolver)) return -1;
            size--;
        }
        // When no section matched and the end sits one step before start, size would be -1, so it
        // is clamped to 0.
        return Math.max(size, 0);
    }

    private static boolean matchesAt(Level level, BlockPos controllerPos, Direction facing, BlockPos offset,
                                     MachinePattern template, MachineVariables variables, BlockStateResolver resolver) {
        // An empty template never matches, so an empty section pattern always gives size 0.
        if (template.isEmpty()) return false;
        MachinePattern shifted = new MachinePattern();
        copyInto(shifted, template, offset);
        // Shifts a copy of the template by the offset and matches it around the controller with
        // the given facing, so the stored templates are never changed.
        return new StructureMatcher().match(level, controllerPos, facing, shifted, variables, resolver).matched();
    }

    @Override
    public String toString() {
        return "DynamicPattern[" + name + " faces=" + faces + " size=" + minSize + ".." + maxSize +
                " parts=" + pattern.size() + " end=" + (patternEnd == null ? "none" : patternEnd.size()) + "]";
    }
}
