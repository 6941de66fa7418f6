// Stand-in for The One Probe's API implementation: keeps the registered providers and probes a block with them.
package mcjty.theoneprobe.apiimpl;

import java.util.ArrayList;
import java.util.List;

import mcjty.theoneprobe.api.IProbeHitData;
import mcjty.theoneprobe.api.IProbeInfoProvider;
import mcjty.theoneprobe.api.ITheOneProbe;
import mcjty.theoneprobe.api.ProbeMode;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class TheOneProbeImp implements ITheOneProbe {
    private final List<IProbeInfoProvider> providers = new ArrayList<>();

    @Override
    public synchronized void registerProvider(IProbeInfoProvider provider) {
        // A provider with the id of an earlier one replaces it.
        providers.removeIf(p -> p.getID().equals(provider.getID()));
        providers.add(provider);
    }

    public synchronized List<IProbeInfoProvider> getProviders() {
        return List.copyOf(providers);
    }

    /** What the probe shows for the block at pos: every provider's elements, in registration order. */
    public ProbeInfo probe(ProbeMode mode, Player player, Level level, BlockPos pos) {
        ProbeInfo info = new ProbeInfo();
        IProbeHitData data = () -> pos;
        for (IProbeInfoProvider provider : getProviders()) {
            provider.addProbeInfo(mode, info, player, level, level.m_8055_(pos), data);
        }
        return info;
    }
}
