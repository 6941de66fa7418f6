// Stand-in for Minecraft 1.20.1 (net.minecraft.server.Bootstrap): makes sure the vanilla content classes
// have registered themselves before the first registry lookup.
package net.minecraft.server;

public final class Bootstrap {
    private static volatile boolean started;
    private static final String[] CONTENT = {
        "net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.material.Fluids",
        "net.minecraft.world.item.Items", "net.minecraft.world.level.block.entity.BlockEntityType",
        "net.minecraft.world.inventory.MenuType", "net.minecraft.world.item.crafting.RecipeType",
        "net.minecraft.sounds.SoundEvents",
    };

    private Bootstrap() {}

    public static void m_135870_() {
        if (started) return;
        synchronized (Bootstrap.class) {
            if (started) return;
            started = true;
            for (String name : CONTENT) {
                try {
                    Class.forName(name, true, Bootstrap.class.getClassLoader());
                } catch (ClassNotFoundException absent) {
                    // that content is not part of this build
                }
            }
        }
    }
}
