// Stand-in for Forge (net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent): the point where mods send inter-mod messages (mod bus).
package net.minecraftforge.fml.event.lifecycle;

public class InterModEnqueueEvent extends ParallelDispatchEvent {
}
