// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.Abilities): what a player's game mode lets them do.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35936_;
    /** Creative: blocks break at once and placing uses up nothing. */
    public boolean f_35937_;
    public boolean f_35938_ = true;
}
