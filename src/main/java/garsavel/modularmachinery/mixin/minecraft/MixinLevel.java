/*
 * Makes Level.getBlockState return the default state of Blocks.f_50016_ for any position
 * BlockModelHider reports as hidden, skipping the normal lookup; other positions fall through to
 * the unchanged method.
 */
package garsavel.modularmachinery.mixin.minecraft;

import garsavel.modularmachinery.client.world.BlockModelHider;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides {@code Level#getBlockState} so positions hidden by {@link BlockModelHider} report air.
 */
@Mixin(Level.class)
public abstract class MixinLevel {

    /**
     * cancellable = true is required here, since setReturnValue on a non-cancellable callback
     * throws instead of returning early.
     */
    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void modularmachinery$hideFormedComponent(BlockPos position, CallbackInfoReturnable<BlockState> callback) {
        // Casting through Object is how mixin code reaches its target instance.
        Level level = (Level) (Object) this;

        if (BlockModelHider.isHidden(level, position)) {
            // Setting the return value cancels the rest of getBlockState.
            callback.setReturnValue(Blocks.f_50016_.m_49966_());
        }
    }
}
