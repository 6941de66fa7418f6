// Stand-in for Forge (net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent): common setup, after registration (mod bus).
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
