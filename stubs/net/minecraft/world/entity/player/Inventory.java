// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.Inventory): a player's 36 main slots (0-8 the hotbar), 4 armour slots and the offhand, as one container of 41.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) { this.f_35978_ = player; }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }

    /** The first empty main slot, or -1. */
    public int m_36050_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /** The first main slot (selected first) that can take more of the stack, or -1. */
    public int m_36062_(ItemStack stack) {
        if (canStack(m_8020_(f_35977_), stack)) return f_35977_;
        if (canStack(f_35976_.get(0), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) if (canStack(f_35974_.get(i), stack)) return i;
        return -1;
    }

    private boolean canStack(ItemStack have, ItemStack add) {
        return !have.m_41619_() && ItemStack.m_150942_(have, add) && have.m_41753_() && have.m_41613_() < Math.min(have.m_41741_(), m_6893_());
    }

    /** Moves as much of the stack as fits into the inventory (the stack shrinks); true when all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41768_()) {
            int slot = m_36050_();
            if (slot < 0) return false;
            f_35974_.set(slot, stack.m_41777_());
            stack.m_41764_(0);
            return true;
        }
        while (!stack.m_41619_()) {
            int slot = m_36062_(stack);
            if (slot < 0) slot = m_36050_();
            if (slot < 0) break;
            ItemStack have = m_8020_(slot);
            if (have.m_41619_()) {
                int moved = Math.min(stack.m_41613_(), stack.m_41741_());
                m_6836_(slot, stack.m_255036_(moved));
                stack.m_41774_(moved);
            } else {
                int moved = Math.min(stack.m_41613_(), Math.min(have.m_41741_(), m_6893_()) - have.m_41613_());
                have.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        return stack.m_41619_();
    }

    /** Adds the stack back, dropping what does not fit at the player's feet. */
    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    /** A slot of the container of 41: its compartment and its index there. */
    private record Place(NonNullList<ItemStack> list, int index) {
        ItemStack get() { return list.get(index); }
    }

    /** Where the slot is (null past the offhand). */
    private Place place(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return new Place(list, slot);
            slot -= list.size();
        }
        return null;
    }

    @Override public int m_6643_() { return 41; }
    @Override public boolean m_7983_() { return compartments.stream().allMatch(l -> l.stream().allMatch(ItemStack::m_41619_)); }
    @Override public ItemStack m_8020_(int slot) {
        Place place = place(slot);
        return place == null ? ItemStack.f_41583_ : place.get();
    }
    @Override public ItemStack m_7407_(int slot, int count) {
        Place place = place(slot);
        return place == null || place.get().m_41619_() ? ItemStack.f_41583_ : place.get().m_41620_(count);
    }
    @Override public ItemStack m_8016_(int slot) {
        Place place = place(slot);
        if (place == null) return ItemStack.f_41583_;
        ItemStack stack = place.get();
        place.list().set(place.index(), ItemStack.f_41583_);
        return stack;
    }
    @Override public void m_6836_(int slot, ItemStack stack) {
        Place place = place(slot);
        if (place != null) place.list().set(place.index(), stack);
    }
    @Override public void m_6596_() {}
    @Override public boolean m_6542_(Player player) { return !f_35978_.m_213877_(); }
    @Override public void m_6211_() { compartments.forEach(l -> l.replaceAll(s -> ItemStack.f_41583_)); }
}
