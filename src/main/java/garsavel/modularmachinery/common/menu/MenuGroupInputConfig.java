/*
 * Builds the menu for configuring a group-input machine: a position, two synced values (group id
 * and group-input flag) and the 36 player-inventory slots. The constructor looks the machine up by
 * position. When it finds one, wireGroupSlots adds two DataSlots that read the machine live and
 * write received values into this menu's fields. Those fields are what getGroupId and isGroupInput
 * return.
 */
package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.common.tiles.base.MachineGroupInput;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class MenuGroupInputConfig extends AbstractContainerMenu {

    public static final int PANEL_WIDTH = 176;
    public static final int PANEL_HEIGHT = 166;

    private final BlockPos machinePos;
    /**
     * Copies held by the menu: seeded from the machine in wireGroupSlots, then overwritten by the
     * DataSlot setters.
     */
    private int syncedGroupId;
    private boolean syncedGroupInput;

    public MenuGroupInputConfig(int windowId, Inventory playerInv, BlockPos machinePos) {
        super(RegistryMenus.GROUP_INPUT_CONFIG.get(), windowId);
        this.machinePos = machinePos;

        // If nothing at machinePos is a MachineGroupInput, no data slots are added at all, and the
        // getters keep returning 0 and false.
        var level = playerInv.f_35978_.m_9236_();
        if (level.m_7702_(machinePos) instanceof MachineGroupInput machine) {
            wireGroupSlots(machine);
        }

        addPlayerInventory(playerInv);
    }

    /**
     * The getters read the machine at each call; the setters only touch this menu's fields. The
     * flag travels as 1 or 0, and any non-zero value reads as true.
     */
    private void wireGroupSlots(MachineGroupInput machine) {
        this.syncedGroupId = machine.getGroupId();
        this.syncedGroupInput = machine.isGroupInput();
        this.m_38895_(new DataSlot() {
            @Override
            public int m_6501_() {
                return machine.getGroupId();
            }

            @Override
            public void m_6422_(int value) {
                MenuGroupInputConfig.this.syncedGroupId = value;
            }
        });
        this.m_38895_(new DataSlot() {
            @Override
            public int m_6501_() {
                return machine.isGroupInput() ? 1 : 0;
            }

            @Override
            public void m_6422_(int value) {
                MenuGroupInputConfig.this.syncedGroupInput = value != 0;
            }
        });
    }

    /**
     * The machine argument is ignored: the constructor looks the machine up again from machinePos,
     * so the result depends only on that position.
     */
    @Deprecated
    public static MenuGroupInputConfig forMachine(int windowId, Inventory playerInv, MachineGroupInput machine, BlockPos machinePos) {
        return new MenuGroupInputConfig(windowId, playerInv, machinePos);
    }

    public int getGroupId() {
        return syncedGroupId;
    }

    public boolean isGroupInput() {
        return syncedGroupInput;
    }

    /**
     * The main inventory comes first (menu indices 0–26, inventory indices 9–35), then the hotbar
     * (27–35, inventory indices 0–8).
     */
    private void addPlayerInventory(Inventory playerInv) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 142));
        }
    }

    public BlockPos getMachinePos() {
        return machinePos;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack current = slot.m_7993_();
        ItemStack original = current.m_41777_();

        int hotbarStart = 27;
        int invEnd = 36;
        if (index < hotbarStart) {
            if (!this.m_38903_(current, hotbarStart, invEnd, false)) return ItemStack.f_41583_;
        } else {
            if (!this.m_38903_(current, 0, hotbarStart, false)) return ItemStack.f_41583_;
        }

        if (current.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        var level = player.m_9236_();
        if (!(level.m_7702_(this.machinePos) instanceof MachineGroupInput)) return false;
        return player.m_20275_(
                this.machinePos.m_123341_() + 0.5,
                this.machinePos.m_123342_() + 0.5,
                this.machinePos.m_123343_() + 0.5) <= 64.0;
    }

}
