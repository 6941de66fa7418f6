/*
 * Runs in-world assertions on a server level, checking the FN view of energy hatches against their
 * FE view. Checks run in order: every tier and direction at origin, then an int-boundary and
 * reload check, then one real plug-to-point network path per side, then plain FE transfer with the
 * integration off. The first failed check throws AssertionError. Every placement goes through
 * place, which records the overwritten block state and data in two maps shared by all helpers.
 * run's finally block puts back those blocks and the three changed config entries, whether the
 * checks pass or fail.
 */
package garsavel.modularmachinery.integration.fluxnetworks;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockEnergyHatch;
import garsavel.modularmachinery.common.block.prop.EnergyHatchData;
import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.tiles.TileEnergyOutputHatch;
import garsavel.modularmachinery.common.tiles.base.TileEnergyHatch;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.api.network.SecurityLevel;
import sonar.fluxnetworks.common.block.FluxPlugBlock;
import sonar.fluxnetworks.common.block.FluxPointBlock;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.device.TileFluxPlug;
import sonar.fluxnetworks.common.device.TileFluxPoint;
import sonar.fluxnetworks.common.integration.energy.FNEnergyConnector;
import sonar.fluxnetworks.common.util.EnergyUtils;
import sonar.fluxnetworks.register.RegistryBlocks;

/**
 * Runs the tier/capability/network regression scenarios.
 */
public final class FluxNetworksRegressionChecks {

    private FluxNetworksRegressionChecks() {
    }

    public static void run(ServerLevel level, BlockPos origin) {
        // These config entries are changed during the checks, so their starting values are kept
        // for the finally block.
        boolean originalFlux = Config.entryForFluxNetworksIntegration().get();
        long originalUltimateCapacity = Config.entryForEnergyCapacity(EnergyHatchData.ULTIMATE).get();
        long originalUltimateTransfer = Config.entryForEnergyTransfer(EnergyHatchData.ULTIMATE).get();
        // Insertion order is kept, so blocks are put back in the order they were first
        // overwritten.
        Map<BlockPos, BlockState> restore = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> tags = new LinkedHashMap<>();
        try {
            Config.entryForFluxNetworksIntegration().set(true);
            for (EnergyHatchData tier : EnergyHatchData.values()) {
                // Each tier is tested twice, as an input hatch and as an output hatch, and both
                // are placed at origin in turn.
                for (boolean input : new boolean[] {true, false}) {
                    TileEnergyHatch hatch = placeHatch(level, origin, input, tier, restore, tags);
                    IEnergyStorage fe = hatch.getCapability(ForgeCapabilities.ENERGY).orElseThrow(AssertionError::new);
                    // Energy carries over from one side to the next. Each branch below ends with
                    // the buffer back at 0, so every side starts empty.
                    for (Direction side : Direction.values()) {
                        IFNEnergyStorage fn = hatch.getCapability(FluxCapabilities.FN_ENERGY_STORAGE, side)
                                .orElseThrow(AssertionError::new);
                        require(fn.canReceive() == input && fn.canExtract() != input, "FN direction");
                        // Flux Networks must choose its FN connector for the hatch rather than
                        // falling back to FE.
                        require(EnergyUtils.getConnector(hatch, side) == FNEnergyConnector.INSTANCE,
                                "Flux Networks selects the FN connector before FE");
                        require(fn.getMaxEnergyStoredL() == fe.getMaxEnergyStored(), "shared capacity");
                        // Both calls hit the amount <= 0 guard in PlugStorage, so negative
                        // requests move no energy.
                        require(fn.receiveEnergyL(-1, false) == 0 && fn.extractEnergyL(Long.MIN_VALUE, false) == 0,
                                "negative amounts cannot create or remove energy");

                        // This is the most a single call may move. For example, with capacity 1000
                        // and transfer 500, each call expects 500.
                        int tierLimit = Math.min(hatch.getCapacity(), tier.getMaxTransfer());
                        if (input) {
                            // Long.MAX_VALUE is saturated to int and then limited by the hatch to
                            // tierLimit. Because sim is true, stored energy must stay 0.
                            require(fn.receiveEnergyL(Long.MAX_VALUE, true) == tierLimit && hatch.getStoredEnergy() == 0,
                                    "long-max simulation clamps to tier without mutation");
                            require(fn.receiveEnergyL(Long.MAX_VALUE, false) == tierLimit
                                            && fe.getEnergyStored() == tierLimit,
                                    "FN fill visible through FE");
                            require(fn.extractEnergyL(Long.MAX_VALUE, false) == 0 && fe.extractEnergy(1, false) == 0,
                                    "external extraction from input forbidden");
                            // Draining back to 0 resets the buffer for the next side.
                            require(hatch.consumeInternal(tierLimit, false) == tierLimit, "recipe consumes FN energy");
                        } else {
                            // The output hatch starts empty because the previous side extracted
                            // everything.
                            require(hatch.produceInternal(tierLimit, false) == tierLimit, "recipe produces energy");
                            require(fn.receiveEnergyL(Long.MAX_VALUE, false) == 0 && fe.receiveEnergy(1, false) == 0,
                                    "external filling of output forbidden");
                            require(fn.extractEnergyL(Long.MAX_VALUE, true) == tierLimit
                                            && fe.getEnergyStored() == tierLimit,
                                    "extraction simulation is read only");
                            require(fn.extractEnergyL(Long.MAX_VALUE, false) == tierLimit
                                            && fe.getEnergyStored() == 0,
                                    "FN removal visible through FE");
                        }
                    }

                    LazyOptional<IFNEnergyStorage> cap = hatch.getCapability(FluxCapabilities.FN_ENERGY_STORAGE);
                    IFNEnergyStorage retained = cap.orElseThrow(AssertionError::new);
                    // available() reads the config on each call, so even the retained object must
                    // refuse both directions.
                    Config.entryForFluxNetworksIntegration().set(false);
                    require(!hatch.getCapability(FluxCapabilities.FN_ENERGY_STORAGE).isPresent()
                                    && !retained.canReceive() && !retained.canExtract(),
                            "config disables FN including cached view");
                    require(hatch.getCapability(ForgeCapabilities.ENERGY).isPresent(), "FE remains available");
                    Config.entryForFluxNetworksIntegration().set(true);
                    require(hatch.getCapability(FluxCapabilities.FN_ENERGY_STORAGE).isPresent(), "FN can be reenabled");
                    // This fires the listener added in attach, which clears valid and invalidates
                    // the cached optional.
                    hatch.invalidateCaps();
                    require(!cap.isPresent() && retained.receiveEnergyL(1, false) == 0
                                    && retained.extractEnergyL(1, false) == 0,
                            "invalidation blocks cached operations");
                    level.m_7471_(origin, false);
                }
            }

            // Raising both the ultimate tier's capacity and transfer to Integer.MAX_VALUE lets one
            // call reach the signed-int limit. The finally block restores both values.
            Config.entryForEnergyCapacity(EnergyHatchData.ULTIMATE).set((long) Integer.MAX_VALUE);
            Config.entryForEnergyTransfer(EnergyHatchData.ULTIMATE).set((long) Integer.MAX_VALUE);
            TileEnergyHatch full = placeHatch(level, origin, true, EnergyHatchData.ULTIMATE, restore, tags);
            IFNEnergyStorage fn = full.getCapability(FluxCapabilities.FN_ENERGY_STORAGE).orElseThrow(AssertionError::new);
            // Long.MAX_VALUE saturates to 2147483647 in bounded and is accepted in full without
            // wrapping negative.
            require(fn.receiveEnergyL(Long.MAX_VALUE, false) == Integer.MAX_VALUE,
                    "signed-int boundary saturates");
            require(fn.receiveEnergyL(1, false) == 0 && fn.getEnergyStoredL() == Integer.MAX_VALUE,
                    "full buffer cannot overflow");
            CompoundTag tag = full.m_187482_();
            // Energy is removed between capturing the tag and passing it back. The next check
            // therefore only passes if loading the tag restores the amount the FN view reports.
            full.consumeInternal(100, false);
            full.m_142466_(tag);
            require(fn.getEnergyStoredL() == Integer.MAX_VALUE, "shared FN/FE energy survives NBT reload");
            level.m_7471_(origin, false);

            // Each direction gets its own plug position and its own network.
            for (Direction side : Direction.values()) {
                checkNetwork(level, origin, side, restore, tags);
            }
            // The fallback check runs last because it switches the integration off and then on
            // again.
            checkFeFallback(level, origin, restore, tags);
            Modularmachinery.LOG.info("[MMCE][flux-networks-regression] PASS: all tiers/sides, real FN "
                    + "connector, simulation, directions, long overflow/negative guards, NBT, invalidation/config "
                    + "fallback, six real plug/network/point paths, disconnection and energy conservation");
        } finally {
            Config.entryForFluxNetworksIntegration().set(originalFlux);
            Config.entryForEnergyCapacity(EnergyHatchData.ULTIMATE).set(originalUltimateCapacity);
            Config.entryForEnergyTransfer(EnergyHatchData.ULTIMATE).set(originalUltimateTransfer);
            // Block states are put back first and the saved data afterwards, so the data is loaded
            // onto the restored blocks.
            restore.forEach((position, state) -> level.m_7731_(position, state, 3));
            tags.forEach((position, tag) -> BlockDataSnapshot.load(level, position, tag));
        }
    }

    private static void checkNetwork(ServerLevel level, BlockPos origin, Direction side,
                                     Map<BlockPos, BlockState> restore, Map<BlockPos, CompoundTag> tags) {
        // The output hatch and plug share one site, and the point and input hatch sit at a second
        // site. The only way for energy to travel between them is through the network.
        TileEnergyOutputHatch output = (TileEnergyOutputHatch) placeHatch(level, origin, false,
                EnergyHatchData.TINY, restore, tags);
        BlockPos plugPosition = origin.m_121945_(side);
        BlockPos pointOrigin = origin.m_7918_(8, 0, 0);
        BlockPos pointPosition = pointOrigin.m_121945_(side);
        place(level, plugPosition, ((FluxPlugBlock) RegistryBlocks.FLUX_PLUG.get()).m_49966_(), restore, tags);
        place(level, pointOrigin, ((FluxPointBlock) RegistryBlocks.FLUX_POINT.get()).m_49966_(), restore, tags);
        TileEnergyHatch input = placeHatch(level, pointPosition, true, EnergyHatchData.TINY, restore, tags);
        TileFluxPlug plug = (TileFluxPlug) level.m_7702_(plugPosition);
        TileFluxPoint point = (TileFluxPoint) level.m_7702_(pointOrigin);
        FluxNetworkData data = FluxNetworkData.getInstance();
        // A public network owned by a fake player lets both devices join without a real player.
        FluxNetwork network = data.createNetwork(FakePlayerFactory.getMinecraft(level),
                "MMC regression " + side, 0x3498DB, SecurityLevel.PUBLIC, "");
        require(network != null, "test network created");
        try {
            require(plug.connect(network) && point.connect(network), "real devices connected");
            // A 64 limit is below the 100 produced, so moving all of it needs at least two ticks
            // and the per-tick limit check has something to catch.
            plug.getTransferHandler().setLimit(64);
            point.getTransferHandler().setLimit(64);
            plug.updateSideTransfer(side.m_122424_(), output);
            point.updateSideTransfer(side, input);
            // One network tick runs after wiring and before any energy exists.
            network.onEndServerTick();
            output.produceInternal(100, false);
            int initial = output.getStoredEnergy();
            // Four ticks give time for energy held in the plug and point buffers to reach the
            // input. After each tick, the sum of both hatches and both transfer buffers must still
            // equal the initial 100.
            for (int tick = 0; tick < 4; tick++) {
                int before = output.getStoredEnergy();
                output.step(level, origin);
                require(before - output.getStoredEnergy() <= 64, "plug transfer limit respected");
                network.onEndServerTick();
                long sourceTotal = (long) output.getStoredEnergy() + input.getStoredEnergy()
                        + plug.getTransferHandler().getBuffer() + point.getTransferHandler().getBuffer();
                require(sourceTotal == initial, "real network conserves all energy without double insertion");
            }
            require(input.getStoredEnergy() == initial && output.getStoredEnergy() == 0,
                    "output -> plug -> wireless network -> point -> input, " + side);
            plug.disconnect();
            network.onEndServerTick();
            // The output was left at 0, so after producing 50 and stepping it must still hold
            // exactly 50.
            output.produceInternal(50, false);
            output.step(level, origin);
            require(output.getStoredEnergy() == 50, "disconnected plug must not drain output");
        } finally {
            // Cleanup runs even on failure. The restore map still holds the world's original
            // blocks, and deleting the network stops test networks from piling up across runs.
            level.m_7471_(plugPosition, false);
            level.m_7471_(pointOrigin, false);
            level.m_7471_(origin, false);
            level.m_7471_(pointPosition, false);
            data.deleteNetwork(network);
        }
    }

    private static void checkFeFallback(ServerLevel level, BlockPos origin, Map<BlockPos, BlockState> restore,
                                        Map<BlockPos, CompoundTag> tags) {
        // With the integration off, the hatches expose only FE, so this proves energy still moves
        // by plain FE. All 100 must end up in the input.
        Config.entryForFluxNetworksIntegration().set(false);
        TileEnergyOutputHatch output = (TileEnergyOutputHatch) placeHatch(level, origin, false,
                EnergyHatchData.TINY, restore, tags);
        TileEnergyHatch input = placeHatch(level, origin.m_122029_(), true, EnergyHatchData.TINY, restore, tags);
        output.produceInternal(100, false);
        output.step(level, origin);
        require(input.getStoredEnergy() == 100 && output.getStoredEnergy() == 0,
                "ordinary FE fallback with integration disabled");
        // The integration is switched back on for any later checks, and run's finally then
        // restores the saved original value.
        Config.entryForFluxNetworksIntegration().set(true);
    }

    private static TileEnergyHatch placeHatch(ServerLevel level, BlockPos position, boolean input,
                                              EnergyHatchData data, Map<BlockPos, BlockState> restore,
                                              Map<BlockPos, CompoundTag> tags) {
        // The block is chosen by direction and its SIZE property is set to the tier. The returned
        // block entity is cast, so a different block entity type at that position throws
        // ClassCastException.
        BlockEnergyHatch block = input
                ? (BlockEnergyHatch) garsavel.modularmachinery.common.registry.RegistryBlocks.energyInputHatch.get()
                : (BlockEnergyHatch) garsavel.modularmachinery.common.registry.RegistryBlocks.energyOutputHatch.get();
        place(level, position, block.m_49966_().m_61124_(BlockEnergyHatch.SIZE, data), restore, tags);
        return (TileEnergyHatch) level.m_7702_(position);
    }

    private static void place(ServerLevel level, BlockPos position, BlockState state,
                              Map<BlockPos, BlockState> restore, Map<BlockPos, CompoundTag> tags) {
        // putIfAbsent keeps the first recorded state, so placing twice at one position still
        // restores the world's block and not an earlier test block. The block's data is kept
        // and emptied only then, so that replacing it drops nothing.
        if (restore.putIfAbsent(position.m_7949_(), level.m_8055_(position)) == null) {
            // Positions without a data snapshot get no entry, so the finally block only reloads
            // data for blocks that had some.
            CompoundTag tag = BlockDataSnapshot.take(level, position);
            if (tag != null) {
                tags.put(position.m_7949_(), tag);
            }
        }
        level.m_7731_(position, state, 3);
    }

    private static void require(boolean condition, String component) {
        // The message names the failed check. Throwing skips the remaining checks but still runs
        // every enclosing finally block.
        if (!condition) {
            throw new AssertionError(component);
        }
    }
}
