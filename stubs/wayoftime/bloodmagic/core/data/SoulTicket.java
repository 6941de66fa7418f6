// Stand-in for Blood Magic's soul ticket (wayoftime.bloodmagic.core.data.SoulTicket): an amount of LP to move. The
// stand-in's soul networks keep no record of where LP went, so a ticket holds only its amount.
package wayoftime.bloodmagic.core.data;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SoulTicket {
    private final int amount;

    private SoulTicket(int amount) {
        this.amount = amount;
    }

    public static SoulTicket block(Level level, BlockPos pos, int amount) {
        return new SoulTicket(amount);
    }

    public int getAmount() {
        return amount;
    }
}
