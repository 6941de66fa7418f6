// Stand-in for AE2 (appeng.menu.locator.MenuLocators): locators for menu hosts.
package appeng.menu.locator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MenuLocators {
    private MenuLocators() {
    }

    public static MenuLocator forBlockEntity(BlockEntity be) {
        return new BlockEntityLocator(be.m_58899_());
    }

    /**
     * Reads only a block position, while AE2 also has locators for part and item hosts.
     */
    public static MenuLocator readFromPacket(FriendlyByteBuf buf) {
        return new BlockEntityLocator(buf.m_130135_());
    }

    private record BlockEntityLocator(BlockPos pos) implements MenuLocator {
        @Override
        public <T> T locate(Player player, Class<T> hostInterface) {
            BlockEntity be = player.m_9236_().m_7702_(pos);
            return hostInterface.isInstance(be) ? hostInterface.cast(be) : null;
        }

        @Override
        public void writeToPacket(FriendlyByteBuf buf) {
            buf.m_130064_(pos);
        }
    }
}
