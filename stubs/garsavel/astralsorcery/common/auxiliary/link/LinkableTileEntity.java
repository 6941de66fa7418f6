// Stand-in for Astral Sorcery's linkable block entity (garsavel.astralsorcery.common.auxiliary.link.LinkableTileEntity).
package garsavel.astralsorcery.common.auxiliary.link;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public interface LinkableTileEntity {
    /** Links to the block at other; false when refused. player may be null. */
    boolean tryLinkBlock(Player player, BlockPos other);

    /** Drops the link to other; false when there was none. player may be null. */
    boolean tryUnlink(Player player, BlockPos other);

    List<BlockPos> getLinkedPositions();
}
