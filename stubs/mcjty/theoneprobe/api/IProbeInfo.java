// Stand-in for The One Probe's probe info (mcjty.theoneprobe.api.IProbeInfo): the elements shown for a probed block.
package mcjty.theoneprobe.api;

import net.minecraft.network.chat.Component;

public interface IProbeInfo {
    IProbeInfo text(Component text);

    IProbeInfo progress(long current, long max, IProgressStyle style);

    IProbeInfo horizontal(ILayoutStyle style);

    IProbeInfo vertical(ILayoutStyle style);

    ILayoutStyle defaultLayoutStyle();

    IProgressStyle defaultProgressStyle();
}
