// Stand-in for Mekanism's gas content (mekanism.common.registries.MekanismGases): the gases the mod's recipes name.
package mekanism.common.registries;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.gas.Gas;

import net.minecraft.resources.ResourceLocation;

/**
 * Only three gases, while Mekanism registers many more.
 */
public final class MekanismGases {
    public static final Gas EMPTY = new Gas(0xFFFFFF, true);
    public static final Gas HYDROGEN = new Gas(0xFFFFFF, false);
    public static final Gas OXYGEN = new Gas(0x6CE2FF, false);

    private MekanismGases() {
    }

    public static void registerAll(MekanismAPI.GasRegistry registry) {
        registry.register(new ResourceLocation("mekanism", "empty_gas"), EMPTY);
        registry.register(new ResourceLocation("mekanism", "hydrogen"), HYDROGEN);
        registry.register(new ResourceLocation("mekanism", "oxygen"), OXYGEN);
    }
}
