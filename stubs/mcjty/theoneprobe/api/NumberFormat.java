// Stand-in for The One Probe's number formats (mcjty.theoneprobe.api.NumberFormat).
package mcjty.theoneprobe.api;

public enum NumberFormat {
    FULL, COMPACT, COMMAS, NONE
}
