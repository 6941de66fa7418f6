// Stand-in for AE2 (appeng.helpers.patternprovider.PatternProviderLogicHost): the block entity a pattern provider logic belongs to.
package appeng.helpers.patternprovider;

import appeng.menu.implementations.PatternProviderMenu;
import appeng.menu.locator.MenuLocator;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface PatternProviderLogicHost {
    PatternProviderLogic getLogic();

    BlockEntity getBlockEntity();

    /** The logic's contents changed and must be saved. */
    void saveChanges();

    /** Opens AE2's pattern provider menu for this host. */
    default void openMenu(Player player, MenuLocator locator) {
        PatternProviderMenu.open(player, locator);
    }
}
