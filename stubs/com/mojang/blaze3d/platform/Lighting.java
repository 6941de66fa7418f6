// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.Lighting): there are no lights to set up.
package com.mojang.blaze3d.platform;

public class Lighting {
    /** setupFor3DItems */
    public static void m_84931_() {
    }
}
