// Stand-in for The One Probe's progress bar style (mcjty.theoneprobe.api.IProgressStyle).
package mcjty.theoneprobe.api;

public interface IProgressStyle {
    IProgressStyle prefix(String prefix);

    IProgressStyle filledColor(int color);

    IProgressStyle alternateFilledColor(int color);

    IProgressStyle borderColor(int color);

    IProgressStyle backgroundColor(int color);

    IProgressStyle showText(boolean showText);

    IProgressStyle numberFormat(NumberFormat format);
}
