// Stand-in for The One Probe's probe info: records the elements added, in order, with nested layouts.
package mcjty.theoneprobe.apiimpl;

import java.util.ArrayList;
import java.util.List;

import mcjty.theoneprobe.api.ElementAlignment;
import mcjty.theoneprobe.api.ILayoutStyle;
import mcjty.theoneprobe.api.IProbeInfo;
import mcjty.theoneprobe.api.IProgressStyle;
import mcjty.theoneprobe.api.NumberFormat;

import net.minecraft.network.chat.Component;

/**
 * Keeps what is added as a tree of plain elements and reads it back as text through lines(), while
 * The One Probe's own ProbeInfo builds drawable elements; the style given to horizontal or
 * vertical is ignored here, and only a bar's prefix, showText and number format reach its text.
 */
public final class ProbeInfo implements IProbeInfo {
    /** One recorded element: a Component, a Progress or a nested ProbeInfo. */
    private final List<Object> elements = new ArrayList<>();
    private final boolean horizontal;

    public ProbeInfo() {
        this(false);
    }

    private ProbeInfo(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /** The text shown, one line per vertical element; a horizontal layout's parts join on one line. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        StringBuilder row = new StringBuilder();
        for (Object element : elements) {
            List<String> parts = element instanceof ProbeInfo child ? child.lines()
                    : List.of(element instanceof Component text ? text.getString() : element.toString());
            if (horizontal) {
                parts.forEach(part -> row.append(row.length() == 0 ? "" : " ").append(part));
            } else {
                lines.addAll(parts);
            }
        }
        if (horizontal && row.length() > 0) {
            lines.add(row.toString());
        }
        return lines;
    }

    @Override
    public IProbeInfo text(Component text) {
        elements.add(text);
        return this;
    }

    @Override
    public IProbeInfo progress(long current, long max, IProgressStyle style) {
        elements.add(new Progress(current, max, (ProgressStyle) style));
        return this;
    }

    @Override
    public IProbeInfo horizontal(ILayoutStyle style) {
        ProbeInfo child = new ProbeInfo(true);
        elements.add(child);
        return child;
    }

    @Override
    public IProbeInfo vertical(ILayoutStyle style) {
        ProbeInfo child = new ProbeInfo(false);
        elements.add(child);
        return child;
    }

    @Override
    public ILayoutStyle defaultLayoutStyle() {
        return new LayoutStyle();
    }

    @Override
    public IProgressStyle defaultProgressStyle() {
        return new ProgressStyle();
    }

    /** A progress bar; shown as its prefix, or as current/max when it has none. */
    public record Progress(long current, long max, ProgressStyle style) {
        @Override
        public String toString() {
            if (!style.showText) {
                return "";
            }
            String numbers = style.format == NumberFormat.NONE ? "" : current + " / " + max;
            return (style.prefix + numbers).trim();
        }
    }

    /** The probe's lines are text only: alignment, spacing and colours change nothing. */
    public static final class LayoutStyle implements ILayoutStyle {
        @Override
        public ILayoutStyle alignment(ElementAlignment alignment) {
            return this;
        }

        @Override
        public ILayoutStyle spacing(int spacing) {
            return this;
        }

        @Override
        public ILayoutStyle borderColor(Integer color) {
            return this;
        }
    }

    /** Only the text of a bar is shown, so its colours change nothing. */
    public static final class ProgressStyle implements IProgressStyle {
        public String prefix = "";
        public boolean showText = true;
        public NumberFormat format = NumberFormat.FULL;

        @Override
        public IProgressStyle prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        @Override
        public IProgressStyle filledColor(int color) {
            return this;
        }

        @Override
        public IProgressStyle alternateFilledColor(int color) {
            return this;
        }

        @Override
        public IProgressStyle borderColor(int color) {
            return this;
        }

        @Override
        public IProgressStyle backgroundColor(int color) {
            return this;
        }

        @Override
        public IProgressStyle showText(boolean showText) {
            this.showText = showText;
            return this;
        }

        @Override
        public IProgressStyle numberFormat(NumberFormat format) {
            this.format = format;
            return this;
        }
    }
}
