// Stand-in for Minecraft 1.20.1 (net.minecraft.client.player.LocalPlayer): the client's player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0F, profile);
    }

    /** closeContainer: the server is told, the inventory menu is open again and the screen closes */
    @Override
    public void m_6915_() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91072_.closeContainer(f_36096_.f_38840_);
        super.m_6915_();
        minecraft.m_91152_(null);
    }
}
