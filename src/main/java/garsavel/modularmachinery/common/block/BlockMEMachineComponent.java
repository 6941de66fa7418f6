/*
 * Base for blocks whose tiles need ae2. The final m_142194_ returns null when ae2 is not loaded
 * and otherwise delegates to the subclass's createTile, so no subclass can bypass the check.
 */
package garsavel.modularmachinery.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

public abstract class BlockMEMachineComponent extends BlockMachineComponent {

    protected BlockMEMachineComponent(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    protected abstract BlockEntity createTile(BlockPos pos, BlockState state);

    @Override
    @Nullable
    public final BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The check runs on every creation call rather than once, and a null result means no block
        // entity is created.
        if (!ModList.get().isLoaded("ae2")) {
            return null;
        }
        return createTile(pos, state);
    }
}
