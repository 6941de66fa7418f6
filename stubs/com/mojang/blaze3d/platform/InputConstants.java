// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.InputConstants): input keys as type and code.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    /** Whether a key is held (no window: the launcher presses and releases keys). */
    public static boolean isKeyDown(int keyCode) {
        return HELD.contains(keyCode);
    }

    public static void setKeyDown(int keyCode, boolean down) {
        if (down) HELD.add(keyCode);
        else HELD.remove(keyCode);
    }

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    /** getKey from a key code and scan code (a key code of -1 means the scan code) */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? new Key(Type.SCANCODE, scanCode) : new Key(Type.KEYSYM, keyCode);
    }

    public record Key(Type type, int value) {
        /** getType */
        public Type m_84868_() { return type; }
    }
}
