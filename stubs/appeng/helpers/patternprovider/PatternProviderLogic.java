// Stand-in for AE2 (appeng.helpers.patternprovider.PatternProviderLogic): the pattern inventory of a provider and the patterns it offers.
package appeng.helpers.patternprovider;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.KeyCounter;
import appeng.util.inv.AppEngInternalInventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public class PatternProviderLogic {
    private final PatternProviderLogicHost host;
    private final AppEngInternalInventory patternInventory;
    private final List<IPatternDetails> patterns = new ArrayList<>();

    public PatternProviderLogic(IManagedGridNode mainNode, PatternProviderLogicHost host, int patternInventorySize) {
        this.host = host;
        // The logic is its node's crafting provider: the grid's crafting service finds it there.
        mainNode.addService(PatternProviderLogic.class, this);
        this.patternInventory = new AppEngInternalInventory(this::onPatternsChanged, patternInventorySize, 1);
        this.patternInventory.setFilter((slot, stack) -> PatternDetailsHelper.isEncodedPattern(stack));
    }

    private void onPatternsChanged() {
        updatePatterns();
        host.saveChanges();
    }

    /** Re-decodes the pattern inventory. */
    private void updatePatterns() {
        patterns.clear();
        for (int i = 0; i < patternInventory.size(); i++) {
            IPatternDetails details = PatternDetailsHelper.decodePattern(patternInventory.getStackInSlot(i), null);
            if (details != null) patterns.add(details);
        }
    }

    public InternalInventory getPatternInv() {
        return patternInventory;
    }

    public List<IPatternDetails> getAvailablePatterns() {
        return List.copyOf(patterns);
    }

    /**
     * Delivers one crafting step's inputs. The stand-in has no neighbouring targets to push to, so
     * the base logic accepts nothing; providers that deliver elsewhere override this.
     */
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        return false;
    }

    /** A busy provider is skipped by crafting. */
    public boolean isBusy() {
        return false;
    }

    public void writeToNBT(CompoundTag tag) {
        patternInventory.writeToNBT(tag, "patterns");
    }

    public void readFromNBT(CompoundTag tag) {
        patternInventory.readFromNBT(tag, "patterns");
        updatePatterns();
    }
}
