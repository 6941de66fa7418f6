// Stand-in for AE2's API (appeng.api.stacks.KeyCounter): amounts per key.
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Iterator;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

    /** Adds (or, for a negative amount, removes) an amount; keys that reach zero are dropped. */
    public void add(AEKey key, long amount) {
        long now = amounts.getLong(key) + amount;
        // A key whose total comes back to zero is removed at once, unlike AE2's KeyCounter, which
        // keeps zero entries until removeZeros is called.
        if (now == 0) amounts.removeLong(key);
        else amounts.put(key, now);
    }

    public void remove(AEKey key, long amount) {
        add(key, -amount);
    }

    public long get(AEKey key) {
        return amounts.getLong(key);
    }

    public void addAll(KeyCounter other) {
        for (Object2LongMap.Entry<AEKey> e : other) add(e.getKey(), e.getLongValue());
    }

    public int size() {
        return amounts.size();
    }

    public void clear() {
        amounts.clear();
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return amounts.object2LongEntrySet().iterator();
    }
}
