/*
 * Pushes energy from the hatch's buffer into neighbouring block entities each time step runs. A
 * simulated extraction sets a budget, then the six faces are visited in Direction order and each
 * neighbour is offered what is left. An offer goes through the Flux Networks bridge when it is
 * enabled and loaded, and otherwise through the Forge energy capability. Only the amount a
 * neighbour accepted is then really taken from the buffer.
 */
package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.common.block.BlockEnergyOutputHatch;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;
import garsavel.modularmachinery.integration.fluxnetworks.FluxNetworksIntegration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.ModList;

/**
 * Energy output hatch: the machine pushes its internal buffer
 * into the energy storages of machines/blocks attached to its faces.
 */
public class TileEnergyOutputHatch extends TileEnergyHatch {

    public TileEnergyOutputHatch(BlockPos pos, BlockState state) {
        super(RegistryBlockEntities.ENERGY_OUTPUT_HATCH, pos, state, IOType.OUTPUT, state.m_61143_(BlockEnergyOutputHatch.SIZE).getMaxEnergy(), state.m_61143_(BlockEnergyOutputHatch.SIZE).getMaxTransfer());
    }

    public void step(ServerLevel level, BlockPos pos) {
        IEnergyStorage buffer = getEnergyStorage();

        // A simulated extraction (true) measures what the buffer could give without draining it;
        // an empty buffer returns before any neighbour is touched.
        int budget = buffer.extractEnergy(Integer.MAX_VALUE, true);
        if (budget <= 0) {
            return;
        }

        boolean moved = false;

        for (Direction facing : Direction.values()) {
            if (budget <= 0) {
                break;
            }

            BlockEntity neighbour = level.m_7702_(pos.m_121945_(facing));
            if (neighbour == null) {
                continue;
            }

            // -1 means Flux Networks did not answer, so the capability path below runs; any result
            // of 0 or more from the integration skips it.
            int accepted = -1;
            if (Config.enableFluxNetworksIntegration() && ModList.get().isLoaded("fluxnetworks")) {
                accepted = FluxNetworksIntegration.tryReceive(neighbour, facing.m_122424_(), budget);
            }

            if (accepted < 0) {
                // A local copy is needed because the lambda requires an effectively final value,
                // and budget changes on each pass.
                int receiveBudget = budget;
                // receiveEnergy runs for real (false), so the neighbour already holds the energy
                // before the buffer is drained; a neighbour without the capability counts as
                // accepting 0.
                accepted = neighbour.getCapability(ForgeCapabilities.ENERGY, facing.m_122424_())
                        .map(handler -> handler.receiveEnergy(receiveBudget, false))
                        .orElse(0);
            }

            if (accepted > 0) {
                // Only what was accepted is extracted; e.g. budget 1000 with 400 accepted leaves
                // 600 for the next face.
                int extracted = buffer.extractEnergy(accepted, false);
                budget -= extracted;
                if (extracted > 0) {
                    moved = true;
                }
            }
        }

        // Runs only when at least one extraction moved energy, so an idle tick skips this call.
        if (moved) {
            m_6596_();
        }
    }
}
