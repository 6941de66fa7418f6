/*
 * Runs a multiblock machine controller: a one-slot blueprint inventory selects the machine, a
 * formed flag tracks the structure, and fields hold a single running recipe's name, tick progress,
 * duration, parallelism and requirement indices, along with owner, custom data and named recipe
 * modifiers. Changing the blueprint calls syncMachineFromBlueprint, which unforms the controller
 * and abandons its recipes when the blueprint no longer fits. setFormed recomputes hidden
 * positions, posts structure events and updates the block state and client model hiding. A
 * dedicated binding for the block overrides every other source of the machine name. m_183515_
 * saves this state and m_142466_ restores it, and the GeckoLib controller plays an animation only
 * while formed.
 */
package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.client.world.BlockModelHider;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.event.machine.MachineStructureFormedEvent;
import garsavel.modularmachinery.common.event.machine.MachineStructureUpdateEvent;
import garsavel.modularmachinery.common.geo.ControllerModelAnimationEvent;
import garsavel.modularmachinery.common.geo.GeoMachineModelRegistry;
import garsavel.modularmachinery.common.item.ItemBlueprint;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachinePattern;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.machine.StructureMatcher;
import garsavel.modularmachinery.common.modifier.RecipeModifier;
import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.base.TileEntityBase;
import garsavel.modularmachinery.common.upgrade.MachineUpgrade;
import garsavel.modularmachinery.common.upgrade.UpgradeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The protected constructor takes the block entity type, so subclasses can register under their
 * own type while the public constructor uses CONTROLLER.
 */
public class TileController extends TileEntityBase implements GeoBlockEntity {

    private final AnimatableInstanceCache animatableCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Starts at Long.MIN_VALUE so the first client-side predicate call resets the animation unless
     * the registry revision is exactly that value.
     */
    private long clientAnimationRevision = Long.MIN_VALUE;

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.animatableCache; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The predicate runs with a transition length of 0. On the client side, where the level is
        // present and its f_46443_ is set, a change in GeoMachineModelRegistry.revision() since
        // the last call forces an animation reset, so a new model set restarts playback. It then
        // stops unless a model is found for this controller and the structure is formed.
        controllers.add(new AnimationController<>(this, "mmce_machine", 0, state -> {
            if (this.m_58904_() != null && this.m_58904_().f_46443_) {
                long revision = GeoMachineModelRegistry.revision();
                if (this.clientAnimationRevision != revision) {
                    this.clientAnimationRevision = revision;
                    state.getController().forceAnimationReset();
                }
            }
            var model = GeoMachineModelRegistry.getForController(this);
            if (model == null || !this.isFormed()) return PlayState.STOP;
            var event = new ControllerModelAnimationEvent(model);
            GeoMachineModelRegistry.dispatchAnimation(this.getMachineName(), event);
            // Listeners add animations to the event, and the first one wins; with none added, the
            // model's default animation is used.
            var selected = event.getAnimations().isEmpty() ? model.defaultAnimation() : event.getAnimations().get(0);
            // Any nonzero play state set by a listener stops playback, even when an animation was
            // selected.
            if (event.getPlayState() != 0) return PlayState.STOP;
            if (selected == null || selected.name().isBlank()) return PlayState.STOP;
            // The selected animation's loop flag picks thenLoop over a single thenPlay.
            RawAnimation raw = selected.loop() ? RawAnimation.begin().thenLoop(selected.name()) : RawAnimation.begin().thenPlay(selected.name());
            return state.setAndContinue(raw);
        }));
    }

    @Override
    public double getTick(Object animatable) { return this.m_58904_() == null ? 0 : this.m_58904_().m_46467_(); }


    /**
     * onContentsChanged calls m_6596_ and then re-syncs the machine from the new blueprint, except
     * while m_142466_ is deserializing the slot (loadingBlueprint).
     */
    private final ItemStackHandler blueprintInventory = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            TileController.this.m_6596_();
            if (!TileController.this.loadingBlueprint) {
                TileController.this.syncMachineFromBlueprint();
            }
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (!(stack.m_41720_() instanceof ItemBlueprint)) {
                return false;
            }
            String dedicated = DedicatedControllers.binding(m_58900_().m_60734_());
            if (dedicated == null) {
                return true;
            }
            DynamicMachine binding = ItemBlueprint.getAssociatedMachine(stack);
            return binding != null && dedicated.equals(binding.getRegistryName());
        }
    };
    /**
     * Set from the saved formed flag on load and cleared by consumeRebindRequest, so a restored
     * formed controller reports one pending rebind.
     */
    private boolean pendingRebind = false;
    private boolean loadingBlueprint;
    private boolean formed = false;
    /**
     * Long.MIN_VALUE makes the next automatic check due at once; setFormed and
     * syncMachineFromBlueprint reset it together with the retry count.
     */
    private long nextAutomaticStructureCheck = Long.MIN_VALUE;
    private int structureSearchRetries;
    // Backs off automatic structure checks: the interval grows with each retry, capped at 100 ticks.
    boolean automaticStructureCheckDue(long tick) {
        // For example, at tick 1000 with 0 retries the next check is set to 1030 and retries
        // becomes 1. Later intervals are 35, 40 and so on, and with retries capped at 14 the
        // interval stops at 30 + 14 * 5 = 100.
        if (tick < this.nextAutomaticStructureCheck) return false;
        this.nextAutomaticStructureCheck = tick + Math.min(30 + this.structureSearchRetries * 5, 100);
        this.structureSearchRetries = Math.min(this.structureSearchRetries + 1, 14);
        return true;
    }

    private String machineName = null;
    private UUID owner;
    private CompoundTag customData = new CompoundTag();
    /**
     * Insertion order is kept, so modifiers are saved and reloaded in the order their keys were
     * first added.
     */
    private final Map<String, RecipeModifier> customModifiers = new LinkedHashMap<>();
    private String recipeName;

    public CompoundTag getCustomDataTag() { return this.customData; }

    public void setCustomDataTag(CompoundTag data) {
        // A null tag is replaced by an empty one, and markForUpdate runs in both cases.
        this.customData = data == null ? new CompoundTag() : data.m_6426_();
        markForUpdate();
    }

    public Map<String, RecipeModifier> getCustomModifiers() { return Collections.unmodifiableMap(this.customModifiers); }

    public boolean hasModifier(String key) { return key != null && customModifiers.containsKey(key); }

    /**
     * Null or empty keys and null modifiers are ignored; reusing a key replaces its modifier and
     * keeps its original position.
     */
    public void addPermanentModifier(String key, RecipeModifier modifier) {
        if (key == null || key.isEmpty() || modifier == null) return;
        customModifiers.put(key, modifier);
        markForUpdate();
    }

    /**
     * markForUpdate runs only when a modifier was actually removed.
     */
    public void removePermanentModifier(String key) { if (key != null && customModifiers.remove(key) != null) markForUpdate(); }

    /**
     * Clears only the custom data and modifiers; recipe and structure state are left as they are.
     */
    public void clearCustomRuntimeState() {
        customData = new CompoundTag();
        customModifiers.clear();
        markForUpdate();
    }

    public UUID getOwner() { return this.owner; }

    public void setOwner(UUID owner) {
        // Setting the same owner again skips markForUpdate; setIsolationGroupKey and
        // setStatusMessage use the same equality guard.
        if (Objects.equals(this.owner, owner)) return;
        this.owner = owner;
        markForUpdate();
    }


    /**
     * Requirement indices of the running recipe. The getter returns an immutable copy, and the
     * setter replaces the contents, leaving the set empty when given null.
     */
    private final Set<Integer> activeCatalystRequirements = new LinkedHashSet<>();
    private int recipeTicks;
    private int parallelism = 1;
    private int maxParallelism = 1;
    private int recipeDuration;
    /**
     * Indices recorded by markTriggeredRequirement; they are cleared when a recipe begins or
     * finishes and saved only while a recipe is active.
     */
    private final Set<Integer> triggeredRequirements = new HashSet<>();
    private String isolationGroupKey;
    private long performanceNanos;
    private long performanceSamples;
    private long recipeSearchNanos;
    private long recipeSearchSamples;

    /**
     * Negative durations count as 0 but still add a sample, which lowers the average.
     */
    public void recordPerformanceNanos(long nanos) { this.performanceNanos += Math.max(0, nanos); this.performanceSamples++; }

    public void recordRecipeSearchNanos(long nanos) { this.recipeSearchNanos += Math.max(0, nanos); this.recipeSearchSamples++; }

    /**
     * Divides total nanoseconds by samples, then by 1000 with integer truncation: 4,500,000 ns
     * over 3 samples gives 1,500,000 ns, so 1500 microseconds. With zero samples it returns 0
     * instead of dividing.
     */
    public long getAveragePerformanceMicros() { return this.performanceSamples == 0 ? 0 : Math.min(Long.MAX_VALUE / 1000L, this.performanceNanos / this.performanceSamples / 1000L); }

    public long getAverageRecipeSearchMicros() { return this.recipeSearchSamples == 0 ? 0 : Math.min(Long.MAX_VALUE / 1000L, this.recipeSearchNanos / this.recipeSearchSamples / 1000L); }

    public long getPerformanceSamples() { return this.performanceSamples; }

    public String getIsolationGroupKey() { return this.isolationGroupKey; }

    public void setIsolationGroupKey(String isolationGroupKey) {
        if (Objects.equals(this.isolationGroupKey, isolationGroupKey)) return;
        this.isolationGroupKey = isolationGroupKey;
        markForUpdate();
    }

    public boolean hasTriggeredRequirement(int requirementIndex) { return triggeredRequirements.contains(requirementIndex); }

    public void markTriggeredRequirement(int requirementIndex) { triggeredRequirements.add(requirementIndex); }

    public void clearTriggeredRequirements() { triggeredRequirements.clear(); }


    private int boundComponents = 0;
    /**
     * setBoundPositions stores an immutable copy. Unlike setHiddenPositions it has no null check,
     * so a null list makes List.copyOf throw.
     */
    private List<BlockPos> boundPositions = List.of();
    /**
     * Computed from the formed pattern in setFormed, saved as packed longs, and emptied when the
     * structure unforms.
     */
    private List<BlockPos> hiddenPositions = List.of();
    private MachinePattern formedPattern;

    public void setBoundPositions(List<BlockPos> positions) { this.boundPositions = List.copyOf(positions); }

    public List<BlockPos> getBoundPositions() { return this.boundPositions; }

    public List<BlockPos> getHiddenPositions() { return this.hiddenPositions; }

    public void setHiddenPositions(List<BlockPos> positions) { this.hiddenPositions = positions == null ? List.of() : List.copyOf(positions); }

    public void setFormedPattern(MachinePattern pattern) { this.formedPattern = pattern; }

    /**
     * Prefers the pattern recorded at forming and falls back to the machine's own pattern when
     * none is set.
     */
    public MachinePattern getFormedPattern(DynamicMachine machine) { return this.formedPattern != null ? this.formedPattern : machine.getPattern(); }

    public int getBoundPositionCount() { return this.boundPositions.size(); }

    public void setBoundComponentCount(int count) { this.boundComponents = count; }

    public int getBoundComponentCount() { return this.boundComponents; }

    /**
     * A recipe counts as active exactly while recipeName is non-null.
     */
    public boolean hasActiveRecipe() { return this.recipeName != null; }

    public String getRecipeName() { return this.recipeName; }

    public Set<Integer> getActiveCatalystRequirements() { return Set.copyOf(this.activeCatalystRequirements); }

    public void setActiveCatalystRequirements(Set<Integer> indices) { this.activeCatalystRequirements.clear(); if (indices != null) this.activeCatalystRequirements.addAll(indices); }

    public int getRecipeTicks() { return this.recipeTicks; }

    public int getRecipeDuration() { return this.recipeDuration; }
    public int getParallelism() { return this.parallelism; }
    public int getMaxParallelism() { return this.maxParallelism; }

    public static final String PARALLELISM_KEY = "gui.controller.parallelism";
    public static final String MAX_PARALLELISM_KEY = "gui.controller.max_parallelism";
    public static final int READOUT_LINE_STRIDE = 18;
    /**
     * Empty unless parallelism is above 1; otherwise it builds two lines with Component.m_237110_
     * from the two key constants, passing the current and maximum parallelism.
     */
    public List<Component> parallelismReadoutLines() {
        if (getParallelism() <= 1) return List.of();
        return List.of(
                Component.m_237110_(PARALLELISM_KEY, getParallelism()),
                Component.m_237110_(MAX_PARALLELISM_KEY, getMaxParallelism())
        );
    }

    /**
     * Duration and parallelism are clamped to at least 1, so a duration of 0 runs as 1 tick, and
     * maxParallelism starts equal to parallelism. Triggered indices and the isolation key are
     * cleared, but catalyst indices are left as they are. Clearing the status message makes
     * isCrafting true.
     */
    public void beginRecipe(String recipeName, int duration, int parallelism) {
        this.recipeName = recipeName;
        this.recipeDuration = Math.max(1, duration);
        this.recipeTicks = 0;
        this.parallelism = Math.max(1, parallelism);
        this.maxParallelism = Math.max(1, parallelism);
        this.triggeredRequirements.clear();
        this.isolationGroupKey = null;
        setStatusMessage(null);
        markForUpdate();
    }

    /**
     * Progress never goes past recipeDuration, and rewindRecipeTick never goes below 0; neither
     * method calls markForUpdate.
     */
    public void advanceRecipe() { if (this.recipeTicks < this.recipeDuration) this.recipeTicks++; }

    public void rewindRecipeTick() { if (this.recipeTicks > 0) this.recipeTicks--; }

    /**
     * Resets the recipe name, progress and requirement sets, but leaves parallelism and
     * maxParallelism at their last values.
     */
    public void finishRecipe() {
        this.recipeName = null;
        this.recipeTicks = 0;
        this.recipeDuration = 0;
        this.triggeredRequirements.clear();
        this.activeCatalystRequirements.clear();
        this.isolationGroupKey = null;
        setStatusMessage(null);
        markForUpdate();
    }


    private String statusMessage = null;

    public void setStatusMessage(String statusMessage) {
        if (Objects.equals(this.statusMessage, statusMessage)) return;
        this.statusMessage = statusMessage;
        markForUpdate();
    }

    public String getStatusMessage() { return this.statusMessage; }

    /**
     * An active recipe with a non-null status message does not count as crafting.
     */
    public boolean isCrafting() { return hasActiveRecipe() && this.statusMessage == null; }

    public void abandonRecipe() {
        // Logs only when a recipe was active; finishRecipe clears the state either way.
        if (this.recipeName != null) Modularmachinery.LOG.info("[MMCE] controller at {} abandoned recipe '{}' at {}/{} ticks", this.f_58858_.m_123344_(), this.recipeName, this.recipeTicks, this.recipeDuration);
        finishRecipe();
    }

    protected TileController(Supplier<? extends BlockEntityType<?>> tileEntityType, BlockPos pos, BlockState state) {
        super(tileEntityType, pos, state);
        // The block's dedicated binding seeds the machine name; without a binding the name starts
        // as null.
        this.machineName = DedicatedControllers.binding(state.m_60734_());
    }

    public TileController(BlockPos pos, BlockState state) {
        this(RegistryBlockEntities.CONTROLLER, pos, state);
    }

    public boolean consumeRebindRequest() {
        // Returns the flag and clears it, so only the first caller after a load sees true.
        boolean pending = this.pendingRebind;
        this.pendingRebind = false;
        return pending;
    }

    public boolean isFormed() {
        return this.formed;
    }

    public boolean isRedstoneStopped() {
        Level level = this.m_58904_();
        return level != null && level.m_276867_(this.m_58899_());
    }

    public boolean isStructureChunkLoaded() {
        Level level = this.m_58904_();
        // True only when a level is present and m_46749_ holds for the controller position and for
        // every bound position.
        if (level == null || !level.m_46749_(this.m_58899_())) return false;
        for (BlockPos position : this.boundPositions) if (!level.m_46749_(position)) return false;
        return true;
    }

    public void setFormed(boolean formed) {
        // The retry backoff resets only on a real change; a repeated call with the same value
        // returns here without posting events.
        if (this.formed != formed) {
            this.nextAutomaticStructureCheck = Long.MIN_VALUE;
            this.structureSearchRetries = 0;
        }
        if (this.formed == formed) {
            return;
        }
        this.formed = formed;

        // Each pattern part is mapped to a world position from f_58858_ and the block's FACING, or
        // NORTH when the state lacks that property. Forming without a recorded pattern leaves
        // hiddenPositions unchanged.
        if (formed && this.formedPattern != null) {
            List<BlockPos> hidden = new ArrayList<>();
            Direction facing = this.m_58900_().m_61138_(BlockController.FACING)
                    ? this.m_58900_().m_61143_(BlockController.FACING) : Direction.NORTH;
            for (MachinePattern.Part part : this.formedPattern.getParts()) {
                hidden.add(StructureMatcher.toWorldOffset(this.f_58858_, facing, part.x(), part.y(), part.z()));
            }
            setHiddenPositions(hidden);
        } else if (!formed) {
            setHiddenPositions(List.of());
        }

        // Forming posts a formed event followed by an update event; unforming posts only the
        // update event.
        if (formed) {
            new MachineStructureFormedEvent(this).postEvent();
            new MachineStructureUpdateEvent(this).postEvent();
        } else {
            new MachineStructureUpdateEvent(this).postEvent();
        }

        // Writes the FORMED property to the block state, calls markForUpdate, and then refreshes
        // model hiding on the client only.
        syncFormedState();
        this.markForUpdate();

        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BlockModelHider.update(this));
    }

    public void resetRecipeProgress() {
        this.recipeTicks = 0;
        markForUpdate();
    }

    public String getMachineName() {
        String dedicated = DedicatedControllers.binding(m_58900_().m_60734_());
        return dedicated == null ? this.machineName : dedicated;
    }

    public List<MachineUpgrade> getInstalledUpgradesForEvents() {
        // Merges upgrades from every TileUpgradeBus at a bound position by type. The first copy of
        // each type is kept and later ones add to it up to the type's max stack size: with a max
        // of 4, stacks of 3 and 2 give 3 + min(1, 2) = 4. The buses are queried with the stored
        // machineName, and the result is empty when there is no level.
        LinkedHashMap<UpgradeType, MachineUpgrade> upgrades = new LinkedHashMap<>();
        if (this.f_58857_ == null) return List.of();
        for (BlockPos position : this.boundPositions) {
            if (!(this.f_58857_.m_7702_(position) instanceof TileUpgradeBus bus)) continue;
            for (MachineUpgrade upgrade : bus.getUpgradesFor(this.machineName)) {
                MachineUpgrade copy = upgrade.copy();
                MachineUpgrade existing = upgrades.putIfAbsent(copy.getType(), copy);
                if (existing == null) continue;
                int room = existing.getType().getMaxStackSize() - existing.getStackSize();
                if (room > 0) existing.incrementStackSize(Math.min(room, copy.getStackSize()));
            }
        }
        return List.copyOf(upgrades.values());
    }

    public boolean isBlueprintPreview() { return false; }

    public void setMachineName(String machineName) {
        String dedicated = DedicatedControllers.binding(m_58900_().m_60734_());
        // A dedicated binding overrides the requested name.
        this.machineName = dedicated == null ? machineName : dedicated;
        markForUpdate();
    }

    public IItemHandler getBlueprintInventory() {
        return this.blueprintInventory;
    }

    public void syncMachineFromBlueprint() {
        // The structure is kept when the controller is formed, the named machine exists, and that
        // machine either needs no blueprint or is the same DynamicMachine instance as the
        // blueprint's (compared by reference).
        DynamicMachine blueprintMachine = ItemBlueprint.getAssociatedMachine(this.blueprintInventory.getStackInSlot(0));
        DynamicMachine currentMachine = MachineReloadListener.getLoader().findByName(this.machineName);
        if (this.formed && currentMachine != null
                && (!currentMachine.isRequiresBlueprint() || currentMachine == blueprintMachine)) {
            markForUpdate();
            return;
        }
        // Otherwise a formed controller unforms first and then abandons its recipes, which means
        // all of them for a TileFactoryController. The name then comes from the dedicated binding
        // or the blueprint's machine, or is null with no blueprint, and the backoff resets so a
        // structure check is due at once.
        if (this.formed) {
            setFormed(false);
            if (this instanceof TileFactoryController factory) {
                factory.abandonAllRecipes();
            } else {
                abandonRecipe();
            }
        }
        String dedicated = DedicatedControllers.binding(m_58900_().m_60734_());
        this.machineName = dedicated != null ? dedicated : blueprintMachine == null ? null : blueprintMachine.getRegistryName();
        this.nextAutomaticStructureCheck = Long.MIN_VALUE;
        this.structureSearchRetries = 0;
        markForUpdate();
    }

    private void syncFormedState() {
        // Does nothing without a level, when the block state lacks FORMED, or when it already
        // matches; otherwise it writes the updated state through m_7731_.
        if (this.f_58857_ == null) return;
        BlockState state = m_58900_();
        if (state.m_61138_(BlockController.FORMED)
                && ((boolean) state.m_61143_(BlockController.FORMED)) != this.formed) {
            this.f_58857_.m_7731_(this.f_58858_, state.m_61124_(BlockController.FORMED, this.formed), 3);
        }
    }


    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);

        if (nbt.m_128441_("blueprint")) {
            // The flag is cleared in finally even if deserialization throws, so a later inventory
            // change still syncs, while onContentsChanged skips the sync during the load itself.
            this.loadingBlueprint = true;
            try {
                this.blueprintInventory.deserializeNBT(nbt.m_128469_("blueprint"));
            } finally {
                this.loadingBlueprint = false;
            }
        }
        // formed is assigned directly instead of through setFormed, so loading posts no events and
        // writes no block state; pendingRebind records that a formed controller was restored.
        this.formed = nbt.m_128471_("formed");
        this.pendingRebind = this.formed;
        this.hiddenPositions = readHiddenPositions(nbt);
        String dedicated = DedicatedControllers.binding(m_58900_().m_60734_());
        // A dedicated binding overrides the saved machine name.
        this.machineName = dedicated != null ? dedicated : nbt.m_128441_("machineName") ? nbt.m_128461_("machineName") : null;
        this.owner = nbt.m_128403_("owner") ? nbt.m_128342_("owner") : null;
        this.recipeName = nbt.m_128441_("recipeName") ? nbt.m_128461_("recipeName") : null;
        this.activeCatalystRequirements.clear();
        if (nbt.m_128425_("activeCatalysts", 11)) for (int value : nbt.m_128465_("activeCatalysts")) this.activeCatalystRequirements.add(value);

        this.recipeTicks = nbt.m_128451_("recipeTicks");
        this.recipeDuration = nbt.m_128451_("recipeDuration");
        this.isolationGroupKey = nbt.m_128441_("isolationGroupKey") ? nbt.m_128461_("isolationGroupKey") : null;
        // A parallelism below 1 loads as 1, and a missing maxParallelism copies parallelism; for
        // example, a saved 0 with no max loads as 1 and 1.
        this.parallelism = nbt.m_128441_("parallelism") ? Math.max(1, nbt.m_128451_("parallelism")) : 1;
        this.maxParallelism = nbt.m_128441_("maxParallelism") ? Math.max(1, nbt.m_128451_("maxParallelism")) : this.parallelism;
        this.triggeredRequirements.clear();
        if (nbt.m_128425_("triggeredRequirements", 11)) for (int value : nbt.m_128465_("triggeredRequirements")) this.triggeredRequirements.add(value);
        this.statusMessage = nbt.m_128441_("statusMessage") ? nbt.m_128461_("statusMessage") : null;
        this.customData = nbt.m_128441_("customData") ? nbt.m_128469_("customData") : new CompoundTag();
        this.customModifiers.clear();
        // Entries whose modifier deserializes to null or that lack a key are dropped.
        if (nbt.m_128425_("customModifier", 9)) {
            ListTag modifiers = nbt.m_128437_("customModifier", 10);
            for (int i = 0; i < modifiers.size(); i++) {
                CompoundTag entry = modifiers.m_128728_(i);
                RecipeModifier modifier = RecipeModifier.deserialize(entry.m_128469_("modifier"));
                if (modifier != null && entry.m_128441_("key")) this.customModifiers.put(entry.m_128461_("key"), modifier);
            }
        }
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BlockModelHider.update(this));
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        // The recipe fields below are written only while recipeName is set, so an idle controller
        // saves none of them.
        nbt.m_128365_("blueprint", this.blueprintInventory.serializeNBT());
        nbt.m_128379_("formed", this.formed);
        if (!this.hiddenPositions.isEmpty()) {
            long[] positions = new long[this.hiddenPositions.size()];
            // Each hidden position is packed into a long with m_121878_, and readHiddenPositions
            // unpacks it with BlockPos.m_122022_; an empty list writes no key.
            for (int i = 0; i < positions.length; i++) positions[i] = this.hiddenPositions.get(i).m_121878_();
            nbt.m_128388_("hiddenPositions", positions);
        }
        if (this.machineName != null) nbt.m_128359_("machineName", this.machineName);
        if (this.owner != null) nbt.m_128362_("owner", this.owner);
        if (this.recipeName != null) {
            nbt.m_128359_("recipeName", this.recipeName);
            nbt.m_128405_("recipeTicks", this.recipeTicks);
            nbt.m_128405_("recipeDuration", this.recipeDuration);
            nbt.m_128405_("parallelism", this.parallelism);
            nbt.m_128405_("maxParallelism", this.maxParallelism);
            if (this.isolationGroupKey != null) nbt.m_128359_("isolationGroupKey", this.isolationGroupKey);
            if (!this.triggeredRequirements.isEmpty()) nbt.m_128385_("triggeredRequirements", this.triggeredRequirements.stream().mapToInt(Integer::intValue).toArray());
            if (!this.activeCatalystRequirements.isEmpty()) nbt.m_128385_("activeCatalysts", this.activeCatalystRequirements.stream().mapToInt(Integer::intValue).toArray());
        }
        if (this.statusMessage != null) nbt.m_128359_("statusMessage", this.statusMessage);
        if (!this.customData.m_128456_()) nbt.m_128365_("customData", this.customData.m_6426_());
        if (!this.customModifiers.isEmpty()) {
            ListTag modifiers = new ListTag();
            this.customModifiers.forEach((key, modifier) -> {
                // Null keys or modifiers are skipped; each entry holds the key and the serialized
                // modifier that m_142466_ reads back.
                if (key == null || modifier == null) return;
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("key", key);
                entry.m_128365_("modifier", modifier.serialize());
                modifiers.add(entry);
            });
            nbt.m_128365_("customModifier", modifiers);
        }
    }

    private static List<BlockPos> readHiddenPositions(CompoundTag nbt) {
        // Returns an empty immutable list when the key is absent or holds another tag type;
        // otherwise it returns an immutable list in the saved order.
        if (!nbt.m_128425_("hiddenPositions", 12)) return List.of();
        long[] packed = nbt.m_128467_("hiddenPositions");
        ArrayList<BlockPos> positions = new ArrayList<>(packed.length);
        for (long value : packed) positions.add(BlockPos.m_122022_(value));
        return List.copyOf(positions);
    }
}
