// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.ItemStack): an item, a count and an optional NBT tag (damage lives in the tag).
package net.minecraft.world.item;

import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack extends net.minecraftforge.common.capabilities.CapabilityProvider<ItemStack> implements net.minecraftforge.common.extensions.IForgeItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        super(ItemStack.class);
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** The stack saved in the tag ("id", "Count", optional "tag"); empty for an unknown id. */
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(id);
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(m_41720_()).toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public boolean m_41619_() { return item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public boolean m_150930_(Item other) { return m_41720_() == other; }
    public boolean m_204117_(TagKey<Item> key) { return m_41720_().m_204114_().m_203656_(key); }

    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int count) { this.count = count; }
    public void m_41769_(int amount) { m_41764_(count + amount); }
    public void m_41774_(int amount) { m_41769_(-amount); }
    public int m_41741_() { return m_41720_().m_41459_(); }
    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); }

    /** Takes up to amount items off into a new stack. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack split = m_255036_(taken);
        m_41774_(taken);
        return split;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
    public void m_41751_(CompoundTag tag) { this.tag = tag; }
    public CompoundTag m_41737_(String key) { return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null; }
    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, 10)) return tag.m_128469_(key);
        CompoundTag element = new CompoundTag();
        m_41700_(key, element);
        return element;
    }
    public void m_41700_(String key, Tag element) { m_41784_().m_128365_(key, element); }

    public int m_41776_() { return m_41720_().m_41462_(); }
    public boolean m_41763_() { return !m_41619_() && m_41776_() > 0 && (tag == null || !tag.m_128471_("Unbreakable")); }
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    /**
     * Uses the stack on a block (the item's useOn). As Forge does, a block placed by a player is
     * announced with an EntityPlaceEvent, the stack shown as it was before the use; when that is
     * cancelled the block and the stack are put back.
     */
    public net.minecraft.world.InteractionResult m_41661_(net.minecraft.world.item.context.UseOnContext context) {
        net.minecraft.world.entity.player.Player player = context.m_43723_();
        net.minecraft.world.level.Level level = context.m_43725_();
        // Unlike the game, no use statistic is counted and adventure-mode CanPlaceOn limits are
        // not checked. Forge's capture of every block an item places is narrowed here to the one
        // target of a BlockItem.
        if (level.m_5776_() || player == null || !(m_41720_() instanceof BlockItem)) return m_41720_().m_6225_(context);
        net.minecraft.core.BlockPos target = new net.minecraft.world.item.context.BlockPlaceContext(context).m_8083_();
        net.minecraftforge.common.util.BlockSnapshot snapshot = net.minecraftforge.common.util.BlockSnapshot.create(level.m_46472_(), level, target);
        net.minecraft.world.level.block.state.BlockState against = level.m_8055_(context.m_8083_());
        int countBefore = m_41613_();
        CompoundTag tagBefore = tag == null ? null : tag.m_6426_();
        net.minecraft.world.InteractionResult result = m_41720_().m_6225_(context);
        if (result.m_19077_() && level.m_8055_(target) != snapshot.getReplacedBlock()) {
            int countAfter = m_41613_();
            CompoundTag tagAfter = tag;
            m_41764_(countBefore);
            m_41751_(tagBefore);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(snapshot, against, player))) {
                snapshot.restore();
                return net.minecraft.world.InteractionResult.FAIL;
            }
            m_41764_(countAfter);
            m_41751_(tagAfter);
        }
        return result;
    }

    /** Whether breaking the state with this stack drops it. */
    public boolean m_41735_(BlockState state) { return m_41720_().m_8096_(state); }

    /** Adds an enchantment entry ({id, lvl}) to the "Enchantments" list. */
    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_("Enchantments", 9)) root.m_128365_("Enchantments", new ListTag());
        ListTag list = root.m_128437_("Enchantments", 10);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", enchantment.id());
        entry.m_128376_("lvl", (short) level);
        list.add(entry);
    }

    /** The name shown for the stack (the item's name for this stack). */
    public Component m_41786_() { return m_41720_().m_7626_(this); }

    /** The tooltip: the name, then the item's lines; Forge's ItemTooltipEvent may change the list. */
    public java.util.List<Component> m_41651_(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.TooltipFlag flag) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        // The name ignores a custom display name, which the game's getHoverName shows.
        lines.add(m_41786_());
        // Only the name, the item's own lines and, for advanced tooltips, the id are listed; the
        // game also adds enchantments, attribute modifiers, durability and other lines.
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        if (flag.m_7050_()) lines.add(Component.m_237113_(BuiltInRegistries.f_257033_.m_7981_(m_41720_()).toString()));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    /**
     * Always empty; the game asks the item, so a bundle shows its contents.
     */
    public Optional<TooltipComponent> m_150921_() { return Optional.empty(); }

    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        // Forge also requires matching capabilities here.
        return a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag);
    }

    /** Same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
