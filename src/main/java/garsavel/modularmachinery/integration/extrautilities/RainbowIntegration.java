/*
 * Decides whether a rainbow generator from the extrautilitiesrebirth mod next to a detector
 * position reports itself running. It reads a boolean flag from the generator block entity's
 * persistent data and never changes the generator. Mod support is checked once and cached in a
 * static field, so later calls skip the mod list lookup.
 */
package garsavel.modularmachinery.integration.extrautilities;

import garsavel.modularmachinery.Modularmachinery;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Reads the running state exposed by Extra Utilities Rebirth without affecting its generator tick. */
public final class RainbowIntegration {
    /**
     * Null until the first available() call; after that it holds whether the loaded mod matched
     * the exact version string, and it is never recomputed.
     */
    private static Boolean supported;

    public static boolean available() {
        if (supported == null) {
            supported = ModList.get().getModContainerById("extrautilitiesrebirth")
                    .map(c -> c.getModInfo().getVersion().toString().equals("1.7.3"))
                    .orElse(false);
            // Warns only when the mod is loaded with a different version; an absent mod stays
            // silent, and the warning appears once because it sits inside the null check.
            if (!supported && ModList.get().isLoaded("extrautilitiesrebirth")) {
                Modularmachinery.LOG.warn("[MMCE] Rainbow adapter needs the verified Extra Utilities Rebirth 1.7.3; retaining placeholder behavior");
            }
        }
        return supported;
    }

    public static boolean isRunning(Level level, BlockPos detector) {
        if (!available() || level == null || level.m_5776_()) return false;
        for (Direction side : Direction.values()) {
            BlockPos at = detector.m_121945_(side);
            if (!level.m_46805_(at)) continue;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(level.m_8055_(at).m_60734_());
            // Only blocks registered under the rainbow_generator id count; any other block is
            // skipped.
            if (id == null || !id.equals(new ResourceLocation("extrautilitiesrebirth", "rainbow_generator"))) continue;
            BlockEntity tile = level.m_7702_(at);
            // The first matching tile whose rgb_running flag is set ends the scan with true; if
            // none is found after checking all six Direction values, the result is false.
            if (tile != null && !tile.m_58901_() && tile.getPersistentData().m_128471_("rgb_running")) {
                return true;
            }
        }
        return false;
    }
}
