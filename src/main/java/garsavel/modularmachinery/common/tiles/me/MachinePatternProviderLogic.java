/*
 * Replaces the AE2 pattern provider's push step so crafting inputs are written into one of the
 * owning tile's handlers. pushPattern checks several conditions: the pattern is among this
 * provider's available patterns, the owner's grid node is active, and the owner accepts the
 * pattern. It then asks the owner for the target handler and writes every item and fluid amount
 * into it inside a sync batch. isBusy defers to the owner.
 */
package garsavel.modularmachinery.common.tiles.me;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.helpers.patternprovider.PatternProviderLogic;

import garsavel.modularmachinery.common.util.InfItemFluidHandler;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

public final class MachinePatternProviderLogic extends PatternProviderLogic {
    private final InfItemFluidHandler inputHandler;
    private final TileMEPatternProvider owner;

    public MachinePatternProviderLogic(IManagedGridNode node, TileMEPatternProvider owner, int patterns, InfItemFluidHandler inputHandler) {
        super(node, owner, patterns);
        this.owner = owner;
        this.inputHandler = inputHandler;
    }

    @Override
    public boolean pushPattern(IPatternDetails details, KeyCounter[] inputHolder) {
        // Each refusal returns false before anything is written, leaving the inputs with the
        // caller.
        if (details == null || inputHolder == null || !this.getAvailablePatterns().contains(details)) return false;
        if (!this.owner.getMainNode().isActive() || !this.owner.acceptsPattern(false, details)) return false;
        InfItemFluidHandler targetHandler = this.owner.handlerForPattern(details); if (targetHandler == null) return false;
        // The batch end sits in finally, so the batch closes even if a write throws.
        this.owner.beginHandlerSyncBatch();
        try {
            for (KeyCounter counter : inputHolder) {
                if (counter == null) continue;
                for (Object2LongMap.Entry<AEKey> entry : counter) {
                    AEKey key = entry.getKey();
                    long remaining = entry.getLongValue();
                    if (remaining <= 0) continue;
                    if (key instanceof AEItemKey item) {
                        while (remaining > 0) {
                            // Counts are long but stacks take int, so large amounts split:
                            // 3,000,000,000 items go in as 2,147,483,647 then 852,516,353.
                            int chunk = (int) Math.min(Integer.MAX_VALUE, remaining);
                            targetHandler.appendItem(item.toStack(chunk));
                            remaining -= chunk;
                        }
                    } else if (key instanceof AEFluidKey fluid) {
                        while (remaining > 0) {
                            int chunk = (int) Math.min(Integer.MAX_VALUE, remaining);
                            FluidStack stack = fluid.toStack(chunk);
                            targetHandler.fill(stack, IFluidHandler.FluidAction.EXECUTE);
                            remaining -= chunk;
                        }
                    }
                }
            }
            // The owner is notified only after all inputs are written, still inside the batch.
            this.owner.onPatternPushed(details);
        } finally {
            this.owner.endHandlerSyncBatch();
        }
        return true;
    }

    @Override
    public boolean isBusy() {
        return this.owner.busy();
    }
}
