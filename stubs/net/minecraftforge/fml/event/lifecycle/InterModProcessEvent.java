// Stand-in for Forge (net.minecraftforge.fml.event.lifecycle.InterModProcessEvent): the point where mods read their inter-mod messages (mod bus).
package net.minecraftforge.fml.event.lifecycle;

public class InterModProcessEvent extends ParallelDispatchEvent {
}
