package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Energy hatch screen: the player inventory below the hatch's energy gauge, with no machine
 * slots. The gauge reads stored energy, capacity and the input flag from the synced data.
 */
public class MenuEnergyHatch extends AbstractContainerMenu {

    public static final int PANEL_WIDTH = 176;
    public static final int PANEL_HEIGHT = 166;

    public static final int DATA_STORED = 0;
    public static final int DATA_CAPACITY = 1;
    public static final int DATA_INPUT = 2;
    public static final int DATA_SIZE = 3;

    private final BlockPos hatchPos;
    private final ContainerData data;

    /** Client-side entry: zeroed data, filled in by sync. */
    public MenuEnergyHatch(int windowId, Inventory playerInventory, BlockPos hatchPos) {
        // The size must equal DATA_SIZE so the client's slot count (6 after doubling) matches the
        // server's.
        this(windowId, playerInventory, hatchPos, new SimpleContainerData(DATA_SIZE));
    }

    /** Server-side entry: data is the hatch's live {@link #dataFor property view}. */
    public MenuEnergyHatch(int windowId, Inventory playerInventory, BlockPos hatchPos, ContainerData data) {
        super(RegistryMenus.ENERGY_HATCH.get(), windowId);
        this.hatchPos = hatchPos;
        this.data = data;
        //each int is synced as two 16-bit slots so values above 16 bits are not cut off
        this.m_38884_(new IntContainerData(data));
        this.addPlayerInventory(playerInventory);
    }

    /** Open-time factory: a live view over the given hatch. */
    public static MenuEnergyHatch forHatch(int windowId, Inventory playerInventory, TileEnergyHatch hatch) {
        return new MenuEnergyHatch(windowId, playerInventory, hatch.m_58899_(), liveData(hatch));
    }

    /**
     * A live {@link ContainerData} over a hatch: index 0/1/2 read stored energy, capacity,
     * and whether the hatch is an input.
     */
    public static ContainerData dataFor(TileEnergyHatch hatch) {
        return liveData(hatch);
    }

    private static ContainerData liveData(TileEnergyHatch hatch) {
        // Each read queries the hatch directly, so the gauge follows the hatch without copying
        // values.
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return switch (index) {
                    case DATA_STORED -> hatch.getStoredEnergy();
                    case DATA_CAPACITY -> hatch.getCapacity();
                    // Encoded as 1 or 0; isInput treats any nonzero as input.
                    case DATA_INPUT -> hatch.getIOType() == IOType.INPUT ? 1 : 0;
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_SIZE;
            }
        };
    }

    //player inventory laid out below the energy panel

    private void addPlayerInventory(Inventory playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9..35 fill menu slots 0..26. Columns run from x 8 to 152, and
                // rows sit at y 84, 102 and 120.
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9,
                        8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar inventory indices 0..8 become menu slots 27..35. The quick-move ranges below
            // depend on this order.
            this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    //energy values read by the screen

    public BlockPos getHatchPos() {
        return this.hatchPos;
    }

    public int getStored() {
        return this.data.m_6413_(DATA_STORED);
    }

    public int getCapacity() {
        return this.data.m_6413_(DATA_CAPACITY);
    }

    public boolean isInput() {
        return this.data.m_6413_(DATA_INPUT) != 0;
    }

    /** Fill fraction for the gauge, 0..1 (guards a not-yet-synced zero capacity). */
    public float getFillFraction() {
        int capacity = this.getCapacity();
        // For example, stored 2500 with capacity 10000 gives 0.25. Overfill is clamped to 1.
        return capacity <= 0 ? 0F : Math.min(1F, (float) this.getStored() / capacity);
    }

    //quick-move between the main inventory and the hotbar (no machine slots)

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // The main grid (0..26) moves into the hotbar (27..35), and the hotbar moves back into the
        // grid. The end bounds are exclusive.
        if (index < 27) {
            if (!this.m_38903_(stack, 27, 36, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, 0, 27, false)) {
            return ItemStack.f_41583_;
        }
        // An emptied source is replaced with the empty stack so the slot reads as vacant.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while the block entity is still a TileEnergyHatch. The
        // distance is taken to the block centre (+0.5 on each axis).
        return player.m_9236_().m_7702_(this.hatchPos) instanceof TileEnergyHatch
                && player.m_20275_(this.hatchPos.m_123341_() + 0.5D, this.hatchPos.m_123342_() + 0.5D,
                this.hatchPos.m_123343_() + 0.5D) <= 64.0D;
    }
}
