// Stand-in for Extra Utilities Rebirth's rainbow generator block entity: its state lives in the persistent data.
package inzhefop.extrautilitiesrebirth.block.entity;

import inzhefop.extrautilitiesrebirth.init.ExtrautilitiesrebirthModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RainbowGeneratorBlockEntity extends BlockEntity {
    public RainbowGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(ExtrautilitiesrebirthModBlocks.RAINBOW_GENERATOR_ENTITY.get(), pos, state);
    }
}
