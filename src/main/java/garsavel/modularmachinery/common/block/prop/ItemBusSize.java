/*
 * Defines item bus tiers as fixed slot grids, and in each tier the slot count equals columns times
 * rows. Each tier also has a pixel origin for laying out its slots on screen and a matching
 * texture path such as "textures/gui/inventory_big.png". Its tip value is the plain slot count,
 * with no Config lookup.
 */
package garsavel.modularmachinery.common.block.prop;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public enum ItemBusSize implements StringRepresentable, TierTipValue {
    TINY(1, 1, 1, 81, 30),
    SMALL(4, 2, 2, 70, 18),
    NORMAL(6, 3, 2, 61, 18),
    REINFORCED(9, 3, 3, 61, 13),
    BIG(12, 4, 3, 52, 18),
    HUGE(16, 4, 4, 53, 8),
    LUDICROUS(32, 8, 4, 17, 8);

    private final int slots;
    private final int columns;
    private final int rows;
    private final int originX;
    private final int originY;

    ItemBusSize(int slots, int columns, int rows, int originX, int originY) {
        this.slots = slots;
        this.columns = columns;
        this.rows = rows;
        this.originX = originX;
        this.originY = originY;
    }

    public int getSlots() {
        return this.slots;
    }

    @Override
    public int getTipValue() {
        return this.slots;
    }

    /**
     * Returns the first tier with exactly that many slots and falls back to NORMAL when none
     * matches, so 5 gives NORMAL.
     */
    public static ItemBusSize forSlotCount(int slots) {
        for (ItemBusSize size : values()) {
            if (size.getSlots() == slots) {
                return size;
            }
        }
        return NORMAL;
    }

    public int getColumns() {
        return this.columns;
    }

    public int getRows() {
        return this.rows;
    }

    /**
     * Slots fill rows left to right on an 18-pixel pitch. For NORMAL, index 4 is column 4 % 3 = 1,
     * so x = 61 + 18 = 79, and getSlotY puts it in row 4 / 3 = 1, so y = 18 + 18 = 36.
     */
    public int getSlotX(int index) {
        return this.originX + ((index % this.columns) * 18);
    }

    public int getSlotY(int index) {
        return this.originY + ((index / this.columns) * 18);
    }

    public String getTexturePath() {
        return "textures/gui/inventory_" + this.m_7912_() + ".png";
    }

    @Override
    public String m_7912_() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public static EnumProperty<ItemBusSize> createProperty() {
        return EnumProperty.m_61587_("size", ItemBusSize.class);
    }
}
