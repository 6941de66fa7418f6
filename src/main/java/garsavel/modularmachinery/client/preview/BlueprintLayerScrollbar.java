/*
 * Draws and drives a vertical layer selector for the blueprint preview. Arrows at the top and
 * bottom step the layer by one, a thumb in the track between them can be dragged, and scrolling
 * over the bar also steps. The range and current layer are read through suppliers on each call and
 * changes go out only through setLayer, so the bar keeps no layer of its own. BlueprintLayerRange
 * does the stepping and fraction math. The owning screen sets bounds and forwards draw, click,
 * drag, release and scroll events. A drag runs from a left click on the thumb until release, a
 * bounds change, deactivation, a scroll or the left button no longer being held.
 */
package garsavel.modularmachinery.client.preview;

import garsavel.modularmachinery.common.machine.BlueprintLayerRange;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

public final class BlueprintLayerScrollbar {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("modularmachinery", "textures/gui/guiblueprint_new.png");
    private static final int WIDTH = 9;
    private static final int ARROW = 9;
    private static final int THUMB = 15;

    private final BooleanSupplier active;
    private final IntSupplier minimum;
    private final IntSupplier maximum;
    private final IntSupplier layer;
    private final IntConsumer setLayer;

    private int x;
    private int y;
    private int height;
    private boolean dragging;
    /**
     * Distance from the thumb's top edge to the grab point, so the thumb does not jump under the
     * cursor while dragging.
     */
    private double grabOffset;

    public BlueprintLayerScrollbar(final BooleanSupplier active,
            final IntSupplier minimum, final IntSupplier maximum,
            final IntSupplier layer, final IntConsumer setLayer) {
        this.active = active;
        this.minimum = minimum;
        this.maximum = maximum;
        this.layer = layer;
        this.setLayer = setLayer;
    }

    public void setBounds(final int x, final int y, final int height) {
        // Any move or resize ends a drag, because grabOffset was measured against the old
        // geometry.
        if (this.x != x || this.y != y || this.height != height) cancel();
        this.x = x;
        this.y = y;
        this.height = height;
    }

    private BlueprintLayerRange range() {
        return new BlueprintLayerRange(minimum.getAsInt(), maximum.getAsInt());
    }

    private int trackTop() {
        return y + ARROW + 2;
    }

    /**
     * Track length left for the thumb after both arrows, their 2-pixel gaps and the thumb itself.
     * For example, height 80 gives 80 - 22 - 15 = 43 pixels. The result is clamped to 0 for very
     * short bars.
     */
    private int travel() {
        return Math.max(0, height - (ARROW + 2) * 2 - THUMB);
    }

    private int thumbTop() {
        // With travel 43 and a layer at fraction 0.5, the thumb sits at trackTop + 22, because
        // 21.5 rounds to 22.
        return trackTop() + (int) Math.round(range().fraction(layer.getAsInt()) * travel());
    }

    public boolean contains(final double mouseX, final double mouseY) {
        return active.getAsBoolean() && mouseX >= x && mouseX < x + WIDTH
                && mouseY >= y && mouseY < y + height;
    }

    public void cancel() {
        dragging = false;
    }

    public void draw(final GuiGraphics g, final double mouseX, final double mouseY) {
        if (!active.getAsBoolean()) {
            cancel();
            return;
        }

        // The physical left button is polled every frame, so a release that never reaches
        // mouseReleased still ends the drag.
        if (GLFW.glfwGetMouseButton(
                        Minecraft.m_91087_().m_91268_().m_85439_(), GLFW.GLFW_MOUSE_BUTTON_LEFT)
                != GLFW.GLFW_PRESS) {
            cancel();
        }

        final BlueprintLayerRange range = range();
        final boolean over = contains(mouseX, mouseY);
        final boolean up = layer.getAsInt() < range.max();
        final boolean down = layer.getAsInt() > range.min();

        g.m_280509_(x, trackTop(), x + WIDTH, y + height - ARROW - 2, 0xFF202328);

        // Arrow sprite column: 3 when the layer is already at that end, 1 when hovered, 0
        // otherwise. Columns lie 11 pixels apart in the texture.
        final int upState = !up ? 3 : over && mouseY < y + ARROW ? 1 : 0;
        final int downState = !down ? 3 : over && mouseY >= y + height - ARROW ? 1 : 0;

        g.m_280163_(TEXTURE, x, y, 184 + 11 * upState, 121, ARROW, ARROW, 256, 256);
        g.m_280163_(TEXTURE, x, y + height - ARROW, 184 + 11 * downState, 132, ARROW, ARROW, 256, 256);

        final int thumb = thumbTop();
        // Thumb sprite columns lie 9 pixels apart: 3 when min equals max, 2 while dragging, 1 when
        // hovered over the thumb, and 0 otherwise.
        final int state = range.min() == range.max()
                ? 3 : dragging ? 2 : over && mouseY >= thumb && mouseY < thumb + THUMB ? 1 : 0;

        g.m_280163_(TEXTURE, x + 1, thumb, 184 + 9 * state, 158, 7, THUMB, 256, 256);
    }

    public List<Component> tooltip(final double mouseX, final double mouseY) {
        if (!contains(mouseX, mouseY)) return List.of();

        final String key = mouseY < y + ARROW ? "up.tip"
                : mouseY >= y + height - ARROW ? "down.tip" : "tip";

        return List.of(
                Component.m_237115_("gui.preview.button.layer_render_scrollbar." + key),
                Component.m_237110_(
                        "gui.preview.button.layer_render_scrollbar.state.tip",
                        layer.getAsInt(), range().count()));
    }

    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Right clicks inside the bar are consumed without effect, so they do not reach whatever
        // lies under it.
        if (!contains(mouseX, mouseY) || button != 0 && button != 1) return false;
        if (button != 0) return true;

        // The top arrow steps +1 and the bottom arrow steps -1. A track click outside the thumb is
        // consumed without changing the layer.
        if (mouseY < y + ARROW) {
            setLayer.accept(range().step(layer.getAsInt(), 1));
        } else if (mouseY >= y + height - ARROW) {
            setLayer.accept(range().step(layer.getAsInt(), -1));
        } else if (range().min() != range().max()
                && mouseY >= thumbTop() && mouseY < thumbTop() + THUMB) {
            grabOffset = mouseY - thumbTop();
            dragging = true;
        }

        return true;
    }

    public boolean mouseDragged(final double mouseY, final int button) {
        if (button != 0 || !dragging || !active.getAsBoolean()) return false;

        // The cursor position, minus trackTop and the grab offset, is divided by the track length
        // to give a fraction. For example, 43 pixels down a 43-pixel travel gives 1.0. Math.max(1,
        // ...) avoids dividing by zero when travel is 0.
        setLayer.accept(range().atFraction((mouseY - trackTop() - grabOffset) / Math.max(1, travel())));
        return true;
    }

    public boolean mouseReleased(final int button) {
        if (button != 0 || !dragging) return false;

        cancel();
        return true;
    }

    public boolean mouseScrolled(final double mouseX, final double mouseY, final double delta) {
        // A zero delta or a cursor outside the bar is ignored. Otherwise any drag ends, and the
        // layer steps by exactly one in the delta's direction whatever its magnitude.
        if (delta == 0 || !contains(mouseX, mouseY)) return false;

        cancel();
        setLayer.accept(range().step(layer.getAsInt(), delta > 0 ? 1 : -1));
        return true;
    }
}
