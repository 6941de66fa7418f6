// Stand-in for the Blood Magic mod class (mod id "bloodmagic"): registers the stand-in items on its mod bus.
package wayoftime.bloodmagic;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import wayoftime.bloodmagic.common.item.BloodMagicItems;

@Mod("bloodmagic")
public class BloodMagic {
    public BloodMagic() {
        BloodMagicItems.ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
