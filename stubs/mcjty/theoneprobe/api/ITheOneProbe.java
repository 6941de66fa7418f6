// Stand-in for The One Probe's API (mcjty.theoneprobe.api.ITheOneProbe), handed to mods through the "getTheOneProbe" message.
package mcjty.theoneprobe.api;

public interface ITheOneProbe {
    void registerProvider(IProbeInfoProvider provider);
}
