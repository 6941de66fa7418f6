// Stand-in for Botania's Forge capabilities (vazkii.botania.api.BotaniaForgeCapabilities): only the members the mod calls.
package vazkii.botania.api;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

import vazkii.botania.api.mana.ManaReceiver;

public final class BotaniaForgeCapabilities {
    public static final Capability<ManaReceiver> MANA_RECEIVER = CapabilityManager.get(new CapabilityToken<ManaReceiver>() {});

    private BotaniaForgeCapabilities() {
    }
}
