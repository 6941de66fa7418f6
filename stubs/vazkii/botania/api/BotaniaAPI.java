// Stand-in for Botania's API entry point (vazkii.botania.api.BotaniaAPI): only the members the mod calls.
package vazkii.botania.api;

import vazkii.botania.api.mana.ManaNetwork;

public final class BotaniaAPI {
    private static final BotaniaAPI INSTANCE = new BotaniaAPI();
    private final ManaNetwork manaNetwork = new ManaNetwork();

    private BotaniaAPI() {
    }

    public static BotaniaAPI instance() {
        return INSTANCE;
    }

    public ManaNetwork getManaNetworkInstance() {
        return manaNetwork;
    }
}
