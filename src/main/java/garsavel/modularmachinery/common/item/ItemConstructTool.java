package garsavel.modularmachinery.common.item;

import garsavel.modularmachinery.common.selection.PlayerStructureSelectionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Marks the corners of a structure selection: a click on a block sets the first corner, a
 * sneaking click the second. The server keeps the selection and syncs it back to the player,
 * whose client draws the box; {@code /modularmachinery register} saves it.
 */
public class ItemConstructTool extends Item {

    public ItemConstructTool() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (!context.m_43725_().f_46443_) {
            BlockPos pos = context.m_8083_();
            if (player.m_6144_()) {
                PlayerStructureSelectionHelper.setSecondCorner(player, pos);
                player.m_5661_(Component.m_237110_("message.structurebuild.second", pos.m_123344_()), true);
            } else {
                PlayerStructureSelectionHelper.setFirstCorner(player, pos);
                player.m_5661_(Component.m_237110_("message.structurebuild.first", pos.m_123344_()), true);
            }
            PlayerStructureSelectionHelper.sendSelection(player);
        }
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }
}
