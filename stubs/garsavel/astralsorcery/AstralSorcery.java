// Stand-in for the Astral Sorcery port's mod class (mod id "astralsorcery"): registers the linking tool, and ticks the sky
// and the starlight network of each server level at the end of its tick.
package garsavel.astralsorcery;

import garsavel.astralsorcery.common.constellation.SkyHandler;
import garsavel.astralsorcery.common.constellation.world.WorldContext;
import garsavel.astralsorcery.common.item.ItemLinkingTool;
import garsavel.astralsorcery.common.starlight.StarlightNetworkHelper;
import garsavel.astralsorcery.common.starlight.WorldNetworkHandler;

import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers only the linking tool here; Astral Sorcery itself registers many more blocks and
 * items.
 */
@Mod("astralsorcery")
public class AstralSorcery {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "astralsorcery");
    public static final RegistryObject<Item> LINKING_TOOL = ITEMS.register("linking_tool", ItemLinkingTool::new);

    public AstralSorcery() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        MinecraftForge.EVENT_BUS.addListener(AstralSorcery::onLevelTick);
    }

    private static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) {
            return;
        }
        WorldContext sky = SkyHandler.getContext(event.level);
        if (sky != null) {
            sky.tick(event.level);
        }
        WorldNetworkHandler network = StarlightNetworkHelper.getHandler(event.level);
        if (network != null) {
            network.tick(event.level);
        }
    }
}
