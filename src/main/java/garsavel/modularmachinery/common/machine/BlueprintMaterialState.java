/*
 * Holds what the preview's material panel shows: a summary of all scene materials, the selected
 * cell with its primary and alternative stacks, and a scroll position for each list. update
 * rebuilds the summary from a Source only when the source object or its revision changed. select
 * and refreshSelection recompute the selection lists, while invalidate and retain force the next
 * update to rebuild. Scroll values stay between 0 and a maximum derived from list sizes and the
 * fixed COLUMNS, ROWS and ALTERNATIVE_ROWS grid.
 */
package garsavel.modularmachinery.common.machine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** GUI-local material and alternative selection state. */
public final class BlueprintMaterialState {
    public static final int COLUMNS = 9;
    public static final int ROWS = 2;
    public static final int ALTERNATIVE_ROWS = 3;
    private List<ItemStack> summary = List.of();
    private List<ItemStack> alternatives = List.of();
    private ItemStack primary = ItemStack.f_41583_;
    private BlockPos selected;
    private int materialScroll;
    private int alternativeScroll;
    /**
     * Source identity and revision from the last rebuild. A null lastSource, set by invalidate,
     * makes the next update rebuild whatever the revision is.
     */
    private Source lastSource;
    private long lastRevision;

    public interface Source {
        BlueprintSceneDefinition definition();
        long revision();
        BlockState m_8055_(BlockPos pos);
        ItemStack materialStack(BlockPos pos, BlockState state);
        List<ItemStack> materialStacks(BlockPos pos);
    }

    public boolean update(Source source) {
        // Sources are compared by identity, so a different but equal object still triggers a
        // rebuild.
        if (lastSource == source && lastRevision == source.revision()) return false;
        // A new source drops or refreshes the current selection before the summary is rebuilt.
        if (lastSource != source && selected != null) {
            if (!source.definition().cells().containsKey(selected)) select(null, ItemStack.f_41583_, List.of());
            else refreshSelection(source.materialStack(selected, source.m_8055_(selected)), source.materialStacks(selected));
        }
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        // Cells are walked in the definition's key order, and LinkedHashMap keeps that order, so
        // tied materials keep first-seen order through the summary's stable sort.
        source.definition().cells().keySet().forEach(pos -> states.put(pos, source.m_8055_(pos)));
        updateSummary(states, source::materialStack);
        lastSource = source;
        lastRevision = source.revision();
        return true;
    }

    public void invalidate() { lastSource = null; }

    public void select(Source source, BlockPos pos) {
        // Switching sources invalidates the state, so the next update cannot skip its rebuild for
        // the new source.
        if (source != lastSource) invalidate();
        // A position outside the source's cells is treated as no selection, which clears the
        // primary and the alternatives.
        if (source != null && pos != null && !source.definition().cells().containsKey(pos)) pos = null;
        select(pos, source != null && pos != null ? source.materialStack(pos, source.m_8055_(pos)) : ItemStack.f_41583_,
                source != null && pos != null ? source.materialStacks(pos) : List.of());
    }

    public void updateSummary(Map<BlockPos, BlockState> states,
            BiFunction<BlockPos, BlockState, ItemStack> resolver) {
        summary = BlueprintMaterials.summarize(states, resolver);
        // When the summary shrinks, the scroll is pulled back within the new maximum.
        materialScroll = Math.min(materialScroll, maxMaterialScroll());
    }

    public void select(BlockPos pos, ItemStack current, List<ItemStack> candidates) {
        // With a null position the primary is cleared and current is ignored.
        selected = pos == null ? null : pos.m_7949_();
        primary = pos == null ? ItemStack.f_41583_ : current.m_255036_(1);
        List<ItemStack> remaining = new ArrayList<>();
        if (pos != null) {
            for (ItemStack stack : candidates)
                // Skip empty stacks, the primary and duplicates, compared by item and tags only.
                if (!stack.m_41619_() && !ItemStack.m_150942_(stack, primary)
                        && remaining.stream().noneMatch(previous -> ItemStack.m_150942_(previous, stack)))
                    remaining.add(stack.m_255036_(1));
        }
        alternatives = List.copyOf(remaining);
        // A new selection always starts the alternatives list at its top.
        alternativeScroll = 0;
    }

    public void retain(BlueprintSceneDefinition definition) {
        invalidate();
        // The selection is kept only if the new definition still has that cell. The summary stays
        // empty until the next update rebuilds it.
        if (selected != null && !definition.cells().containsKey(selected)) select(null, ItemStack.f_41583_, List.of());
        summary = List.of();
        materialScroll = 0;
    }

    /** Recomputes only the selected cell, keeping the primary while it is still accepted. */
    public void refreshSelection(ItemStack current, List<ItemStack> candidates) {
        if (selected == null) return;
        int previousScroll = alternativeScroll;
        // The primary stays if it matches the new current stack or any candidate. Otherwise
        // current becomes the new primary.
        boolean stillAccepted = ItemStack.m_150942_(primary, current)
                || candidates.stream().anyMatch(stack -> ItemStack.m_150942_(primary, stack));
        select(selected, stillAccepted ? primary : current, candidates);
        // select reset the scroll, so the old alternative scroll is restored here, clamped to the
        // new list length.
        alternativeScroll = Math.min(previousScroll, maxAlternativeScroll());
    }

    public BlockPos selected() { return selected; }
    public int materialScroll() { return materialScroll; }
    public int alternativeScroll() { return alternativeScroll; }
    /**
     * The row count is the summary size divided by COLUMNS, rounded up, minus the ROWS on screen.
     * For example, 20 stacks need 3 rows, so the maximum scroll is 1.
     */
    public int maxMaterialScroll() { return Math.max(0, (summary.size() + COLUMNS - 1) / COLUMNS - ROWS); }

    /**
     * Alternatives take one row each, so 5 alternatives with 3 visible rows allow a scroll of up
     * to 2.
     */
    public int maxAlternativeScroll() { return Math.max(0, alternatives.size() - ALTERNATIVE_ROWS); }

    /**
     * Adding in long keeps an extreme delta from wrapping around before the clamp.
     */
    public void scrollMaterials(int delta) { materialScroll = clamp((long) materialScroll + delta, maxMaterialScroll()); }

    public void scrollAlternatives(int delta) {
        alternativeScroll = clamp((long) alternativeScroll + delta, maxAlternativeScroll());
    }

    public void scrollMaterialTo(double fraction) {
        // The fraction is bounded to 0..1, scaled and rounded. For example, 0.5 with a maximum of
        // 3 gives round(1.5) = 2.
        materialScroll = clamp(Math.round(Math.max(0, Math.min(1, fraction)) * maxMaterialScroll()), maxMaterialScroll());
    }

    private static int clamp(long value, int max) { return (int) Math.max(0, Math.min(value, max)); }

    public ItemStack material(int visibleIndex) {
        // Visible slots run from 0 to COLUMNS*ROWS-1 and map to scroll times COLUMNS plus the
        // slot, so slot 4 at scroll 1 reads summary index 13. Slots out of range and indices past
        // the end give f_41583_.
        return visibleIndex >= 0 && visibleIndex < COLUMNS * ROWS
                ? at(summary, materialScroll * COLUMNS + visibleIndex) : ItemStack.f_41583_;
    }

    public ItemStack primary() { return primary.m_41777_(); }

    public ItemStack alternative(int visibleRow) {
        return visibleRow >= 0 && visibleRow < ALTERNATIVE_ROWS ? at(alternatives, alternativeScroll + visibleRow)
                : ItemStack.f_41583_;
    }

    private static ItemStack at(List<ItemStack> list, int index) { return index < list.size() ? list.get(index).m_41777_() : ItemStack.f_41583_; }
}
