// Stand-in for AE2 (appeng.me.cells.BasicCellInventory): a cell's keys and amounts, kept in the cell stack's NBT.
package appeng.me.cells;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.IBasicCellItem;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class BasicCellInventory implements StorageCell {
    private static final String KEYS = "keys";

    private final IBasicCellItem cell;
    private final ItemStack stack;
    @Nullable
    private final ISaveProvider saveProvider;

    public BasicCellInventory(IBasicCellItem cell, ItemStack stack, @Nullable ISaveProvider saveProvider) {
        this.cell = cell;
        this.stack = stack;
        this.saveProvider = saveProvider;
    }

    private KeyCounter read() {
        KeyCounter counter = new KeyCounter();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return counter;
        ListTag list = tag.m_128437_(KEYS, 10);
        for (int i = 0; i < list.size(); i++) {
            GenericStack entry = GenericStack.readTag(list.m_128728_(i));
            if (entry != null && entry.amount() > 0) counter.add(entry.what(), entry.amount());
        }
        return counter;
    }

    /**
     * Each change is written to the stack's tag at once here; AE2's cell marks itself dirty and
     * writes its tag when persisted.
     */
    private void write(KeyCounter counter) {
        ListTag list = new ListTag();
        for (Object2LongMap.Entry<AEKey> e : counter) list.add(new GenericStack(e.getKey(), e.getLongValue()).writeTag());
        stack.m_41784_().m_128365_(KEYS, list);
        if (saveProvider != null) saveProvider.saveChanges();
    }

    private long usedBytes(KeyCounter counter) {
        long used = 0;
        for (Object2LongMap.Entry<AEKey> e : counter) {
            long perByte = e.getKey().getType().getAmountPerByte();
            used += cell.getBytesPerType() + (e.getLongValue() + perByte - 1) / perByte;
        }
        return used;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        // No partition, upgrade or nesting checks are made here; AE2's cell also honours its
        // configured filter and refuses storage cells that hold items.
        if (amount <= 0 || !cell.getKeyType().contains(what)) return 0;
        KeyCounter counter = read();
        long held = counter.get(what);
        if (held == 0 && counter.size() >= cell.getTotalTypes()) return 0;
        long freeBytes = cell.getBytes() - usedBytes(counter) - (held == 0 ? cell.getBytesPerType() : 0);
        long perByte = what.getType().getAmountPerByte();
        // Room left in the last partly used byte of this key, plus whole free bytes.
        long partial = held % perByte == 0 ? 0 : perByte - held % perByte;
        long room = Math.max(0, partial + Math.max(0, freeBytes) * perByte);
        long accepted = Math.min(amount, room);
        if (accepted > 0 && mode == Actionable.MODULATE) {
            counter.add(what, accepted);
            write(counter);
        }
        return accepted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (amount <= 0 || what == null) return 0;
        KeyCounter counter = read();
        long taken = Math.min(amount, counter.get(what));
        if (taken > 0 && mode == Actionable.MODULATE) {
            counter.remove(what, taken);
            write(counter);
        }
        return taken;
    }

    @Override
    public Component getDescription() {
        return stack.m_41786_();
    }
}
