/*
 * Stands in for a Level when a blueprint is rendered. Block states and block entities come only
 * from two caller-owned maps. Other reads return fixed values or a single biome sampled from the
 * live level, and the overridden write, tick, sound, particle and event calls do nothing. Chunk
 * lookups go through PreviewChunks, which caches at most 16 PreviewChunk objects. These hold no
 * blocks and forward reads back to the maps, so later map edits show through cached chunks. Level
 * metadata lives in a private Data object whose clock is set through setPreviewTime, and close
 * empties the chunk cache.
 */
package garsavel.modularmachinery.common.machine;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.LevelEntityGetterAdapter;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

public final class BlueprintPreviewLevel extends Level {
    /**
     * Owned and edited by the caller; the level only reads these maps and never copies them.
     */
    private final Map<BlockPos, BlockState> states;
    private final Map<BlockPos, BlockEntity> entities;
    private final Holder<Biome> biome;
    private final FeatureFlagSet features;
    private final Scoreboard scoreboard = new Scoreboard();
    private final RecipeManager recipes = new RecipeManager();
    /**
     * An entity getter over empty storage that hides every section, so entity queries against the
     * preview find nothing.
     */
    private final LevelEntityGetter<Entity> emptyEntities = new LevelEntityGetterAdapter<>(
            new EntityLookup<>(),
            new EntitySectionStorage<>(Entity.class, ignored -> Visibility.HIDDEN));
    private final PreviewChunks chunks = new PreviewChunks();

    public BlueprintPreviewLevel(Level level, BlockPos astralOrigin, Map<BlockPos, BlockState> states, Map<BlockPos, BlockEntity> entities) {
        // Only difficulty and hardcore are copied into a fresh Data; the remaining super arguments
        // come from the live level or are constants, which keeps world metadata writes away from
        // the live level.
        super(new Data(level.m_46791_(), level.m_6106_().m_5466_()), level.m_46472_(), level.m_9598_(),
                level.m_204156_(), () -> InactiveProfiler.f_18554_, true, false, 0L, 0);
        this.states = states;
        this.entities = entities;
        // Sampled once, at the origin; every position and colour lookup below reuses this one
        // biome.
        this.biome = level.m_204166_(astralOrigin);
        this.features = level.m_246046_();
    }

    /**
     * The cast holds because the constructor hands a Data instance to super; both long getters of
     * Data then return this value.
     */
    public void setPreviewTime(long time) {
        ((Data) f_46442_).time = time;
    }

    public WritableLevelData getLevelData() { return f_46442_; }

    public BlockEntity createBlockEntity(BlockPos pos, BlockState state, CompoundTag itemNbt) {
        // Returns null for blocks that are not EntityBlock, and for factories that return null.
        if (!(state.m_60734_() instanceof EntityBlock block)) return null;
        BlockEntity entity = block.m_142194_(pos, state);
        if (entity == null) return null;
        // The entity is bound to this level before NBT is loaded, so anything the load step
        // resolves sees the preview rather than the live world.
        entity.m_142339_(this);
        // The entity is loaded from the m_6426_ result rather than from itemNbt itself. The
        // regression check expects later edits to the caller's tag not to reach the entity, and a
        // null tag skips loading.
        if (itemNbt != null) entity.m_142466_(itemNbt.m_6426_());
        return entity;
    }

    /**
     * Unmapped positions fall back to the default state of one fixed block and never consult the
     * live level.
     */
    @Override public BlockState m_8055_(BlockPos pos) { return states.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }
    /**
     * Fluids are derived from the scene's block state, so they follow the map too.
     */
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return entities.get(pos); }
    @Override public boolean m_45527_(BlockPos pos) { return true; }
    /**
     * The coordinates are ignored; the same biome is returned everywhere.
     */
    @Override public Holder<Biome> m_203675_(int x, int y, int z) { return biome; }

    @Override
    public int m_6171_(BlockPos pos, ColorResolver resolver) {
        // Colour resolution uses the single biome's value with the block's x and z.
        return resolver.m_130045_(biome.m_203334_(), pos.m_123341_(), pos.m_123343_());
    }

    @Override
    public float m_7717_(Direction direction, boolean shaded) { return 1.0F; }

    /**
     * Light queries ignore layer, position and darkness and always return 15, so the scene is
     * rendered uniformly lit.
     */
    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) { return 15; }

    @Override
    public int m_45524_(BlockPos pos, int darkness) { return 15; }

    /**
     * Fixed values that are independent of the live level.
     */
    @Override public int m_141928_() { return 4096; }
    @Override public int m_141937_() { return -2048; }
    @Override public int m_5736_() { return 0; }
    @Override public FeatureFlagSet m_246046_() { return features; }
    @Override public ChunkSource m_7726_() { return chunks; }
    /**
     * Every chunk coordinate is reported as available; PreviewChunks builds one on demand.
     */
    @Override public boolean m_7232_(int chunkX, int chunkZ) { return true; }
    @Override public List<? extends Player> m_6907_() { return List.of(); }
    @Override public Entity m_6815_(int id) { return null; }
    @Override protected LevelEntityGetter<Entity> m_142646_() { return emptyEntities; }
    @Override public Scoreboard m_6188_() { return scoreboard; }
    @Override public RecipeManager m_7465_() { return recipes; }
    @Override public MapItemSavedData m_7489_(String name) { return null; }
    @Override public void m_142325_(String name, MapItemSavedData data) {}
    @Override public int m_7354_() { return 0; }
    @Override public long m_183596_() { return 0L; }
    /**
     * Scheduled block and fluid ticks go to a sink that keeps nothing, so the scene never advances
     * by itself.
     */
    @Override public LevelTickAccess<Block> m_183326_() { return BlackholeTickAccess.m_193145_(); }
    @Override public LevelTickAccess<Fluid> m_183324_() { return BlackholeTickAccess.m_193145_(); }
    @Override public String m_46464_() { return "Blueprint preview"; }

    // The preview is a read-only scene: the mutating calls below do nothing.
    @Override public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) { return false; }
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { return false; }
    @Override public boolean m_7740_(BlockPos pos, boolean drop, Entity entity, int recursion) { return false; }
    @Override public void m_151523_(BlockEntity entity) {}
    @Override public void m_46747_(BlockPos pos) {}
    @Override public void m_151525_(TickingBlockEntity entity) {}
    /**
     * New block entities handed in are dropped; the scene's entities come only from the caller's
     * map.
     */
    public void addFreshBlockEntities(Collection<BlockEntity> values) {}
    @Override public void m_151543_(BlockPos pos) {}
    @Override public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    @Override public void m_46672_(BlockPos pos, Block block) {}
    @Override public void m_46590_(BlockPos pos, Block block, Direction direction) {}
    @Override public void m_46717_(BlockPos pos, Block block) {}
    @Override public void m_6801_(int id, BlockPos pos, int progress) {}
    @Override public void m_262808_(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}
    @Override public void m_213890_(Player player, Entity target, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}
    @Override public void m_7106_(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {}
    @Override public void m_5898_(Player player, int event, BlockPos pos, int data) {}
    @Override public void m_214171_(GameEvent event, Vec3 position, GameEvent.Context context) {}

    /**
     * Only the chunk cache is cleared; the caller's state and entity maps are left as they are.
     */
    public void close() { chunks.cache.clear(); }

    @Override public LevelData m_6106_() { return getLevelData(); }

    /** Scene clock and metadata kept separate from the live world. */
    private static final class Data implements WritableLevelData {
        private final Difficulty difficulty;
        private final boolean hardcore;
        /**
         * A fresh default rule set, so toggling a rule on the preview leaves the live level's
         * rules unchanged.
         */
        private final GameRules rules = new GameRules();
        /**
         * Written only through setPreviewTime; both long getters below return it.
         */
        private long time;

        private Data(Difficulty difficulty, boolean hardcore) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
        }

        /**
         * Spawn values are fixed at zero and their setters discard their input, so writes through
         * the preview leave nothing behind.
         */
        @Override public int m_6789_() { return 0; }
        @Override public int m_6527_() { return 0; }
        @Override public int m_6526_() { return 0; }
        @Override public void m_6397_(int spawnZ) {}
        @Override public void m_6400_(int spawnAngle) {}
        @Override public void m_6395_(int spawnX) {}
        @Override public float m_6790_() { return 0f; }
        @Override public void m_7113_(float spawnAngle) {}
        @Override public long m_6793_() { return time; }
        @Override public long m_6792_() { return time; }
        /**
         * The raining setter is ignored and both boolean flags report false.
         */
        @Override public void m_5565_(boolean raining) {}
        @Override public boolean m_6533_() { return false; }
        @Override public boolean m_6534_() { return false; }
        @Override public boolean m_5466_() { return hardcore; }
        @Override public GameRules m_5470_() { return rules; }
        @Override public Difficulty m_5472_() { return difficulty; }
        @Override public boolean m_5474_() { return true; }
    }

    private final class PreviewChunks extends ChunkSource {
        /**
         * The third argument true makes the map access-ordered, and removeEldestEntry evicts once
         * the size exceeds 16. Fetching a 17th distinct chunk therefore drops the one that was
         * touched least recently. Evicted chunks hold no data, so they are simply rebuilt on the
         * next lookup.
         */
        private final Map<Long, LevelChunk> cache = new LinkedHashMap<>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, LevelChunk> eldest) { return size() > 16; }
        };
        private final LevelLightEngine light = new LevelLightEngine(this, false, false);

        @Override public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean create) {
            // Status and the create flag are ignored: a chunk is always returned, keyed by the
            // packed long of x and z.
            return cache.computeIfAbsent(ChunkPos.m_45589_(x, z), ignored -> new PreviewChunk(new ChunkPos(x, z)));
        }
        @Override public void m_201698_(BooleanSupplier hasMoreTime, boolean tickChunks) {}
        @Override public String m_6754_() { return "Blueprint preview"; }
        @Override public int m_8482_() { return cache.size(); }
        @Override public LevelLightEngine m_7827_() { return light; }
        /**
         * Chunk-level block reads resolve to the preview level itself.
         */
        @Override public BlockGetter m_7653_() { return BlueprintPreviewLevel.this; }
    }

    /**
     * Stores no blocks; every override reads straight from the enclosing level's maps, so a cached
     * chunk never holds stale scene data.
     */
    private final class PreviewChunk extends EmptyLevelChunk {
        private PreviewChunk(ChunkPos pos) {
            super(BlueprintPreviewLevel.this, pos, BlueprintPreviewLevel.this.biome);
        }

        @Override public BlockState m_8055_(BlockPos pos) { return BlueprintPreviewLevel.this.m_8055_(pos); }
        @Override public FluidState m_6425_(BlockPos pos) { return BlueprintPreviewLevel.this.m_6425_(pos); }
        /**
         * The creation type is ignored; a missing entity gives null rather than a newly created
         * one.
         */
        @Override public BlockEntity m_5685_(BlockPos pos, EntityCreationType type) { return BlueprintPreviewLevel.this.m_7702_(pos); }
        /**
         * Entities added to the chunk are discarded.
         */
        @Override public void m_6286_(Entity entity) {}

        /**
         * Returns an unmodifiable snapshot of the scene's block entities inside this chunk.
         */
        @Override public Map<BlockPos, BlockEntity> m_62954_() {
            Map<BlockPos, BlockEntity> inChunk = new HashMap<>();
            // Every scene entity is scanned on each call, keeping only those whose ChunkPos equals
            // this chunk's position.
            entities.forEach((pos, entity) -> {
                if (new ChunkPos(pos).equals(m_7697_())) inChunk.put(pos, entity);
            });
            return Collections.unmodifiableMap(inChunk);
        }
    }

}
