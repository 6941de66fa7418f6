// Stand-in for AE2 (appeng.me.service.CraftingService): a grid's crafting, cut down to the step AE2's crafting CPU
// takes for each craft of a request: a pattern provider of the grid that offers a pattern making the item and is not
// busy gets that pattern's inputs, taken from the grid's storage.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.helpers.patternprovider.PatternProviderLogic;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CraftingService {
    private final Map<IGridNode, PatternProviderLogic> providers = new LinkedHashMap<>();
    private final MEStorage storage;
    /** The crafting CPU acts as a source of its own. */
    private final IActionSource source = new IActionSource() {
    };

    public CraftingService(MEStorage storage) {
        this.storage = storage;
    }

    public void addNode(IGridNode node, PatternProviderLogic provider) {
        providers.put(node, provider);
    }

    public void removeNode(IGridNode node) {
        providers.remove(node);
    }

    /**
     * Crafts {@code what} {@code crafts} times, one pushed pattern a craft, and stops at the first craft that cannot be
     * pushed: no provider offers a pattern making it, every one that does is busy, the storage lacks an input (nothing
     * is taken then), or the provider refuses the push (its inputs go back). Returns what happened.
     */
    public String craft(AEKey what, int crafts) {
        for (int done = 0; done < crafts; done++) {
            String stopped = craftOnce(what);
            if (stopped != null) return "crafted " + done + " of " + crafts + ": " + stopped;
        }
        return "crafted " + crafts + " of " + crafts;
    }

    /** Null when one pattern was pushed, else why not. */
    private String craftOnce(AEKey what) {
        boolean offered = false;
        for (PatternProviderLogic provider : new ArrayList<>(providers.values())) {
            for (IPatternDetails pattern : provider.getAvailablePatterns()) {
                if (!makes(pattern, what)) continue;
                offered = true;
                if (provider.isBusy()) break;
                KeyCounter needed = new KeyCounter();
                for (GenericStack input : pattern.getInputs()) needed.add(input.what(), input.amount());
                for (Object2LongMap.Entry<AEKey> entry : needed) {
                    long held = storage.extract(entry.getKey(), entry.getLongValue(), Actionable.SIMULATE, source);
                    if (held < entry.getLongValue()) return "missing " + (entry.getLongValue() - held) + " " + entry.getKey();
                }
                List<KeyCounter> inputs = new ArrayList<>();
                for (GenericStack input : pattern.getInputs()) {
                    KeyCounter one = new KeyCounter();
                    one.add(input.what(), storage.extract(input.what(), input.amount(), Actionable.MODULATE, source));
                    inputs.add(one);
                }
                if (provider.pushPattern(pattern, inputs.toArray(KeyCounter[]::new))) return null;
                for (KeyCounter one : inputs) {
                    for (Object2LongMap.Entry<AEKey> entry : one) {
                        storage.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE, source);
                    }
                }
                return "the pattern provider refused the pattern";
            }
        }
        return offered ? "every pattern provider with a pattern for " + what + " is busy"
                : "no pattern provider of the grid offers " + what;
    }

    private static boolean makes(IPatternDetails pattern, AEKey what) {
        for (GenericStack output : pattern.getOutputs()) {
            if (output.what().equals(what)) return true;
        }
        return false;
    }
}
