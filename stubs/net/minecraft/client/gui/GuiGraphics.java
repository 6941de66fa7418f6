// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.GuiGraphics): records, for one render, the text drawn
// (in order, at its on-screen position after the pose) and the items drawn; fills, blits and scissors draw nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector4f;

public class GuiGraphics {
    /** One piece of text drawn, at its screen position. */
    private record Text(String text, int x, int y, int color) {}

    /** One item drawn, at its screen position. */
    private record Item(ItemStack stack, int x, int y) {}

    private final List<Text> texts = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    /** pose */
    public PoseStack m_280168_() { return pose; }

    /** flush */
    public void m_280262_() {}

    private int record(Font font, String text, int x, int y, int color) {
        Vector4f at = pose.m_85850_().m_252922_().transform(new Vector4f(x, y, 0, 1));
        texts.add(new Text(text, Math.round(at.x()), Math.round(at.y()), color));
        return x + font.m_92895_(text);
    }

    /** drawString(Font, String, x, y, color, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return text == null ? 0 : record(font, text, x, y, color);
    }

    /** drawString(Font, Component, x, y, color, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return record(font, text.getString(), x, y, color);
    }

    /** drawString(Font, FormattedCharSequence, x, y, color, shadow) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return record(font, text.text(), x, y, color);
    }

    /** drawCenteredString(Font, String, x, y, color) */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        record(font, text, x - font.m_92895_(text) / 2, y, color);
    }

    /** drawCenteredString(Font, Component, x, y, color) */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}

    /** blit(texture, x, y, u, v, width, height) */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}

    /** blit(x, y, z, width, height, sprite) */
    public void m_280159_(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {}

    /** blit(x, y, z, width, height, sprite, r, g, b, a) */
    public void m_280565_(int x, int y, int z, int width, int height, TextureAtlasSprite sprite, float r, float g, float b, float a) {}

    /** setColor: tints what is blitted, which draws nothing */
    public void m_280246_(float r, float g, float b, float a) {}

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {}

    /** disableScissor */
    public void m_280618_() {}

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack.m_41619_()) return;
        Vector4f at = pose.m_85850_().m_252922_().transform(new Vector4f(x, y, 0, 1));
        items.add(new Item(stack.m_41777_(), Math.round(at.x()), Math.round(at.y())));
    }

    /** renderItemDecorations: the count when above one */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        m_280302_(font, stack, x, y, null);
    }

    /** renderItemDecorations with a count text (null: the count when above one) */
    public void m_280302_(Font font, ItemStack stack, int x, int y, String countText) {
        if (stack.m_41619_()) return;
        String text = countText != null ? countText : stack.m_41613_() != 1 ? String.valueOf(stack.m_41613_()) : "";
        if (!text.isEmpty()) record(font, text, x + 17 - font.m_92895_(text), y + 9, 0xFFFFFF);
    }

    /** renderTooltip(Font, ItemStack, x, y): the item's tooltip lines */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        m_280666_(font, net.minecraft.client.gui.screens.Screen.m_280152_(null, stack), x, y);
    }

    /** renderTooltip(Font, Component, x, y) */
    public void m_280557_(Font font, Component line, int x, int y) {
        m_280666_(font, List.of(line), x, y);
    }

    /** renderComponentTooltip(Font, List<Component>, x, y) */
    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        tooltip(font, lines.stream().map(Component::getString).toList(), x, y);
    }

    /** renderTooltip(Font, List<Component>, Optional<TooltipComponent>, x, y) */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        m_280666_(font, lines, x, y);
    }

    /** renderTooltip(Font, List<FormattedCharSequence>, x, y) */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        tooltip(font, lines.stream().map(FormattedCharSequence::text).toList(), x, y);
    }

    /** A tooltip's lines, one under the other, beside the mouse. */
    private void tooltip(Font font, List<String> lines, int x, int y) {
        int lineY = y - 12;
        for (String line : lines) {
            record(font, line, x + 12, lineY, 0xFFFFFF);
            lineY += 10;
        }
    }

    /** Every text drawn, one per line, for a run to show what a screen shows. */
    public String dump() {
        StringBuilder out = new StringBuilder();
        for (Text text : texts) out.append(text.x()).append(',').append(text.y()).append(": ").append(text.text()).append('\n');
        for (Item item : items) out.append(item.x()).append(',').append(item.y()).append(": [").append(item.stack()).append("]\n");
        return out.toString();
    }
}
