// Stand-in for AE2's API (appeng.api.crafting.PatternDetailsHelper): encodes and decodes pattern items.
package appeng.api.crafting;

import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.EncodedPatternItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PatternDetailsHelper {
    private PatternDetailsHelper() {
    }

    public static boolean isEncodedPattern(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof EncodedPatternItem;
    }

    /** The pattern the stack encodes, or null when it is no (valid) pattern. */
    @Nullable
    public static IPatternDetails decodePattern(ItemStack stack, @Nullable Level level) {
        return isEncodedPattern(stack) ? ((EncodedPatternItem) stack.m_41720_()).decode(stack) : null;
    }

    /** A processing pattern item for these inputs and outputs. */
    public static ItemStack encodeProcessingPattern(GenericStack[] inputs, GenericStack[] outputs) {
        return AEItems.PROCESSING_PATTERN.get().encode(inputs, outputs);
    }
}
