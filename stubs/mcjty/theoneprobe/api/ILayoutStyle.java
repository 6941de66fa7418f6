// Stand-in for The One Probe's layout style (mcjty.theoneprobe.api.ILayoutStyle).
package mcjty.theoneprobe.api;

public interface ILayoutStyle {
    ILayoutStyle alignment(ElementAlignment alignment);

    ILayoutStyle spacing(int spacing);

    ILayoutStyle borderColor(Integer color);
}
