// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.AbstractContainerMenu): a menu's slots, synced ints and carried stack; slot clicks; change broadcasting to listeners and the client synchroniser.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike the game, drag-crafting clicks (QUICK_CRAFT) do nothing here, and no state id is kept,
 * whereas the game tracks one through every sync.
 */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack remoteCarried = ItemStack.f_41583_;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** The menu type (it throws when the menu has none, as the game does). */
    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        remoteSlots.add(ItemStack.f_41583_);
        return slot;
    }

    protected DataSlot m_38895_(DataSlot slot) {
        dataSlots.add(slot);
        remoteData.add(0);
        return slot;
    }

    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) m_38895_(DataSlot.m_39401_(data, i));
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); }

    public void m_38893_(ContainerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            m_38946_();
        }
    }

    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        m_150429_();
    }

    /** Sends every slot, the carried stack and the data to the synchroniser (as copies it may keep). */
    public void m_150429_() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack stack = f_38839_.get(i).m_7993_().m_41777_();
            remoteSlots.set(i, stack);
            stacks.add(stack.m_41777_());
        }
        remoteCarried = carried.m_41777_();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).m_6501_();
            remoteData.set(i, data[i]);
        }
        if (synchronizer != null) synchronizer.m_142589_(this, stacks, remoteCarried.m_41777_(), data);
    }

    /** Tells the listeners and the synchroniser about every slot and data value that changed since the last call. */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack stack = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), stack)) {
                ItemStack copy = stack.m_41777_();
                lastSlots.set(i, copy);
                for (ContainerListener listener : listeners) listener.m_7934_(this, i, copy);
            }
            if (!ItemStack.m_41728_(remoteSlots.get(i), stack)) {
                remoteSlots.set(i, stack.m_41777_());
                if (synchronizer != null) synchronizer.m_142074_(this, i, stack.m_41777_());
            }
        }
        if (!ItemStack.m_41728_(remoteCarried, carried)) {
            remoteCarried = carried.m_41777_();
            if (synchronizer != null) synchronizer.m_142529_(this, remoteCarried.m_41777_());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).m_6501_();
            if (dataSlots.get(i).m_39409_()) for (ContainerListener listener : listeners) listener.m_142153_(this, i, value);
            if (remoteData.get(i) != value) {
                remoteData.set(i, value);
                if (synchronizer != null) synchronizer.m_142145_(this, i, value);
            }
        }
    }

    /** Client side: a synced data value arrived. */
    public void m_7511_(int id, int value) { dataSlots.get(id).m_6422_(value); }

    /** Client side: a synced slot arrived. */
    public void m_182406_(int slot, int stateId, ItemStack stack) { m_38853_(slot).m_5852_(stack); }

    /** Client side: every slot and the carried stack arrived. */
    public void m_182410_(int stateId, List<ItemStack> stacks, ItemStack carried) {
        for (int i = 0; i < stacks.size() && i < f_38839_.size(); i++) m_38853_(i).m_5852_(stacks.get(i));
        this.carried = carried;
    }

    public ItemStack m_142621_() { return carried; }
    public void m_142503_(ItemStack stack) { this.carried = stack; }

    public abstract boolean m_6875_(Player player);

    /** Moves the stack of a shift-clicked slot elsewhere; returns the moved stack, or empty when nothing moved. */
    public abstract ItemStack m_7648_(Player player, int index);

    /** Called when the menu closes: the carried stack goes back to the player. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            if (player.m_6084_()) player.m_150109_().m_150079_(carried);
            else player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }

    /** Handles a click on a slot (-999 is outside the window). */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.m_150109_();
        if (clickType == ClickType.PICKUP && (button == 0 || button == 1)) {
            if (slotId == -999) {
                if (!carried.m_41619_()) {
                    player.m_36176_(button == 0 ? carried : carried.m_41620_(1), true);
                    if (button == 0) carried = ItemStack.f_41583_;
                }
                return;
            }
            if (slotId < 0) return;
            Slot slot = m_38853_(slotId);
            ItemStack here = slot.m_7993_();
            // Unlike the game, this gives no stack a chance to override being clicked onto or with
            // another stack, as the game's bundle does.
            if (here.m_41619_()) {
                if (!carried.m_41619_()) carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
            } else if (slot.m_8010_(player)) {
                if (carried.m_41619_()) {
                    int count = button == 0 ? here.m_41613_() : (here.m_41613_() + 1) / 2;
                    slot.m_150641_(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                        carried = taken;
                        slot.m_142406_(player, taken);
                    });
                } else if (slot.m_5857_(carried)) {
                    if (ItemStack.m_150942_(here, carried)) carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
                    else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                        ItemStack old = here;
                        slot.m_5852_(carried);
                        carried = old;
                        slot.m_142406_(player, old);
                    }
                } else if (ItemStack.m_150942_(here, carried)) {
                    slot.m_150641_(here.m_41613_(), carried.m_41741_() - carried.m_41613_(), player).ifPresent(taken -> {
                        carried.m_41769_(taken.m_41613_());
                        slot.m_142406_(player, taken);
                    });
                }
            }
            slot.m_6654_();
        } else if (clickType == ClickType.QUICK_MOVE && (button == 0 || button == 1)) {
            if (slotId < 0) return;
            Slot slot = m_38853_(slotId);
            if (!slot.m_8010_(player)) return;
            for (ItemStack moved = m_7648_(player, slotId); !moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved); moved = m_7648_(player, slotId)) {
            }
        } else if (clickType == ClickType.SWAP && slotId >= 0) {
            Slot slot = m_38853_(slotId);
            ItemStack other = inventory.m_8020_(button);
            ItemStack here = slot.m_7993_();
            if (other.m_41619_() && here.m_41619_()) return;
            if (other.m_41619_()) {
                if (slot.m_8010_(player)) {
                    inventory.m_6836_(button, here);
                    slot.m_5852_(ItemStack.f_41583_);
                    slot.m_142406_(player, here);
                }
            } else if (here.m_41619_()) {
                if (slot.m_5857_(other)) {
                    int max = slot.m_5866_(other);
                    slot.m_5852_(other.m_41620_(max));
                    if (other.m_41619_()) inventory.m_6836_(button, ItemStack.f_41583_);
                }
            } else if (slot.m_8010_(player) && slot.m_5857_(other) && other.m_41613_() <= slot.m_5866_(other)) {
                // When the hotbar stack is larger than the slot allows, this branch does nothing
                // here, while the game places what fits and moves the old stack into the
                // inventory, dropping it if it does not fit.
                slot.m_5852_(other);
                inventory.m_6836_(button, here);
                slot.m_142406_(player, here);
            }
        } else if (clickType == ClickType.CLONE && player.m_150110_().f_35937_ && carried.m_41619_() && slotId >= 0) {
            Slot slot = m_38853_(slotId);
            if (slot.m_6657_()) carried = slot.m_7993_().m_255036_(slot.m_7993_().m_41741_());
        } else if (clickType == ClickType.THROW && carried.m_41619_() && slotId >= 0) {
            Slot slot = m_38853_(slotId);
            slot.m_150641_(button == 0 ? 1 : slot.m_7993_().m_41613_(), Integer.MAX_VALUE, player).ifPresent(taken -> {
                player.m_36176_(taken, true);
                slot.m_142406_(player, taken);
            });
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0 && !carried.m_41619_()) {
            // This makes one forward pass, while the game makes two, taking full stacks only in
            // the second, and walks backwards for button 1.
            for (Slot slot : f_38839_) {
                if (carried.m_41613_() >= carried.m_41741_()) break;
                if (slot.m_6657_() && ItemStack.m_150942_(slot.m_7993_(), carried) && slot.m_8010_(player)) {
                    slot.m_150641_(slot.m_7993_().m_41613_(), carried.m_41741_() - carried.m_41613_(), player).ifPresent(taken -> {
                        carried.m_41769_(taken.m_41613_());
                        slot.m_142406_(player, taken);
                    });
                }
            }
        }
    }

    /**
     * Merges the stack into slots start..end-1 (backwards when reverse): first onto matching stacks,
     * then into empty slots. The stack shrinks by what moved; true when anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int max = slot.m_5866_(here);
                    int total = here.m_41613_() + stack.m_41613_();
                    if (total <= max) {
                        stack.m_41764_(0);
                        here.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (here.m_41613_() < max) {
                        stack.m_41774_(max - here.m_41613_());
                        here.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.m_41619_()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
