// Stand-in for Botania's mana receiver (vazkii.botania.api.mana.ManaReceiver): a block that holds mana and accepts it.
package vazkii.botania.api.mana;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ManaReceiver {
    Level getManaReceiverLevel();

    BlockPos getManaReceiverPos();

    int getCurrentMana();

    boolean isFull();

    void receiveMana(int mana);

    boolean canReceiveManaFromBursts();
}
