/*
 * Holds the preview screen's view state: one selected cell, a set of enabled upgrade indexes and
 * one mouse gesture that is classed as a click or a drag when it is released. Call retain after
 * the scene definition changes so that stale selections and indexes are dropped. Run a gesture as
 * press, then drag, then release; validateGesture or cancel can end it early.
 */
package garsavel.modularmachinery.common.machine;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class BlueprintPreviewInteraction {
    private BlockPos selected;
    /**
     * Insertion-ordered indexes, each kept within the range of the definition's upgrades by
     * toggleUpgrade and retain.
     */
    private final Set<Integer> enabledUpgrades = new LinkedHashSet<>();
    private boolean pressed;
    private int pressedButton = -1;
    private double pressX, pressY, maxDistance;

    public BlockPos selected() { return selected; }
    public boolean upgradeEnabled(int index) { return enabledUpgrades.contains(index); }

    public void select(BlockPos position, BlueprintSceneDefinition definition) {
        // A null position, or one that is not among the definition's cells, clears the selection.
        // Otherwise the m_7949_ result is stored rather than the caller's instance.
        selected = position != null && definition.cells().containsKey(position) ? position.m_7949_() : null;
    }

    public void retain(BlueprintSceneDefinition definition) {
        if (selected != null && !definition.cells().containsKey(selected)) selected = null;
        enabledUpgrades.removeIf(index -> index < 0 || index >= definition.upgrades().size());
    }

    public void toggleUpgrade(int index, BlueprintSceneDefinition definition) {
        if (index < 0 || index >= definition.upgrades().size()) return;
        // Set.remove reports whether the index was present, so this one call both disables an
        // enabled upgrade and, on false, enables a disabled one.
        if (!enabledUpgrades.remove(index)) enabledUpgrades.add(index);
    }

    public Set<BlockPos> highlightedPositions(BlueprintSceneDefinition definition, Collection<BlockPos> visible) {
        Set<BlockPos> values = definition.highlightedPositions(enabledUpgrades);
        // Only positions the caller can currently see survive, and Set.copyOf hands back an
        // unmodifiable result.
        values.retainAll(visible);
        return Set.copyOf(values);
    }

    public void press(double mouseX, double mouseY) { press(mouseX, mouseY, 0); }

    public void press(double mouseX, double mouseY, int button) {
        // A second press during a gesture is ignored, and only buttons 0 and 1 start one.
        if (pressed || button < 0 || button > 1) return;
        pressed = true; pressedButton = button; pressX = mouseX; pressY = mouseY; maxDistance = 0.0;
    }

    public boolean pressed() { return pressed; }
    /**
     * pressedButton is not reset by cancel or release, so the pressed flag masks the stale value
     * as -1.
     */
    public int pressedButton() { return pressed ? pressedButton : -1; }

    public void validateGesture(boolean active, boolean mouseDown) {
        if (pressed && (!active || !mouseDown)) cancel();
    }

    public void drag(double mouseX, double mouseY) {
        if (pressed) maxDistance = Math.max(maxDistance, Math.hypot(mouseX - pressX, mouseY - pressY));
    }

    public boolean release(double mouseX, double mouseY) { return release(mouseX, mouseY, 0); }

    public boolean release(double mouseX, double mouseY, int button) {
        if (!pressed || button != pressedButton) return false;
        // The release point counts as a final drag sample, and a gesture that never moved more
        // than 5.0 from the press counts as a click. For example, a press at (10, 10) and a
        // release at (13, 14) give a distance of 5.0 and return true, while (14, 14) gives about
        // 5.66 and returns false. A release with another button returns false and leaves the
        // gesture running.
        drag(mouseX, mouseY); pressed = false; return maxDistance <= 5.0;
    }

    public void cancel() { pressed = false; }
}
