/*
 * Machine components that join the starlight network: Input collects and receives starlight into a
 * capped integer buffer that recipe input requirements check, while Output advertises a production
 * rate that recipe ticks push through offer. Both keep a set of up to 16 linked positions within
 * 64 blocks, made through tryLinkBlock, saved as packed longs and reconciled with the network
 * every 20 ticks. A tile registers its network node lazily on its first server tick or link
 * attempt, drops it on removal or chunk unload, and clears the registered flag on load so the next
 * tick registers again.
 */
package garsavel.modularmachinery.integration.astral;

import garsavel.astralsorcery.common.auxiliary.link.LinkableTileEntity;
import garsavel.astralsorcery.common.constellation.ConstellationRegistry;
import garsavel.astralsorcery.common.constellation.IWeakConstellation;
import garsavel.astralsorcery.common.constellation.SkyHandler;
import garsavel.astralsorcery.common.constellation.world.CelestialHandler;
import garsavel.astralsorcery.common.starlight.IStarlightReceiver;
import garsavel.astralsorcery.common.starlight.IStarlightSource;
import garsavel.astralsorcery.common.starlight.IStarlightTransmission;
import garsavel.astralsorcery.common.starlight.StarlightNetworkHelper;
import garsavel.astralsorcery.common.util.world.SkyCollectionHelper;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TileStarlightProvider extends TileMachineComponent implements LinkableTileEntity {
    /**
     * True once registerNode has run on the server; cleared by unregister and onLoad.
     */
    private boolean registered;
    /**
     * Positions this tile is linked to, mirrored on a peer provider's set; insertion order keeps
     * saves and iteration stable.
     */
    private final Set<BlockPos> links = new LinkedHashSet<>();

    protected TileStarlightProvider(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(() -> type, pos, state);
    }

    protected abstract void registerNode();

    protected final void ensureRegistered() {
        // Runs registerNode at most once until the flag is cleared, never on a non-server level or
        // while m_58901_ is true.
        if (!(f_58857_ instanceof ServerLevel) || registered || m_58901_()) return;
        registerNode();
        registered = true;
    }

    @Override
    public void tick() {
        ensureRegistered();
        // Reconciliation runs only when m_46467_ is a multiple of 20.
        if (!(f_58857_ instanceof ServerLevel) || f_58857_.m_46467_() % 20 != 0L) return;
        // Iterates a copy because the loop may remove entries from links.
        for (var at : List.copyOf(links)) {
            if (!f_58857_.m_46805_(at)) continue;
            var other = f_58857_.m_7702_(at);
            // A provider that no longer lists this tile back loses its link here, dropping
            // one-sided links. Otherwise the network edge is re-added in this tile's direction: an
            // Output pushes to a receiver or transmitter, an Input pulls from a source or
            // transmitter.
            if (other instanceof TileStarlightProvider peer && !peer.links.contains(f_58858_)) {
                links.remove(at);
                m_6596_();
            } else if (getIOType() == IOType.OUTPUT
                    && (other instanceof IStarlightReceiver || other instanceof IStarlightTransmission)) {
                StarlightNetworkHelper.addLink(f_58857_, f_58858_, at);
            } else if (getIOType() == IOType.INPUT
                    && (other instanceof IStarlightSource || other instanceof IStarlightTransmission)) {
                StarlightNetworkHelper.addLink(f_58857_, at, f_58858_);
            }
        }
    }

    private void unregister() {
        // The node is removed only if this tile registered it; the flag is cleared in every case.
        if (f_58857_ instanceof ServerLevel && registered) {
            StarlightNetworkHelper.removeNode(f_58857_, f_58858_);
        }
        registered = false;
    }

    @Override
    public void m_7651_() {
        unregister();
        super.m_7651_();
    }

    @Override
    public void onChunkUnloaded() {
        unregister();
        super.onChunkUnloaded();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Clears the flag so the first server tick after loading registers the node again.
        registered = false;
    }

    public Level getLinkWorld() {
        return f_58857_;
    }

    public BlockPos getLinkPos() {
        return f_58858_;
    }

    public BlockPos getLocationPos() {
        return f_58858_;
    }

    public Component getUnLocalizedDisplayName() {
        return m_58900_().m_60734_().m_49954_();
    }

    public boolean doesAcceptLinks() {
        return true;
    }

    public void onBlockLinkCreate(Player player, BlockPos other) {
    }

    public void onEntityLinkCreate(Player player, Entity entity) {
    }

    public boolean tryLinkEntity(Player player, Entity entity) {
        return false;
    }

    public boolean onSelect(Player player) {
        // Returns true while m_6144_ is false; otherwise removes every link and returns false.
        if (!player.m_6144_()) return true;
        for (var at : List.copyOf(links)) tryUnlink(player, at);
        return false;
    }

    public boolean tryLinkBlock(Player player, BlockPos at) {
        // Refuses non-server levels, positions failing m_46805_, self-links, targets whose
        // m_123331_ value exceeds 64*64 = 4096, and new links once 16 are held; an already linked
        // target passes at the cap.
        if (!(f_58857_ instanceof ServerLevel)
                || !f_58857_.m_46805_(at)
                || at.equals(f_58858_)
                || f_58858_.m_123331_(at) > 64 * 64
                || !links.contains(at) && links.size() >= 16) return false;

        var other = f_58857_.m_7702_(at);
        if (other instanceof TileStarlightProvider provider) {
            // A peer provider's cap is checked the same way, and both ends are registered before
            // the edge is attempted.
            if (!provider.links.contains(f_58858_) && provider.links.size() >= 16) return false;
            provider.ensureRegistered();
        }
        ensureRegistered();

        boolean output = getIOType() == IOType.OUTPUT;
        // Output tiles accept receivers or transmitters, Input tiles sources or transmitters, so
        // an Output and an Input can link to each other.
        if (!(output
                ? other instanceof IStarlightReceiver || other instanceof IStarlightTransmission
                : other instanceof IStarlightSource || other instanceof IStarlightTransmission)) return false;

        // The edge always runs from the Output side: an Output at A linking B gives A to B, an
        // Input at A linking B gives B to A.
        var from = output ? f_58858_ : at;
        var to = output ? at : f_58858_;
        var handler = StarlightNetworkHelper.getHandler(f_58857_);
        // An edge already present counts as accepted without calling addLink again.
        boolean accepted = handler != null && (handler.getOutgoingTargets(from).contains(to)
                || handler.addLink(from, to));
        // Both sides record the link only when the network accepted it, keeping the mirrored sets
        // that tick checks in agreement.
        if (accepted && links.add(at.m_7949_())) markForUpdate();
        if (accepted && other instanceof TileStarlightProvider peer
                && peer.links.add(f_58858_.m_7949_())) peer.markForUpdate();
        return accepted;
    }

    @Override
    public boolean tryUnlink(Player player, BlockPos at) {
        // Returns false for unlinked positions.
        if (!links.remove(at)) return false;
        if (f_58857_ instanceof ServerLevel) {
            // Both directions are removed because the stored set does not record which way the
            // edge runs.
            StarlightNetworkHelper.removeLink(f_58857_, f_58858_, at);
            StarlightNetworkHelper.removeLink(f_58857_, at, f_58858_);
            if (f_58857_.m_46805_(at)
                    && f_58857_.m_7702_(at) instanceof LinkableTileEntity peer
                    && peer.getLinkedPositions().contains(f_58858_)) {
                // The peer drops its side; its own check then finds this tile no longer lists it,
                // so the exchange stops after one step.
                peer.tryUnlink(player, f_58858_);
            }
        }
        markForUpdate();
        return true;
    }

    @Override
    public List<BlockPos> getLinkedPositions() { return List.copyOf(links); }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128388_("starlightLinks", links.stream().mapToLong(BlockPos::m_121878_).toArray());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clearing first replaces rather than merges; self entries, entries beyond 4096 by
        // m_123331_ and any past the 16th are dropped, so loaded data obeys the tryLinkBlock
        // limits.
        links.clear();
        for (long value : tag.m_128467_("starlightLinks")) {
            var at = BlockPos.m_122022_(value);
            if (!at.equals(f_58858_) && at.m_123331_(f_58858_) <= 64 * 64 && links.size() < 16) links.add(at);
        }
    }

    public static final class Input extends TileStarlightProvider implements IStarlightReceiver {
        /**
         * Integer buffer kept within 0..10000 that RequirementStarlight input checks compare
         * against.
         */
        private int stored;

        public Input(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        @Override
        public IOType getIOType() {
            return IOType.INPUT;
        }

        @Override
        protected void registerNode() {
            StarlightNetworkHelper.registerReceiver(f_58857_, f_58858_, this);
        }

        public int stored() { return stored; }

        public double getMaxStarlightInput() {
            return 50;
        }

        public Level getReceiverLevel() { return f_58857_; }

        public void receiveStarlight(double amount, ResourceLocation constellation) {
            // Ignores non-server calls, non-finite values and amounts of 0.001 or less; each unit
            // adds 200, e.g. 0.5 adds 100, capped at 10000.
            if (!(f_58857_ instanceof ServerLevel) || !Double.isFinite(amount) || amount <= 0.001) return;
            int next = (int) Math.min(10000, stored + amount * 200);
            if (next != stored) {
                stored = next;
                m_6596_();
            }
        }

        @Override
        public void tick() {
            super.tick();
            if (!(f_58857_ instanceof ServerLevel server)) return;
            int before = stored;
            // Decays 5% every tick before collecting, e.g. 10000 becomes 9500; with a steady gain
            // of 160 per tick the buffer settles near 3200, where the 5% loss equals the gain.
            stored = Math.round(stored * 0.95F);
            int y = f_58858_.m_123342_();
            // Collection needs y above 40, the dimension type's f_223549_ flag, m_45527_ true at
            // the block above, and a sky context.
            if (y > 40
                    && f_58857_.m_6042_().f_223549_()
                    && f_58857_.m_45527_(f_58858_.m_7494_())
                    && SkyHandler.getContext(f_58857_) != null) {
                // The height factor is (y - 20) / 100 up to 120, e.g. y = 64 gives 0.44, and grows
                // more slowly above it, e.g. y = 256 gives 1 + 136/272 = 1.5; both branches give 1
                // at y = 120.
                float height = y > 120
                        ? 1 + (y - 120) / 272f
                        : (y - 20) / 100f;
                float distribution = SkyCollectionHelper.getSkyNoiseDistribution(server, f_58858_);
                // At y = 120 with both factors at 1 this collects 160; with both at 0 it collects
                // 160 * 0.6 * 0.2 = 19.2.
                float collect = 160 * height * (0.6F + 0.4F * distribution)
                        * (0.2F + 0.8F * CelestialHandler.getTimeOfDayFactor(f_58857_));
                stored = Math.round(Math.min(10000, stored + collect));
            }
            if (before != stored) m_6596_();
        }

        @Override
        protected void m_183515_(CompoundTag tag) {
            super.m_183515_(tag);
            tag.m_128405_("starlight", stored);
        }

        @Override
        public void m_142466_(CompoundTag tag) {
            super.m_142466_(tag);
            // Clamps saved values into 0..10000.
            stored = Math.max(0, Math.min(10000, tag.m_128451_("starlight")));
        }
    }

    public static final class Output extends TileStarlightProvider implements IStarlightSource {
        private double production;
        /**
         * Long.MIN_VALUE means nothing has been offered since construction, load or chunk unload.
         */
        private long lastOffer = Long.MIN_VALUE;
        private ResourceLocation constellation;

        public Output(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        @Override
        public IOType getIOType() {
            return IOType.OUTPUT;
        }

        @Override
        protected void registerNode() {
            StarlightNetworkHelper.registerSource(f_58857_, f_58858_, this);
        }

        public Level getSourceLevel() { return f_58857_; }

        public boolean hasSkyAccess() { return true; }

        public double getStarlightProduction() {
            // Reports 0 unless an offer came within the last 2 ticks of m_46467_: offered at 100,
            // the rate still shows at 102 and drops to 0 at 103, so the source stops producing
            // once recipe ticks stop.
            return f_58857_ == null || lastOffer == Long.MIN_VALUE
                    || f_58857_.m_46467_() - lastOffer > 2 ? 0 : production;
        }

        public void offer(double amount) {
            if (!(f_58857_ instanceof ServerLevel) || !Double.isFinite(amount) || amount < 0) return;
            long now = f_58857_.m_46467_();
            // Offers within one tick accumulate while the first offer of a new tick starts from 0,
            // e.g. 0.5 and 0.5 in one tick give 1.0; the sum is capped at Float.MAX_VALUE.
            production = Math.min(Float.MAX_VALUE, (lastOffer == now ? production : 0) + amount);
            lastOffer = now;
        }

        public ResourceLocation getAttunedConstellationKey() {
            if (constellation == null) {
                // Defaults lazily to the first weak constellation, staying null when none are
                // registered.
                constellation = ConstellationRegistry.getWeakConstellations().stream()
                        .findFirst()
                        .map(IWeakConstellation::getRegistryName)
                        .orElse(null);
            }
            return constellation;
        }

        public void cycleConstellation() {
            var all = ConstellationRegistry.getWeakConstellations().stream()
                    .map(IWeakConstellation::getRegistryName)
                    .toList();
            if (all.isEmpty()) return;
            // Advances to the next weak constellation, wrapping at the end; a current key not in
            // the list has index -1 and selects the first.
            constellation = all.get((all.indexOf(getAttunedConstellationKey()) + 1) % all.size());
            var handler = StarlightNetworkHelper.getHandler(f_58857_);
            // Outgoing targets are captured before registerNode runs and re-added after it, so the
            // re-registered source keeps its edges.
            var targets = handler == null
                    ? List.<BlockPos>of()
                    : List.copyOf(handler.getOutgoingTargets(f_58858_));
            registerNode();
            targets.forEach(at -> StarlightNetworkHelper.addLink(f_58857_, f_58858_, at));
            markForUpdate();
        }

        @Override
        protected void m_183515_(CompoundTag tag) {
            super.m_183515_(tag);
            // Resolving the key here saves the default constellation too; nothing is written when
            // none exists.
            if (getAttunedConstellationKey() != null) tag.m_128359_("constellation", constellation.toString());
        }

        @Override
        public void m_142466_(CompoundTag tag) {
            super.m_142466_(tag);
            var key = tag.m_128461_("constellation");
            // An empty key becomes null and is resolved lazily later; the rate is reset so a
            // loaded source reports 0 until the next offer.
            constellation = key.isEmpty() ? null : ResourceLocation.m_135820_(key);
            production = 0;
            lastOffer = Long.MIN_VALUE;
        }

        @Override
        public void onChunkUnloaded() {
            // Clears the rate before unregistering, so a reloaded chunk starts with no production.
            production = 0;
            lastOffer = Long.MIN_VALUE;
            super.onChunkUnloaded();
        }
    }
}
