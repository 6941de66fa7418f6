package garsavel.modularmachinery.common.crafting.requirement;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.crafting.ItemRequirementChecker;
import garsavel.modularmachinery.common.crafting.ItemRequirementModifier;
import garsavel.modularmachinery.common.crafting.Requirement;
import garsavel.modularmachinery.common.crafting.SelectorRequirement;
import garsavel.modularmachinery.common.crafting.helper.ItemInputPlan;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.util.nbt.NbtPattern;
import garsavel.modularmachinery.common.util.nbt.RecipeNbt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

import org.jetbrains.annotations.Nullable;

/**
 * Item input or output for one resolved item or tag member, with an optional chance, exact NBT,
 * modifiers, per-stack checker and durability cost. It is parallelizable: an amount is needed or
 * emitted per process run, times the parallelism.
 */
public final class RequirementItem extends SelectorRequirement implements garsavel.modularmachinery.common.crafting.Requirement.Parallelizable {

    /**
     * Durability consumed from a damageable matched stack per process run ({@code 0} = none).
     * Inputs only.
     */
    private int consumeDurability;
    /**
     * Optional per-stack check layered on top of the type match by
     * {@link #matches(MachineContext, ItemStack)}.
     */
    private ItemRequirementChecker itemChecker;

    /**
     * Inline item-requirement modifiers. Unlike the boolean {@link #itemChecker}, these transform
     * the requirement's own item stack. Applied in order to a fresh copy of the stack via
     * {@link #modifiedStack}. A requirement with no modifiers is unaffected.
     */
    private final List<ItemRequirementModifier> itemModifiers = new ArrayList<>();

    private final IOType ioType;
    private final String rawId;
    private final int amount;
    private final float chance;

    /**
     * Parallelism: this requirement consumes/emits {@link #amount} items per process run and
     * {@code parallelism} is the number of process runs packed into this process. {@code 1}
     * ==> non-parallelized.
     */
    private int parallelism = 1;

    /**
     * {@code true} when this requirement is excluded from parallelization; its parallelism then
     * stays at {@code 1}.
     */
    private boolean parallelizeUnaffected = false;

    /**
     * The item this requirement consumes, resolved once from {@link #rawId}. One of:
     * <ul>
     *   <li>{@link #resolved} set -- the id named a concrete item (directly, through an
     *       {@link ItemMetadataShim} {@code "id@meta"} entry or through a renamed-id alias).
     *       Matched by exact item.</li>
     *   <li>{@link #resolvedTag} set -- the id named a {@code tag:...} item tag or an
     *       ore-dictionary name known to {@link ItemTagShim}. Matched by tag membership.</li>
     *   <li>both null -- an id that could not be resolved. Matches nothing.</li>
     * </ul>
     */
    private final Item resolved;
    private final TagKey<Item> resolvedTag;
    /** Remap/resolution note, or null when resolved verbatim or not at all. */
    private final String resolutionNote;

    /**
     * Exact component (NBT) the matched/produced stack must carry, as a {@link RecipeNbt}.
     * Defaults to {@link RecipeNbt#EMPTY} (any).
     */
    private RecipeNbt nbt = RecipeNbt.EMPTY;

    /** Sets the exact NBT the matched/produced stack must carry. */
    public RequirementItem withNbt(RecipeNbt nbt) {
        this.nbt = nbt;
        return this;
    }

    /** The exact component (NBT) the stack must carry; {@link RecipeNbt#EMPTY} when unconstrained (any NBT matches). */
    public RecipeNbt getNbt() {
        return nbt;
    }

    /**
     * Sets the exact-NBT match from a capture pattern.
     */
    public RequirementItem withNbtPattern(NbtPattern pattern) {
        this.nbt = RecipeNbt.ofPattern(pattern);
        return this;
    }

    /** The exact-NBT {@link NbtPattern} this requirement carries, or {@code null} when it matches any NBT (the common case). */
    @Nullable
    public NbtPattern getNbtPattern() {
        return nbt.pattern();
    }

    /** @return durability subtracted from a damageable matched stack per process run ({@code 0} = none) */
    public int getConsumeDurability() {
        return consumeDurability;
    }

    public RequirementItem withConsumeDurability(int consumeDurability) {
        // Negative values are always rejected, and a positive cost is accepted only on inputs.
        // Zero passes for any IOType, so scaled() can copy the value onto outputs.
        if (consumeDurability < 0 || (consumeDurability > 0 && this.ioType != IOType.INPUT)) {
            throw new IllegalArgumentException("consumeDurability must be nonnegative and is only valid for inputs");
        }
        this.consumeDurability = consumeDurability;
        return this;
    }

    public RequirementItem(IOType actionType, ResourceLocation itemIn, int amount) {
        this(actionType, itemIn == null ? "" : itemIn.toString(), amount, 1F);
    }

    public RequirementItem(IOType actionType, String itemKey, int amount) {
        this(actionType, itemKey, amount, 1F);
    }

    public RequirementItem(IOType actionType, String itemKey, int amount, float chance) {
        this.ioType = actionType;
        this.rawId = itemKey;
        this.amount = amount;
        // The chance is clamped into 0..1. For example, 1.5 becomes 1 and -0.2 becomes 0.
        this.chance = Math.max(0F, Math.min(1F, chance));
        // Resolve once, here, so matching and counting never re-resolve. An unresolvable id
        // matches nothing and emits nothing.
        Item resolvedItem = null;
        TagKey<Item> resolvedItemTag = null;
        String note = null;

        // An item tag written in the id (`tag:...`): matched by tag membership.
        if (itemKey.startsWith("tag:")) {
            // substring(4) drops the "tag:" prefix. If the rest does not parse, no tag is set
            // here.
            ResourceLocation tagId = ResourceLocation.m_135820_(itemKey.substring(4));
            if (tagId != null) {
                resolvedItemTag = ItemTags.create(tagId);
            }
        }
        // 1) Exact registry id.
        ResourceLocation loc = ResourceLocation.m_135820_(itemKey);
        if (loc != null) {
            resolvedItem = ForgeRegistries.ITEMS.getValue(loc);
        }
        // Items.f_41852_ counts as unresolved, the same as null, so the later fallbacks still run.
        if ((resolvedItem == null || resolvedItem == Items.f_41852_) && itemKey.contains("@")) {
            // 2) Legacy 'id@meta' id mapped to a concrete item.
            loc = ItemMetadataShim.itemFor(itemKey);
            if (loc != null) {
                resolvedItem = ForgeRegistries.ITEMS.getValue(loc);
                note = "metadata -> " + loc;
            }
        }
        if ((resolvedItem == null || resolvedItem == Items.f_41852_) && ItemTagShim.isOreDictName(itemKey)) {
            // 3) Ore-dictionary name -- no concrete item -> tag-matched.
            resolvedItemTag = ItemTagShim.tagFor(itemKey);
            if (resolvedItemTag != null) {
                note = "ore-dict -> tag #" + resolvedItemTag.f_203868_();
            }
        }
        // The alias table is consulted only when neither an item nor a tag has been found.
        if ((resolvedItem == null || resolvedItem == Items.f_41852_) && resolvedItemTag == null) {
            // 4) Explicit registry-rename alias (legacy id -> current item).
            String alias = ITEM_ALIASES.get(itemKey);
            if (alias != null) {
                resolvedItem = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(alias));
                note = "renamed -> " + alias;
            }
        }
        // Items.f_41852_ is never stored. Such an id leaves resolved null.
        this.resolved = resolvedItem == Items.f_41852_ ? null : resolvedItem;
        this.resolvedTag = resolvedItemTag;
        // Resolution remap note, or null for an exact match.
        this.resolutionNote = note;
    }

    @Override
    public IOType getIOType() {
        return ioType;
    }

    /** The raw registry id this requirement was constructed with. */
    public String getRawId() {
        return rawId;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * @return the probability (0..1) in which this requirement is relevant in each run.
     */
    public float getChance() {
        return chance;
    }

    public boolean isGuaranteed() {
        return this.chance >= 1F;
    }

    /**
     * @return the resolved item this requirement consumes, or {@code null} when the id named a
     *         tag-only entry (see {@link #getTag()}) or resolved to nothing.
     */
    public Item getItem() {
        return resolved;
    }

    /**
     * @return the item <b>tag</b> this requirement matches, or {@code null} when none was
     *         resolved. An ore-dictionary name or an explicit {@code tag:...} id resolves here.
     */
    public TagKey<Item> getTag() {
        return resolvedTag;
    }

    /**
     * @return the remap/resolution note (e.g. {@code "renamed -> ..."}, {@code "metadata -> ..."},
     *         {@code "ore-dict -> tag #..."}), or {@code null} when the id resolved verbatim or not at all.
     */
    public String getResolutionNote() {
        return resolutionNote;
    }

    /** @return true iff this requirement will ever match something (a concrete item OR a tag that resolves). */
    public boolean isResolvable() {
        return resolved != null || resolvedTag != null;
    }

    /** @return true iff the given stack is what this requirement consumes (item, or any item in the tag). */
    public boolean matches(ItemStack stack) {
        if (stack.m_41619_()) return false;
        boolean typeMatches;
        if (resolved != null) {
            typeMatches = stack.m_41720_() == resolved; // compare Item, not ItemStack -- stack may be any size
        } else if (resolvedTag != null) {
            typeMatches = stack.m_204117_(resolvedTag);
        } else {
            typeMatches = false;
        }
        if (!typeMatches) return false;
        // An exact-NBT requirement only matches a stack carrying the same component.
        return nbt.pattern() == null || nbt.matches(stack.m_41783_());
    }

    /**
     * Sets (or clears, when {@code null}) the per-stack check applied by
     * {@link #matches(MachineContext, ItemStack)}.
     *
     * @param checker the per-live-stack check, or {@code null} for no extra constraint
     */
    public void setItemChecker(@Nullable ItemRequirementChecker checker) {
        this.itemChecker = checker;
    }

    /** Appends an inline item-requirement modifier to this requirement. */
    public void addItemModifier(@Nullable ItemRequirementModifier modifier) {
        if (modifier != null) itemModifiers.add(modifier);
    }

    /** True when this requirement carries any item-requirement modifier. */
    public boolean hasItemModifiers() {
        return !itemModifiers.isEmpty();
    }

    /**
     * Runs this requirement's {@link #itemModifiers} over a fresh copy of {@code base}, returning
     * the transformed result. A failing modifier logs and yields {@link ItemStack#EMPTY}. Identity
     * pass-through when {@code base} is null or empty or there are no modifiers.
     *
     * @param context the machine context whose controller is handed to the modifiers
     * @param base    the source stack this requirement would consume/produce
     */
    public ItemStack modifiedStack(MachineContext context, ItemStack base) {
        // On pass-through the caller's own base is returned, not a copy.
        if (base == null || base.m_41619_() || itemModifiers.isEmpty()) return base;
        TileController controller = controller(context);
        ItemStack current = base.m_41777_(); // never mutate the caller's stack
        for (ItemRequirementModifier modifier : itemModifiers) {
            try {
                // Each modifier gets its own copy. A null result skips that modifier and keeps the
                // previous stack.
                ItemStack next = modifier.apply(controller, current.m_41777_());
                if (next != null) current = next.m_41777_();
            } catch (Throwable thr) {
                Modularmachinery.LOG.warn(
                    "[MMCE] item requirement modifier failed", thr);
                // One failure discards the whole chain, including the results of modifiers that
                // already ran.
                return ItemStack.f_41583_;
            }
        }
        return current;
    }

    /**
     * The item stack an INPUT of this requirement consumes, built from {@link #amount} of the
     * base item with every modifier applied. With no modifiers it is the plain
     * {@link #amount}-of-base stack.
     */
    public ItemStack inputStack(MachineContext context) {
        // An input's base is the full amount. An output's base is a single unit, which
        // outputAmount later multiplies by amount.
        ItemStack base = asModifierBaseStack(amount);
        return modifiedStack(context, base);
    }

    /**
     * The item stack an OUTPUT of this requirement produces for a single unit, with every
     * modifier applied. Empty means the modifiers produced no item.
     */
    public ItemStack outputStack(MachineContext context) {
        ItemStack base = asModifierBaseStack(1);
        return modifiedStack(context, base);
    }

    /**
     * Total items this OUTPUT emits per process run once its modifiers are applied:
     * {@link #amount} times the size of {@link #outputStack}. Zero when the modifiers emit nothing.
     */
    public long outputAmount(MachineContext context) {
        ItemStack out = outputStack(context);
        if (out.m_41619_() || out.m_41613_() <= 0) return 0L;
        // For example, amount 4 with a modifier turning the unit into a stack of 2 gives 8 items
        // per run.
        return (long) amount * out.m_41613_();
    }

    /**
     * Total items this INPUT requires per process run once its modifiers are applied. With no
     * modifiers it is the literal {@link #amount}.
     */
    public long inputAmount(MachineContext context) {
        ItemStack in = inputStack(context);
        // The modified stack's size is used as it stands, not multiplied. For example, amount 4
        // doubled by a modifier needs 8, not 32.
        return (!in.m_41619_() && in.m_41613_() > 0) ? in.m_41613_() : 0L;
    }

    /**
     * Builds a {@code count}-sized stack (at least 1) for the item/tag this requirement resolves
     * to, used as the modifier base. Tags yield a stack of the member item with the smallest
     * registry key, so the choice is stable.
     */
    private ItemStack asModifierBaseStack(int count) {
        ItemStack direct = asStack();
        if (!direct.m_41619_()) {
            // The count is floored at 1 so the modifiers always see a non-zero stack.
            direct.m_41764_(Math.max(1, count)); // re-count to the demand
            return direct;
        }
        if (resolvedTag == null) return ItemStack.f_41583_;
        ITagManager<Item> tagManager = ForgeRegistries.ITEMS.tags();
        // The tag member whose registry key string sorts lowest is chosen, so the same item is
        // picked on every call. A null tag manager or an empty tag gives no member.
        Item member = tagManager == null ? null : tagManager.getTag(resolvedTag).stream()
            .min(Comparator.comparing(item -> ForgeRegistries.ITEMS.getKey(item).toString()))
            .orElse(null);
        if (member == null) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(member, Math.max(1, count));
        stack.m_41751_(this.nbt.output());
        return stack;
    }

    /**
     * The stack this requirement represents for display, carrying the display component.
     * Requirements without a concrete item resolution return {@link ItemStack#EMPTY}.
     */
    public ItemStack asDisplayStack() {
        ItemStack display = asStack();
        if (!display.m_41619_()) display.m_41751_(nbt.display());
        return display;
    }

    /**
     * Whether the given live stack satisfies this requirement: the type match (or, with
     * modifiers, the modified input's item and NBT), followed by the {@link #itemChecker} if set.
     * A checker error is treated as a rejection.
     */
    public boolean matches(MachineContext context, ItemStack stack) {
        // With modifiers, the stack is compared against the modified input stack by item and
        // NBT; the stack's own size is not compared here.
        if (!itemModifiers.isEmpty()) {
            // Only the item and, when the demanded stack carries NBT, the NBT are compared. The
            // live stack's size is counted elsewhere.
            ItemStack demanded = inputStack(context);
            if (demanded.m_41619_() || demanded.m_41720_() != stack.m_41720_()) return false;
            if (demanded.m_41783_() != null && !ItemStack.m_150942_(demanded, stack)) return false;
        } else if (!matches(stack)) {
            return false;
        }
        if (itemChecker == null) return true;
        try {
            // The checker receives a copy, so it cannot alter the handler's live stack. Its
            // controller argument may be null.
            return itemChecker.test(controller(context), stack.m_41777_());
        } catch (Throwable thr) {
            Modularmachinery.LOG.warn(
                "[MMCE] item requirement checker failed", thr);
            return false;
        }
    }

    @Nullable
    private static TileController controller(MachineContext context) {
        // Null when there is no level, or when the block entity at the controller position is not
        // a TileController.
        if (context == null || context.getLevel() == null) return null;
        BlockEntity tile =
            context.getLevel().m_7702_(context.getControllerPos());
        return tile instanceof TileController ? (TileController) tile : null;
    }

    /** An {@link #amount}-sized stack of the resolved item, or EMPTY when the requirement has no concrete item. */
    public ItemStack asStack() {
        if (resolved == null) return ItemStack.f_41583_;
        ItemStack out = new ItemStack(resolved, amount);
        out.m_41751_(nbt.output()); // bake the recipe-defined component into any produced output
        return out;
    }

    @Override
    public int getParallelism() {
        return this.parallelism;
    }

    @Override
    public void setParallelism(int parallelism) {
        // Ignored while the requirement is excluded, so an excluded requirement stays at 1.
        if (!this.parallelizeUnaffected) {
            this.parallelism = parallelism;
        }
    }

    @Override
    public boolean isParallelizeUnaffected() {
        return this.parallelizeUnaffected;
    }

    /**
     * Marks this requirement as excluded from parallelization.
     */
    @Override
    public void setParallelizeUnaffected(boolean unaffected) {
        this.parallelizeUnaffected = unaffected;
        // Excluding resets any parallelism already set back to 1.
        if (this.parallelizeUnaffected) {
            this.parallelism = 1;
        }
    }

    /**
     * Largest parallelism, up to {@code limit}, that the available inputs or the free output room
     * can support. Inputs needing a plan (durability or siblings that require one) are sized by a
     * binary search over {@link ItemInputPlan}.
     */
    @Override
    public int getMaxParallelism(MachineContext context, int limit, List<Requirement> siblings) {
        // With the output check ignored, room never limits parallelism.
        if (this.ioType == IOType.OUTPUT && isIgnoreOutputCheck()) {
            return limit;
        }
        if (!isResolvable()) {
            return 0;
        }
        // && binds tighter than ||. The plan is used when this input consumes durability or when a
        // sibling requires a plan.
        boolean toolPlan = this.consumeDurability > 0 || siblings != null && ItemInputPlan.requiresPlan(siblings);
        if (this.ioType == IOType.INPUT && toolPlan) {
            // The plan is sized over all siblings plus this requirement, and this requirement is
            // added only once.
            List<Requirement> candidates = new ArrayList<>(siblings == null ? List.of() : siblings);
            if (!candidates.contains(this)) {
                candidates.add(this);
            }
            int lo = 0;
            // A negative limit is treated as 0.
            int hi = Math.max(0, limit);
            while (lo < hi) {
                // The upper midpoint is computed in long arithmetic, so lo = mid always advances
                // the search. For example, lo 0 and hi 1 gives mid 1. The search assumes that if
                // mid runs are plannable, every smaller count is too.
                int mid = lo + (int) ((((long) hi - (long) lo) + 1L) / 2L);
                if (ItemInputPlan.plan(context, candidates, mid, false).valid()) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            return lo;
        }
        if (this.parallelizeUnaffected) {
            // All or nothing: either the full limit is allowed, or 0 when a single run cannot
            // start.
            return canStart(context) ? limit : 0;
        }
        // A non-positive amount places no limit on parallelism.
        if (this.amount <= 0) {
            return limit;
        }
        long available = this.ioType == IOType.INPUT ? countAvailable(context) : countSpareRoom(context);
        long perRun = this.ioType == IOType.INPUT ? inputAmount(context) : outputAmount(context);
        if (available <= 0L) {
            return 0;
        }
        if (perRun <= 0L) {
            return limit;
        }
        // Runs are capped at the available count divided by the per-run count, and by limit. For
        // example, 50 available, 8 per run and limit 10 give 6. Fewer than one run's worth gives 0.
        return (int) Math.max(0L, Math.min(limit, available / perRun));
    }

    @Override
    public boolean canStart(MachineContext ctx) {
        if (!isResolvable()) return false;
        if (this.ioType == IOType.INPUT) {
            if (consumeDurability > 0) {
                // A durability-consuming input can start only if a one-run plan is valid.
                return ItemInputPlan.plan(ctx, java.util.List.of(this), 1, false).valid();
            }
            // The availability gate keys on the modifier-applied amount. Absent modifiers:
            // inputAmount(ctx) == amount.
            long need = inputAmount(ctx);
            return countAvailable(ctx) >= need;
        }
        // OUTPUT: can start if there's room for the output
        if (this.ioType == IOType.OUTPUT && isIgnoreOutputCheck()) {
            return true;
        }
        return countSpareRoom(ctx) >= outputAmount(ctx);
    }

    @Override
    public boolean canFinish(MachineContext ctx) {
        // Finishing rechecks exactly the start conditions.
        return canStart(ctx);
    }

    @Override
    public boolean canEmit(MachineContext ctx, int parallelism) {
        if (this.ioType == IOType.OUTPUT && isIgnoreOutputCheck()) {
            return true;
        }
        if (this.ioType == IOType.OUTPUT && isResolvable()) {
            // Parallelism below 1 counts as a single copy.
            int copies = Math.max(1, parallelism);
            return countSpareRoom(ctx) >= outputAmount(ctx) * copies;
        }
        // Inputs, and outputs that resolve to nothing, fall back to canFinish.
        return canFinish(ctx);
    }

    public long countAvailable(MachineContext ctx) {
        long total = 0;
        // Only INPUT-kind handlers of this selector are counted. Every matching stack counts in
        // full.
        for (IItemHandler h : ctx.forSelector(getSelectorTag()).capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.INPUT)) {
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack s = h.getStackInSlot(i);
                if (matches(ctx, s)) {
                    total += s.m_41613_();
                }
            }
        }
        return total;
    }

    public long countSpareRoom(MachineContext ctx) {
        long total = 0;
        ItemStack out = outputStack(ctx);
        if (out.m_41619_()) {
            return 0L;
        }
        for (IItemHandler h : ctx.forSelector(getSelectorTag()).capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.OUTPUT)) {
            for (int i = 0; i < h.getSlots(); i++) {
                // Simulates inserting Integer.MAX_VALUE of the unit stack, so the amount accepted
                // is MAX minus the remainder. For example, a slot that takes 64 adds 64. Nothing
                // is inserted.
                ItemStack rem = h.insertItem(i, out.m_255036_(Integer.MAX_VALUE), true);
                total += (Integer.MAX_VALUE) - rem.m_41613_();
            }
        }
        return total;
    }

    /**
     * Reserves output room for up to {@code demand} items across this requirement's output
     * handlers, stacking on top of what {@code reserved} already records per handler and slot.
     * The reservations are committed to {@code reserved} only when the whole demand fits.
     *
     * @return how many of {@code demand} items found room
     */
    public long reserveOutput(MachineContext ctx, long demand, IdentityHashMap<IItemHandler, Map<Integer, ItemStack>> reserved) {
        ItemStack one = outputStack(ctx);
        if (one.m_41619_()) {
            return 0L;
        }
        long left = demand;
        IdentityHashMap<IItemHandler, Map<Integer, ItemStack>> staged = new IdentityHashMap<>();
        for (IItemHandler h : ctx.forSelector(getSelectorTag()).capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.OUTPUT)) {
            // Reservations are keyed by handler identity, then by slot index.
            Map<Integer, ItemStack> have = reserved.getOrDefault(h, Map.of());
            for (int i = 0; i < h.getSlots() && left > 0; i++) {
                ItemStack previous = have.getOrDefault(i, ItemStack.f_41583_);
                // Stacks on a slot reserved for another stack are never mixed.
                if (!previous.m_41619_() && !ItemStack.m_150942_(previous, one)) {
                    continue; // slot already reserved for a different stack
                }
                int previousCount = previous.m_41613_();
                // The existing reservation is asked for again, since the simulation does not know
                // about it. For example, with 10 reserved, 5 left and a remainder of 3 on ask 15,
                // room is min(5, 15 - 3 - 10) = 2.
                long capacity = previousCount + left; // this craft plus what is already reserved here
                int ask = (int) Math.min(Integer.MAX_VALUE, capacity);
                ItemStack rest = h.insertItem(i, one.m_255036_(ask), true);
                // what the simulated insert accepts beyond the existing reservation is this craft's room
                long room = Math.min(left, Math.max(0L, (long) ask - rest.m_41613_() - previousCount));
                if (room > 0) {
                    staged.computeIfAbsent(h, k -> new HashMap<>()).put(i, one.m_255036_(previousCount + (int) room));
                    left -= room;
                }
            }
        }
        // Reservations are committed only when the whole demand fits. A partial fit leaves
        // reserved unchanged but still returns the partial count.
        if (left == 0) {
            staged.forEach((h, slots) -> reserved.computeIfAbsent(h, k -> new HashMap<>()).putAll(slots));
        }
        return demand - left;
    }

    @Override
    public String describe() {
        String suffix = resolutionNote != null ? " [" + resolutionNote + "]" : "";
        String unresolved = isResolvable() ? "" : " [UNRESOLVED]";
        return this.amount + " x " + this.rawId + " (" + this.ioType + ")" + suffix + unresolved;
    }

    @Override
    public String typeId() {
        return "modularmachinery:item";
    }

    /**
     * Returns a scaled copy: either the chance or the count is scaled, the count being rounded
     * to an integer and floored at 0. {@code this} is never mutated.
     */
    @Override
    public garsavel.modularmachinery.common.crafting.Requirement scaled(float factor, int mode, IOType only, boolean chance) {
        // A requirement of another IOType is returned as is, not copied.
        if (only != null && only != this.ioType) {
            return this;
        }
        RequirementItem scaledCopy;
        if (chance) {
            // Only the chance is scaled. The copy reuses the same checker and modifier objects,
            // but in its own list.
            scaledCopy = new RequirementItem(this.ioType, this.rawId, this.amount, Requirement.apply(this.chance, factor, mode)).withNbt(this.nbt).withConsumeDurability(this.consumeDurability);
            scaledCopy.itemChecker = this.itemChecker;
            scaledCopy.itemModifiers.addAll(this.itemModifiers);
            return copySelectorTo(scaledCopy);
        }
        // The scaled count is rounded to the nearest integer, and a negative result becomes 0.
        int scaledAmount = Math.max(0, Math.round(Requirement.apply(this.amount, factor, mode)));
        scaledCopy = new RequirementItem(this.ioType, this.rawId, scaledAmount, this.chance).withNbt(this.nbt).withConsumeDurability(this.consumeDurability);
        scaledCopy.itemChecker = this.itemChecker;
        scaledCopy.itemModifiers.addAll(this.itemModifiers);
        return copySelectorTo(scaledCopy);
    }

    /** Legacy item ids -> current canonical item ids. */
    private static final Map<String, String> ITEM_ALIASES = Map.ofEntries(
        Map.entry("minecraft:wool", "minecraft:white_wool"),
        Map.entry("minecraft:carpet", "minecraft:white_carpet"),
        Map.entry("minecraft:stained_glass", "minecraft:white_stained_glass"),
        Map.entry("minecraft:stained_glass_pane", "minecraft:white_stained_glass_pane"),
        Map.entry("minecraft:stained_hardened_clay", "minecraft:white_terracotta"),
        Map.entry("minecraft:hardened_clay", "minecraft:terracotta"),
        Map.entry("minecraft:concrete", "minecraft:white_concrete"),
        Map.entry("minecraft:concrete_powder", "minecraft:white_concrete_powder"),
        Map.entry("minecraft:planks", "minecraft:oak_planks"),
        Map.entry("minecraft:log", "minecraft:oak_log"),
        Map.entry("minecraft:log2", "minecraft:dark_oak_log"),
        Map.entry("minecraft:sapling", "minecraft:oak_sapling"),
        Map.entry("minecraft:leaves", "minecraft:oak_leaves"),
        Map.entry("minecraft:fence", "minecraft:oak_fence"),
        Map.entry("minecraft:fence_gate", "minecraft:oak_fence_gate"),
        Map.entry("minecraft:wooden_door", "minecraft:oak_door"),
        Map.entry("minecraft:trapdoor", "minecraft:oak_trapdoor"),
        Map.entry("minecraft:wooden_slab", "minecraft:oak_slab"),
        Map.entry("minecraft:stone_slab", "minecraft:smooth_stone_slab"),
        Map.entry("minecraft:red_flower", "minecraft:poppy"),
        Map.entry("minecraft:yellow_flower", "minecraft:dandelion"),
        Map.entry("minecraft:web", "minecraft:cobweb"),
        Map.entry("minecraft:waterlily", "minecraft:lily_pad"),
        Map.entry("minecraft:brick_block", "minecraft:bricks"),
        Map.entry("minecraft:nether_brick", "minecraft:netherbrick"),
        Map.entry("minecraft:red_nether_brick", "minecraft:red_nether_bricks"),
        Map.entry("minecraft:noteblock", "minecraft:note_block"),
        Map.entry("minecraft:magma", "minecraft:magma_block"),
        Map.entry("minecraft:deadbush", "minecraft:dead_bush"),
        Map.entry("minecraft:snow_layer", "minecraft:snow"),
        Map.entry("minecraft:grass", "minecraft:grass_block"),
        Map.entry("minecraft:silver_glazed_terracotta", "minecraft:light_gray_glazed_terracotta")
    );
}
