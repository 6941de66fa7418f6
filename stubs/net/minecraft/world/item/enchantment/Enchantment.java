// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.enchantment.Enchantment): an enchantment, known by its id.
package net.minecraft.world.item.enchantment;

public class Enchantment {
    private final String id;

    public Enchantment(String id) { this.id = id; }

    /** The id written into an item's "Enchantments" list. */
    public String id() { return id; }
}
