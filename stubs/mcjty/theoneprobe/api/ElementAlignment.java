// Stand-in for The One Probe's element alignment (mcjty.theoneprobe.api.ElementAlignment).
package mcjty.theoneprobe.api;

public enum ElementAlignment {
    ALIGN_TOPLEFT, ALIGN_CENTER, ALIGN_BOTTOMRIGHT
}
