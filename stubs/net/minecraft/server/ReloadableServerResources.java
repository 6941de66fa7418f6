// Stand-in for Minecraft 1.20.1 (net.minecraft.server.ReloadableServerResources): the server's data-driven
// managers of one data load (only handed on here; nothing reads them through it).
package net.minecraft.server;

public class ReloadableServerResources {
}
