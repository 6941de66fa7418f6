// Stand-in for Botania's mana pool (vazkii.botania.api.mana.ManaPool): a receiver that joins the mana network as a pool.
package vazkii.botania.api.mana;

public interface ManaPool extends ManaReceiver {
    int getMaxMana();
}
