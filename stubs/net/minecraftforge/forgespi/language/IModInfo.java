// Stand-in for Forge (net.minecraftforge.forgespi.language.IModInfo): a loaded mod's version.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    /** The version the mod declares; only its text is read. */
    Object getVersion();
}
