// Stand-in for The One Probe's probe modes (mcjty.theoneprobe.api.ProbeMode).
package mcjty.theoneprobe.api;

public enum ProbeMode {
    NORMAL, EXTENDED, DEBUG
}
