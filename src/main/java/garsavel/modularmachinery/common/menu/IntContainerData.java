package garsavel.modularmachinery.common.menu;

import net.minecraft.world.inventory.ContainerData;

/**
 * Exposes each int of a wrapped {@link ContainerData} as two 16-bit slots (low half at the even
 * index, high half at the odd index), so full int values survive the 16-bit data slot sync.
 */
public final class IntContainerData implements ContainerData {

    private final ContainerData values;

    public IntContainerData(ContainerData values) {
        this.values = values;
    }

    @Override
    public int m_6413_(int index) {
        // Index 5 reads the high half of wrapped slot 2. For a value of 70000, the low half is
        // 4464 and the high half is 1.
        return (values.m_6413_(index / 2) >>> ((index & 1) * 16)) & 0xFFFF;
    }

    @Override
    public void m_8050_(int index, int word) {
        int slot = index / 2;
        int old = values.m_6413_(slot);
        // The other half of the old int is preserved, so the two halves can arrive in either
        // order.
        int fused = (index & 1) == 0
                ? (old & 0xFFFF0000) | (word & 0xFFFF)
                : (old & 0x0000FFFF) | ((word & 0xFFFF) << 16);
        values.m_8050_(slot, fused);
    }

    @Override
    public int m_6499_() {
        return values.m_6499_() * 2;
    }
}
