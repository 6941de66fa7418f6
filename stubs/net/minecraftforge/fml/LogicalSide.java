// Stand-in for Forge (net.minecraftforge.fml.LogicalSide): the logical client or server.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isServer() { return this == SERVER; }
}
