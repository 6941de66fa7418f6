// Stand-in for Botania's mana network block kinds (vazkii.botania.api.mana.ManaBlockType).
package vazkii.botania.api.mana;

public enum ManaBlockType {
    POOL, COLLECTOR
}
