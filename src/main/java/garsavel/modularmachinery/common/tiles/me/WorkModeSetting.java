package garsavel.modularmachinery.common.tiles.me;

/**
 * How a pattern provider hands delivered pattern inputs to its machine. DEFAULT pools every
 * delivery in one cache; ISOLATION_INPUT keeps each pattern slot's deliveries in a group of its
 * own; BLOCKING pools them but takes no new delivery until the cache is empty.
 */
public enum WorkModeSetting {
    DEFAULT,
    ISOLATION_INPUT,
    BLOCKING;

    private static final WorkModeSetting[] VALUES = values();

    /** Out-of-range ordinals map to DEFAULT. */
    public static WorkModeSetting fromOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : DEFAULT;
    }

    /** The ordinal after the given one, wrapping round. */
    public static int nextOrdinal(int ordinal) {
        return (fromOrdinal(ordinal).ordinal() + 1) % VALUES.length;
    }
}
