/*
 * Machine component holding an adjustable parallelism bounded by the tier read from its block
 * state's TYPE at construction. A new controller starts at the tier maximum, the value is clamped
 * to 1..max when read and when set, and it is saved under "parallelism".
 */
package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.common.block.BlockParallelController;
import garsavel.modularmachinery.common.block.prop.ParallelControllerData;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class TileParallelController extends TileMachineComponent {

    private final ParallelControllerData tier;
    private int parallelism;

    public TileParallelController(BlockPos pos, BlockState state) {
        super(RegistryBlockEntities.PARALLEL_CONTROLLER, pos, state);
        this.tier = state.m_61143_(BlockParallelController.TYPE);
        this.parallelism = this.tier.getMaxParallelism();
    }

    public int getMaxParallelism() {
        return this.tier.getMaxParallelism();
    }

    public int getParallelism() {
        // Clamped on read as well, because a loaded value is stored as is; e.g. a saved 50 with a
        // tier max of 16 reads as 16, and a tier max of 0 still gives 1.
        return Math.min(Math.max(1, parallelism), Math.max(1, getMaxParallelism()));
    }

    public void setParallelism(int parallelism) {
        int clamped = Math.min(Math.max(parallelism, 1), Math.max(1, getMaxParallelism()));
        // markForUpdate runs only when the clamped value actually differs.
        if (this.parallelism != clamped) {
            this.parallelism = clamped;
            markForUpdate();
        }
    }

    @Override
    public void m_142466_(CompoundTag compound) {
        super.m_142466_(compound);
        // A missing key falls back to the tier maximum.
        this.parallelism = compound.m_128441_("parallelism") ? compound.m_128451_("parallelism") : getMaxParallelism();
    }

    @Override
    protected void m_183515_(CompoundTag compound) {
        super.m_183515_(compound);
        compound.m_128405_("parallelism", parallelism);
    }

}
