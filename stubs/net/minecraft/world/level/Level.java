// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.Level): a world keeping block states and block entities by position, and its entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

/**
 * setBlock (m_7731_ / m_6933_) places a state: the old block's onRemove and the new block's onPlace run,
 * an EntityBlock gets its block entity, flag 1 notifies the six neighbours, flag 2 sends the change
 * (m_7260_). Block entities live by position; entities in one list.
 */
public abstract class Level implements LevelAccessor, BlockAndTintGetter, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    private static final Holder<Biome> PLAINS = Holder.m_205709_(new Biome());

    protected final WritableLevelData f_46442_;
    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionType;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
    private final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private long subTickCount;

    protected Level(WritableLevelData data, ResourceKey<Level> dimension, RegistryAccess registryAccess, Holder<DimensionType> dimensionType,
                    Supplier<ProfilerFiller> profiler, boolean clientSide, boolean debug, long seed, int maxChainedNeighborUpdates) {
        this.f_46442_ = data;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
        // Only the data, dimension, registries, dimension type and side are kept; the profiler,
        // debug flag, seed and chained-update limit are ignored, so a debug world still accepts
        // setBlock.
        this.f_46443_ = clientSide;
    }

    /** A level of the stand-in world (the server's or the client's) with its own fresh data. */
    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this(new net.minecraft.world.level.storage.PrimaryLevelData(), dimension, RegistryAccess.BUILT_IN, Holder.m_205709_(DimensionType.OVERWORLD),
                () -> net.minecraft.util.profiling.InactiveProfiler.f_18554_, clientSide, false, 0L, 512);
    }

    // --- blocks -----------------------------------------------------------------------------

    @Override public BlockState m_8055_(BlockPos pos) {
        m_46745_(pos);
        BlockState state = states.get(pos);
        // Positions without a stored state give plain air, outside the build height too, where the
        // game gives void air.
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_6933_(pos, state, flags, 512); }

    /** Places the state; false when outside the world or when the position already holds it. */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) {
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        // What the level holds, past getBlockState (which a mixin may change), as the game's chunk sections give it.
        m_46745_(pos);
        BlockState old = states.getOrDefault(pos, Blocks.f_50016_.m_49966_());
        if (old == state) return false;
        if (state.m_60795_()) states.remove(pos);
        else states.put(pos, state);
        boolean moving = (flags & 64) != 0;
        if (!f_46443_) old.m_60734_().m_6810_(old, this, pos, state, moving);
        else if (old.m_155947_() && !old.m_60713_(state.m_60734_())) m_46747_(pos);
        if (!f_46443_) state.m_60734_().m_6807_(state, this, pos, old, moving);
        if (state.m_155947_() && state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing != null && existing.m_58903_().m_155262_(state)) {
                existing.m_155250_(state);
            } else {
                BlockEntity created = entityBlock.m_142194_(pos, state);
                if (created != null) m_151523_(created);
            }
        }
        if ((flags & 2) != 0) m_7260_(pos, old, state, flags);
        if ((flags & 1) != 0) m_46672_(pos, old.m_60734_());
        // No neighbour shape updates follow, unlike the game: flag 16 and the recursion limit are
        // never read.
        return true;
    }

    /** Replaces the block with air. */
    public boolean m_7471_(BlockPos pos, boolean moving) {
        // Always leaves air; the game places the block form of the fluid that was there, so a
        // waterlogged block leaves water.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0));
    }

    public boolean m_46961_(BlockPos pos, boolean drop) { return m_7740_(pos, drop, null, 512); }

    /** Breaks the block, dropping its loot when drop is set. */
    public boolean m_7740_(BlockPos pos, boolean drop, Entity entity, int recursion) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop) Block.m_49881_(state, this, pos, state.m_155947_() ? m_7702_(pos) : null, entity, ItemStack.f_41583_);
        // Air replaces the block even over a fluid, and neither the break-effect level event nor
        // the destroy game event is sent, unlike the game.
        return m_6933_(pos, Blocks.f_50016_.m_49966_(), 3, recursion);
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void m_46672_(BlockPos pos, Block block) {
        for (Direction d : Direction.values()) neighborChanged(pos.m_121945_(d), block, pos);
    }

    public void m_46590_(BlockPos pos, Block block, Direction skip) {
        for (Direction d : Direction.values()) if (d != skip) neighborChanged(pos.m_121945_(d), block, pos);
    }

    /**
     * Updates run at once and nest without limit; the game queues chained neighbour updates and
     * caps their number.
     */
    private void neighborChanged(BlockPos pos, Block changed, BlockPos from) {
        if (f_46443_) return;
        BlockState state = m_8055_(pos);
        state.m_60734_().m_6861_(state, this, pos, changed, from, false);
    }

    /** Whether any neighbour sends a redstone signal into pos. */
    public boolean m_276867_(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos from = pos.m_121945_(d);
            BlockState state = m_8055_(from);
            // Only the neighbour's own signal counts; the game also counts power passed through a
            // solid neighbour block.
            if (state.m_60734_().m_6378_(state, this, from, d) > 0) return true;
        }
        return false;
    }

    /** Comparators would re-read the block; the stand-in world has no comparator logic. */
    public void m_46717_(BlockPos pos, Block block) {}

    /** Sends a changed block to the clients (ServerLevel records it). */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // --- block entities ---------------------------------------------------------------------

    @Override public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        // The game creates a missing block entity for a block that has one; this stub gives null.
        return entity == null || entity.m_58901_() ? null : entity;
    }

    /** Puts the block entity at its position (when the block there has one), replacing an older one. */
    public void m_151523_(BlockEntity entity) {
        // No ticker is registered here, unlike the game; tickers reach the level only through
        // m_151525_.
        BlockPos pos = entity.m_58899_();
        if (!m_8055_(pos).m_155947_()) return;
        entity.m_142339_(this);
        entity.m_6339_();
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) old.m_7651_();
        addFreshBlockEntities(List.of(entity));
    }

    /** Forge: block entities whose onLoad runs at the start of the next block-entity tick. */
    public void addFreshBlockEntities(java.util.Collection<BlockEntity> entities) { freshBlockEntities.addAll(entities); }

    public void m_46747_(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) entity.m_7651_();
    }

    /** A block entity's data changed (the stand-in saves nothing between runs). */
    public void m_151543_(BlockPos pos) {}

    public void m_151525_(TickingBlockEntity ticker) { blockEntityTickers.add(ticker); }

    /** The block entities of this level by position (read-only). */
    public Map<BlockPos, BlockEntity> blockEntitiesView() { return Collections.unmodifiableMap(blockEntities); }

    /** Runs onLoad for the fresh block entities, then the added tickers (dropping the removed ones). */
    protected void m_46463_() {
        List<BlockEntity> fresh = new ArrayList<>(freshBlockEntities);
        freshBlockEntities.clear();
        for (BlockEntity entity : fresh) if (!entity.m_58901_()) entity.onLoad();
        blockEntityTickers.removeIf(TickingBlockEntity::m_142220_);
        for (TickingBlockEntity ticker : new ArrayList<>(blockEntityTickers)) ticker.m_142224_();
    }

    // --- entities ---------------------------------------------------------------------------

    public boolean m_7967_(Entity entity) {
        // Always true, even for an entity already added or already removed, where a server level
        // refuses both.
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        entities.removeIf(Entity::m_213877_);
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof Player p && !p.m_213877_()) players.add(p);
        return players;
    }

    public Entity m_6815_(int id) {
        for (Entity entity : entities) if (entity.m_19879_() == id) return entity;
        return null;
    }

    protected LevelEntityGetter<Entity> m_142646_() {
        return new LevelEntityGetter<>() {
            @Override public Entity m_142597_(int id) { return m_6815_(id); }
            @Override public Iterable<Entity> m_142273_() { return List.copyOf(entities); }
        };
    }

    // --- world facts ------------------------------------------------------------------------

    @Override public boolean m_5776_() { return f_46443_; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public RegistryAccess m_9598_() { return registryAccess; }
    public Holder<DimensionType> m_204156_() { return dimensionType; }
    public MinecraftServer m_7654_() { return null; }
    public DimensionType m_6042_() { return dimensionType.m_203334_(); }
    public BlockPos m_220360_() { return new BlockPos(f_46442_.m_6789_(), f_46442_.m_6527_(), f_46442_.m_6526_()); }
    public LevelData m_6106_() { return f_46442_; }
    public GameRules m_46469_() { return f_46442_.m_5470_(); }
    public Difficulty m_46791_() { return f_46442_.m_5472_(); }
    public long m_46467_() { return f_46442_.m_6793_(); }
    public long m_46468_() { return f_46442_.m_6792_(); }
    public RandomSource m_213780_() { return f_46441_; }
    public FeatureFlagSet m_246046_() { return FeatureFlagSet.m_246902_(); }
    public Scoreboard m_6188_() { return scoreboard; }
    public RecipeManager m_7465_() { return m_7654_() != null ? m_7654_().m_129894_() : null; }
    /**
     * Map data is never stored or found, and every map id handed out is 0, unlike a server level.
     */
    public MapItemSavedData m_7489_(String name) { return null; }
    public void m_142325_(String name, MapItemSavedData data) {}
    public int m_7354_() { return 0; }
    @Override public long m_183596_() { return subTickCount++; }
    /**
     * Scheduled block and fluid ticks are discarded, so they never run, unlike on a server level.
     */
    @Override public LevelTickAccess<Block> m_183326_() { return BlackholeTickAccess.m_193145_(); }
    @Override public LevelTickAccess<Fluid> m_183324_() { return BlackholeTickAccess.m_193145_(); }

    @Override public int m_141928_() { return dimensionType.m_203334_().height(); }
    @Override public int m_141937_() { return dimensionType.m_203334_().minY(); }
    public int m_5736_() { return 63; }

    /**
     * Every position is plains; the game reads the biome from the chunk or the world's biome
     * source.
     */
    public Holder<Biome> m_203675_(int x, int y, int z) { return PLAINS; }
    public Holder<Biome> m_204166_(BlockPos pos) { return m_203675_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2); }
    @Override public int m_6171_(BlockPos pos, ColorResolver resolver) { return resolver.m_130045_(m_204166_(pos).m_203334_(), pos.m_123341_(), pos.m_123343_()); }
    /**
     * One for every face, as on the server; the client game darkens faces by direction when shaded
     * is set.
     */
    @Override public float m_7717_(Direction direction, boolean shaded) { return 1.0F; }

    // --- chunks: a chunk loads when a block in it is first read or placed, as the server's
    //     chunk lookup loads (or generates) it ---------------------------------------------

    private ChunkSource chunkSource;

    /** The chunks: views onto this level's maps, made on first use. */
    public ChunkSource m_7726_() {
        if (chunkSource == null) chunkSource = new ChunkViews();
        return chunkSource;
    }
    @Override public LevelLightEngine m_5518_() { return m_7726_().m_7827_(); }
    public boolean m_7232_(int chunkX, int chunkZ) { return m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, false) != null; }
    public boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos) && m_46805_(pos); }
    public boolean m_46832_(BlockPos from, BlockPos to) {
        for (int x = from.m_123341_() >> 4; x <= to.m_123341_() >> 4; x++)
            for (int z = from.m_123343_() >> 4; z <= to.m_123343_() >> 4; z++)
                if (!m_7232_(x, z)) return false;
        return true;
    }
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public LevelChunk m_6325_(int x, int z) { return (LevelChunk) m_7726_().m_7587_(x, z, ChunkStatus.f_62326_, true); }
    public String m_46464_() { return m_7726_().m_6754_(); }

    // --- effects the stand-in world does not show -------------------------------------------

    public void m_6801_(int id, BlockPos pos, int progress) {}
    public void m_262808_(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}
    public void m_213890_(Player player, Entity target, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {}
    public void m_5898_(Player player, int event, BlockPos pos, int data) {}
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_214171_(GameEvent event, Vec3 position, GameEvent.Context context) {}

    @Override public void close() {}

    private final class ChunkViews extends ChunkSource {
        private final Map<Long, LevelChunk> chunks = new HashMap<>();
        private final LevelLightEngine light = new LevelLightEngine(this, true, true);

        @Override public net.minecraft.world.level.chunk.ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean create) {
            long key = ChunkPos.m_45589_(x, z);
            return create ? chunks.computeIfAbsent(key, k -> new LevelChunk(Level.this, new ChunkPos(x, z))) : chunks.get(key);
        }
        @Override public void m_201698_(java.util.function.BooleanSupplier hasMoreTime, boolean tickChunks) {}
        @Override public String m_6754_() { return chunks.size() + " chunks"; }
        @Override public int m_8482_() { return chunks.size(); }
        @Override public LevelLightEngine m_7827_() { return light; }
        @Override public BlockGetter m_7653_() { return Level.this; }
    }
}
