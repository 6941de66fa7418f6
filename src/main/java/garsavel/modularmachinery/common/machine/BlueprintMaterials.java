/*
 * Collapses per-cell block states into a sorted material list. Each cell's resolved stack is
 * merged into the first entry that m_150942_ matches, or else starts a new entry. Controller
 * blocks sort first, and the remaining entries follow in descending m_41613_ order.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.block.BlockController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class BlueprintMaterials {
    private BlueprintMaterials() {
    }

    public static List<ItemStack> summarize(Map<BlockPos, BlockState> states,
                                            BiFunction<BlockPos, BlockState, ItemStack> resolver) {
        List<ItemStack> result = new ArrayList<>();
        // Each match search scans the whole result, so the cost grows with the number of cells
        // times the number of distinct materials.
        states.forEach((pos, state) -> {
            ItemStack stack = resolver.apply(pos, state);
            // Cells whose resolver result is m_41619_ contribute nothing.
            if (stack.m_41619_()) return;
            ItemStack existing = result.stream().filter(s -> ItemStack.m_150942_(s, stack)).findFirst().orElse(null);
            if (existing != null) existing.m_41769_(1);
            else result.add(stack.m_255036_(1));
        });
        // Booleans sort false before true, so the reversed comparator puts controllers first. Ties
        // then sort by m_41613_ descending, and List.sort is stable, so fully equal entries keep
        // cell order.
        result.sort(Comparator.comparing(BlueprintMaterials::isController).reversed()
                .thenComparing(Comparator.comparingInt(ItemStack::m_41613_).reversed()));
        return List.copyOf(result);
    }

    private static boolean isController(ItemStack stack) {
        return stack.m_41720_() instanceof BlockItem item && item.m_40614_() instanceof BlockController;
    }
}
