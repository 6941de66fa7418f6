// Stand-in for Botania's mana network actions (vazkii.botania.api.mana.ManaNetworkAction).
package vazkii.botania.api.mana;

public enum ManaNetworkAction {
    ADD, REMOVE
}
