// Stand-in for Forge (net.minecraftforge.fml.loading.FMLEnvironment): one process with the client and an integrated server.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
}
