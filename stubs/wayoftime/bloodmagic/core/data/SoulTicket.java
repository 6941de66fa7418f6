// Stand-in for Blood Magic's soul ticket (wayoftime.bloodmagic.core.data.SoulTicket): an amount of LP with its source.
package wayoftime.bloodmagic.core.data;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class SoulTicket {
    private final Component description;
    private final int amount;

    public SoulTicket(Component description, int amount) {
        this.description = description;
        this.amount = amount;
    }

    public static SoulTicket block(Level level, BlockPos pos, int amount) {
        return new SoulTicket(Component.m_237113_("block|" + level.m_46472_().m_135782_() + "|" + pos.m_121878_()), amount);
    }

    public int getAmount() {
        return amount;
    }
}
