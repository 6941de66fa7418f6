// Stand-in for AE2's API (appeng.api.crafting.IPatternDetails): a decoded pattern: what goes in, what comes out.
package appeng.api.crafting;

import appeng.api.stacks.GenericStack;

public interface IPatternDetails {
    GenericStack[] getInputs();

    GenericStack[] getOutputs();
}
