package garsavel.modularmachinery.common.block.prop;

/**
 * A tier property value whose tip value is shown in the block's tooltip line.
 */
public interface TierTipValue {

    /**
     * Formatted into the tooltip translation key by BlockVariantComponent.tipLine.
     */
    int getTipValue();
}
