package garsavel.modularmachinery.common.block;

/**
 * Implemented by blocks whose colour multiplier is computed per tint index.
 */
public interface BlockDynamicColor {
    /**
     * Returns the colour multiplier for the given tint index.
     */
    int getColorMultiplier(int tintIndex);
}
