package garsavel.modularmachinery.common.upgrade;

/**
 * The string ids that upgrade scales target.
 */
public final class UpgradeTargets {

    /**
     * Ids use the namespace:path form, under the namespace returned by UpgradeItems.namespace().
     */
    private UpgradeTargets() {}

    /** Item requirements. */
    public static final String ITEM = "modularmachinery:item";

    /** Fluid requirements. */
    public static final String FLUID = "modularmachinery:fluid";

    /** Energy requirements. */
    public static final String ENERGY = "modularmachinery:energy";

    /** Interface number inputs. */
    public static final String INTERFACE_NUMBER_INPUT = "modularmachinery:interface_number_input";

    /**
     * Scale operations: add or multiply.
     */
    public static final int ADD = 0;
    /**
     * Plain ints passed as the operation argument of scale(); the two values must stay distinct.
     */
    public static final int MULTIPLY = 1;
}
