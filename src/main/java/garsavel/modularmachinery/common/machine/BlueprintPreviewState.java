/*
 * Tracks one blueprint preview session: the machine, a scene definition rebuilt whenever the
 * dynamic size changes, the selected layer kept within that definition's bounds, a formed flag and
 * a pausable animation clock. The clock follows the world tick while cycling and stays frozen
 * while paused, so every projection snapshot pairs the current size with the tick used to sample
 * cell states. Construction picks the smallest allowed size, builds the definition and then starts
 * on the lowest layer.
 */
package garsavel.modularmachinery.common.machine;

/** State for one blueprint preview session. */
public final class BlueprintPreviewState {
    private final DynamicMachine machine;
    private final MachineVariables variables;
    private final BlockStateResolver resolver;
    private BlueprintSceneDefinition definition;
    private int dynamicSize;
    private int layer;
    private boolean formed;
    /**
     * Captures what a projection depends on, so two equal snapshots yield the same sampled scene.
     */
    public record ProjectionSnapshot(int dynamicSize, long sampleTick) {}

    private boolean cycling = true;
    private boolean clockInitialized;
    private long cycleTick;

    public BlueprintPreviewState(DynamicMachine machine, MachineVariables variables, BlockStateResolver resolver) {
        this.machine = machine;
        this.variables = variables;
        this.resolver = resolver;
        this.dynamicSize = minimumSize(machine);
        rebuildDefinition();
        // Set after rebuildDefinition, which ran setLayer with the default 0, so the session
        // starts on the lowest layer rather than layer 0.
        this.layer = definition.bounds().minY();
    }

    public BlueprintSceneDefinition definition() { return definition; }
    public int dynamicSize() { return dynamicSize; }
    public int layer() { return layer; }
    public boolean formed() { return formed; }
    public boolean cycling() { return cycling; }
    public long cycleTick() { return cycleTick; }
    public void toggleFormed() { formed = !formed; }
    public void setLayer(int value) { layer = definition.bounds().clampLayer(value); }
    /**
     * While paused and already initialized, cycleTick is left alone, which freezes the animation;
     * the first call always records the tick so the clock never stays at 0.
     */
    public void updateClock(long worldTick) {
        if (cycling || !clockInitialized) cycleTick = worldTick;
        clockInitialized = true;
    }

    /**
     * Initializing first means a pause taken before any clock update freezes at the current tick;
     * on resume the clock jumps straight to worldTick.
     */
    public void toggleCycle(long worldTick) {
        if (!clockInitialized) updateClock(worldTick);
        cycling = !cycling;
        if (cycling) updateClock(worldTick);
    }

    public ProjectionSnapshot projectionSnapshot(long worldTick) {
        if (!clockInitialized) updateClock(worldTick);
        return new ProjectionSnapshot(dynamicSize, cycleTick);
    }

    /**
     * Clamps to the size range, e.g. min 2, max 5, size 4, delta +3 gives 5 and true, and a second
     * +3 gives 5 and false with no rebuild; the long sum keeps a huge delta from overflowing
     * before the clamp.
     */
    public boolean changeSize(int delta) {
        int next = (int) Math.max(minimumSize(machine), Math.min(maximumSize(machine), (long) dynamicSize + delta));
        if (next == dynamicSize) return false;
        dynamicSize = next;
        rebuildDefinition();
        return true;
    }

    /**
     * Re-clamps the current layer because the new size can shrink the bounds below it.
     */
    private void rebuildDefinition() {
        definition = new BlueprintSceneDefinition(machine, buildPattern(machine, dynamicSize), variables, resolver);
        setLayer(layer);
    }

    /**
     * Largest minimum among all dynamic patterns, or 0 for a null machine or one with none.
     */
    public static int minimumSize(DynamicMachine machine) {
        return machine == null ? 0 : machine.getDynamicPatterns().values().stream().mapToInt(DynamicPattern::getMinSize).max().orElse(0);
    }

    public static int maximumSize(DynamicMachine machine) {
        return machine == null ? 0 : machine.getDynamicPatterns().values().stream().mapToInt(DynamicPattern::getMaxSize).max().orElse(0);
    }

    /**
     * Returns the base pattern itself when there are no dynamic patterns; otherwise copies its
     * parts and merges each dynamic pattern at the global size clamped to that pattern's own
     * range, e.g. requested 5 with a pattern limited to 1..3 merges 3 sections.
     */
    public static MachinePattern buildPattern(DynamicMachine source, int requestedSize) {
        if (source == null || source.getPattern() == null) return null;
        if (source.getDynamicPatterns().isEmpty()) return source.getPattern();
        MachinePattern expanded = new MachinePattern();
        source.getPattern().getParts().forEach(expanded::addPart);
        int size = Math.max(minimumSize(source), Math.min(maximumSize(source), requestedSize));
        for (DynamicPattern dynamic : source.getDynamicPatterns().values()) {
            dynamic.mergeSectionsInto(expanded, Math.min(Math.max(dynamic.getMinSize(), size), dynamic.getMaxSize()));
        }
        return expanded;
    }
}
