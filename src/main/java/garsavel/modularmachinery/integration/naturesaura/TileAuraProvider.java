/*
 * A machine component block entity that exposes the aura chunk at f_58858_ to RequirementAura. The
 * input flag, fixed at construction, decides its IOType. Reads the aura type, area total and drain
 * spot through IAuraChunk, and drains or stores aura through change, optionally as a simulation.
 */
package garsavel.modularmachinery.integration.naturesaura;

import de.ellpeck.naturesaura.api.aura.chunk.IAuraChunk;
import de.ellpeck.naturesaura.api.aura.type.IAuraType;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class TileAuraProvider extends TileMachineComponent {

    private final boolean input;

    public TileAuraProvider(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean input)
    {
        super(() -> type, pos, state);
        this.input = input;
    }

    @Override
    public IOType getIOType()
    {
        return input ? IOType.INPUT : IOType.OUTPUT;
    }

    public IAuraType auraType()
    {
        return IAuraChunk.getAuraChunk(f_58857_, f_58858_).getType();
    }

    public long amount()
    {
        // Starts at 1_000_000 and adds the value of each spot that getSpotsInArea reports within
        // radius 1; RequirementAura's min and max are compared on this scale.
        long[] result = {1_000_000L};
        IAuraChunk.getSpotsInArea(f_58857_, f_58858_, 1,
                (pos, value) -> result[0] += value.intValue());
        return result[0];
    }

    public int spotAmount()
    {
        return IAuraChunk.getAuraChunk(f_58857_, f_58858_).getDrainSpot(f_58858_);
    }

    public int change(int amount, IOType io, boolean simulate)
    {
        // Returns 0 with no level, when m_5776_() is true, or for a non-positive amount;
        // RequirementAura.execute treats any shortfall as failure.
        if (f_58857_ == null || f_58857_.m_5776_() || amount <= 0) {
            return 0;
        }
        IAuraChunk chunk = IAuraChunk.getAuraChunk(f_58857_, f_58858_);
        // Input providers drain and output providers store, passing simulate straight through.
        return io == IOType.INPUT ?
                chunk.drainAura(f_58858_, amount, false, simulate) :
                chunk.storeAura(f_58858_, amount, false, simulate);
    }
}
