// Stand-in for Astral Sorcery's linking tool: the first use on a linkable block selects it, the next use on another
// block links the selected one to it.
package garsavel.astralsorcery.common.item;

import garsavel.astralsorcery.common.auxiliary.link.IItemLinkingTool;
import garsavel.astralsorcery.common.auxiliary.link.LinkHandler;
import garsavel.astralsorcery.common.auxiliary.link.LinkableTileEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class ItemLinkingTool extends Item implements IItemLinkingTool {
    public ItemLinkingTool() {
        super(new Item.Properties().m_41487_(1));
    }

    /** A sneaking use reaches the block, which unlinks it. */
    @Override
    public boolean doesSneakBypassUse(net.minecraft.world.item.ItemStack stack, Level level, BlockPos pos, Player player) {
        return true;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (level.f_46443_ || player == null) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        BlockPos pos = context.m_8083_();
        BlockPos from = LinkHandler.getSession(player.m_20148_());
        if (from == null || from.equals(pos) || !(level.m_7702_(from) instanceof LinkableTileEntity source)) {
            if (!(level.m_7702_(pos) instanceof LinkableTileEntity)) {
                LinkHandler.clearSession(player.m_20148_());
                return InteractionResult.PASS;
            }
            LinkHandler.startSession(player.m_20148_(), pos);
            player.m_5661_(Component.m_237115_("astralsorcery.misc.link.start"), true);
            return InteractionResult.m_19078_(false);
        }
        LinkHandler.clearSession(player.m_20148_());
        boolean linked = source.tryLinkBlock(player, pos);
        player.m_5661_(Component.m_237115_(linked ? "astralsorcery.misc.link.link" : "astralsorcery.misc.link.link.fail"), true);
        return InteractionResult.m_19078_(false);
    }
}
