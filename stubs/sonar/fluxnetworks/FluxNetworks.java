// Stand-in for the Flux Networks mod class (mod id "fluxnetworks"): registers plug and point, and moves the energy of
// every network at the end of each server tick.
package sonar.fluxnetworks;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.register.RegistryBlocks;

@Mod("fluxnetworks")
public class FluxNetworks {
    public FluxNetworks() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        RegistryBlocks.BLOCKS.register(bus);
        RegistryBlocks.BLOCK_ENTITIES.register(bus);
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END) {
                FluxNetworkData.getInstance().getAllNetworks().forEach(FluxNetwork::onEndServerTick);
            }
        });
    }
}
