package garsavel.modularmachinery.common.machine;

/** Immutable inclusive preview layer range. */
public record BlueprintLayerRange(int min, int max) {
    public BlueprintLayerRange {
        if (max < min) {
            throw new IllegalArgumentException("Inverted preview layer range");
        }
    }

    /**
     * Long arithmetic lets the full int range count 2^32 layers without overflow.
     */
    public long count() { return (long) max - min + 1; }

    public int clamp(long layer) { return (int) Math.max(min, Math.min(max, layer)); }

    public int step(int layer, int delta) { return clamp((long) layer + delta); }

    /** Top is zero and bottom is one, while equality for a single row avoids division by zero. */
    public double fraction(int layer) {
        // For 0..4, layer 4 gives 0, layer 1 gives 0.75 and layer 0 gives 1.
        return min == max ? 0 : (double) ((long) max - clamp(layer)) / ((long) max - min);
    }

    public int atFraction(double fraction) {
        if (Double.isNaN(fraction)) return max;
        double bounded = Math.max(0, Math.min(1, fraction));
        // NaN picks the top layer. For 0..4, 0.75 gives 4 - 3 = 1.
        return clamp(max - Math.round(bounded * ((long) max - min)));
    }
}
