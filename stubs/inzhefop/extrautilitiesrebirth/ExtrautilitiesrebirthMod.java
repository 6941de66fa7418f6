// Stand-in for the Extra Utilities Rebirth mod class (mod id "extrautilitiesrebirth"): registers the rainbow generator
// and its item on its mod bus.
package inzhefop.extrautilitiesrebirth;

import inzhefop.extrautilitiesrebirth.init.ExtrautilitiesrebirthModBlocks;
import inzhefop.extrautilitiesrebirth.init.ExtrautilitiesrebirthModItems;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("extrautilitiesrebirth")
public class ExtrautilitiesrebirthMod {
    public ExtrautilitiesrebirthMod() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ExtrautilitiesrebirthModBlocks.BLOCKS.register(bus);
        ExtrautilitiesrebirthModBlocks.BLOCK_ENTITIES.register(bus);
        ExtrautilitiesrebirthModItems.ITEMS.register(bus);
    }
}
