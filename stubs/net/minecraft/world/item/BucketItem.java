// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.BucketItem): a bucket holding a fluid.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /** Forge: the fluid in the bucket. */
    public Fluid getFluid() { return content; }

    /** What the player keeps after emptying the bucket: the same stack in creative, else an empty bucket. */
    public static ItemStack m_40699_(ItemStack stack, Player player) {
        return player != null && player.m_150110_().f_35937_ ? stack : new ItemStack(Items.f_42446_);
    }
}
