// Stand-in for AE2 (appeng.menu.AEBaseMenu): a menu whose slots are grouped by role, bound to a host.
package appeng.menu;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public abstract class AEBaseMenu extends AbstractContainerMenu {
    @Nullable
    private final Object host;
    private final Map<SlotSemantic, List<Slot>> slotsBySemantic = new LinkedHashMap<>();
    private final Map<Slot, SlotSemantic> semanticBySlot = new IdentityHashMap<>();

    /**
     * The player inventory argument is ignored in this stub, whereas AE2's AEBaseMenu keeps it and
     * gets the menu's player from it.
     */
    protected AEBaseMenu(MenuType<?> menuType, int id, Inventory playerInventory, @Nullable Object host) {
        super(menuType, id);
        this.host = host;
    }

    protected Slot addSlot(Slot slot, SlotSemantic semantic) {
        m_38897_(slot);
        slotsBySemantic.computeIfAbsent(semantic, s -> new ArrayList<>()).add(slot);
        semanticBySlot.put(slot, semantic);
        return slot;
    }

    public List<Slot> getSlots(SlotSemantic semantic) {
        return List.copyOf(slotsBySemantic.getOrDefault(semantic, List.of()));
    }

    /** Valid while a block entity host is still in place and the player is within 8 blocks of it. */
    @Override
    public boolean m_6875_(Player player) {
        if (!(host instanceof BlockEntity be)) return true;
        var pos = be.m_58899_();
        return !be.m_58901_() && player.m_9236_().m_7702_(pos) == be
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    /** Shift-click: player-side stacks go to the first host slots that take them, host stacks go to the player. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot source = f_38839_.get(index);
        if (!source.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = source.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean fromPlayer = isPlayerSide(source);
        boolean moved = false;
        for (int i = 0; i < f_38839_.size() && !stack.m_41619_(); i++) {
            Slot target = f_38839_.get(i);
            if (isPlayerSide(target) == fromPlayer || !target.m_5857_(stack)) continue;
            moved |= m_38903_(stack, i, i + 1, false);
        }
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) source.m_5852_(ItemStack.f_41583_);
        else source.m_6654_();
        return original;
    }

    private boolean isPlayerSide(Slot slot) {
        SlotSemantic semantic = semanticBySlot.get(slot);
        return semantic != null && semantic.playerSide();
    }
}
