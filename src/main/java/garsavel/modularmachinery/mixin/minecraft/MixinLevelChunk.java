/*
 * Applies the same hiding as the Level hook to LevelChunk.getBlockState, so code that reads block
 * states straight from a chunk instead of through Level gets the same result for hidden positions.
 */
package garsavel.modularmachinery.mixin.minecraft;

import garsavel.modularmachinery.client.world.BlockModelHider;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides {@code LevelChunk#getBlockState} so positions hidden by {@link BlockModelHider} report air.
 */
@Mixin(LevelChunk.class)
public abstract class MixinLevelChunk {

    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void modularmachinery$hideFormedComponent(BlockPos position, CallbackInfoReturnable<BlockState> callback) {
        LevelChunk chunk = (LevelChunk) (Object) this;

        // isHidden takes a Level, so the Level returned by the chunk's m_62953_ is passed with the
        // unchanged position.
        if (BlockModelHider.isHidden(chunk.m_62953_(), position)) {
            // Only hidden positions are overridden; otherwise the chunk's own lookup runs.
            callback.setReturnValue(Blocks.f_50016_.m_49966_());
        }
    }
}
