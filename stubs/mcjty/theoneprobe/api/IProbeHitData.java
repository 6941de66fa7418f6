// Stand-in for The One Probe's hit data (mcjty.theoneprobe.api.IProbeHitData): the probed block.
package mcjty.theoneprobe.api;

import net.minecraft.core.BlockPos;

public interface IProbeHitData {
    BlockPos getPos();
}
