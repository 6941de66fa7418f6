// Stand-in for Minecraft 1.20.1 (net.minecraft.network.Connection): a network connection (one process here,
// so it only stands in as a parameter type).
package net.minecraft.network;

public class Connection {
}
