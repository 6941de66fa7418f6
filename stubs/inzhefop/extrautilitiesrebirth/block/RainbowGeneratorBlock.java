// Stand-in for Extra Utilities Rebirth's rainbow generator block: holds the generator block entity and runs its update
// procedure once a second on the server.
package inzhefop.extrautilitiesrebirth.block;

import inzhefop.extrautilitiesrebirth.block.entity.RainbowGeneratorBlockEntity;
import inzhefop.extrautilitiesrebirth.procedures.RainbowGeneratorUpdateTickProcedure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class RainbowGeneratorBlock extends Block implements EntityBlock {
    public RainbowGeneratorBlock() {
        super(BlockBehaviour.Properties.m_284310_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RainbowGeneratorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return level.m_5776_() ? null : (lvl, pos, st, be) -> {
            if (lvl.m_46467_() % 20L == 0L) {
                RainbowGeneratorUpdateTickProcedure.execute(lvl, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            }
        };
    }
}
