// Stand-in for Extra Utilities Rebirth's rainbow generator update procedure: the generator runs while each of its
// sixteen generator inputs (timers in the block entity's persistent data) is still active, and each update uses one
// step of every input.
package inzhefop.extrautilitiesrebirth.procedures;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class RainbowGeneratorUpdateTickProcedure {
    private static final List<String> INPUTS = List.of("culinary", "death", "disenchantment", "ender", "tnt", "frosty",
            "furnace", "halitosis", "neatherstar", "overclocked", "pink", "potion", "slimey", "survival", "redstone", "magma");

    private RainbowGeneratorUpdateTickProcedure() {
    }

    public static void execute(LevelAccessor world, double x, double y, double z) {
        BlockEntity tile = world.m_7702_(new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
        if (tile == null) {
            return;
        }
        CompoundTag data = tile.getPersistentData();
        boolean running = true;
        for (String input : INPUTS) {
            double left = data.m_128459_(input);
            running &= left > 0;
            data.m_128347_(input, Math.max(0, left - 1));
        }
        data.m_128379_("rgb_running", running);
        tile.m_6596_();
    }
}
