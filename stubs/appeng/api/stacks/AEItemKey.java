// Stand-in for AE2's API (appeng.api.stacks.AEItemKey): an item with its NBT, without a count.
package appeng.api.stacks;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class AEItemKey extends AEKey {
    static final AEKeyType TYPE = new AEKeyType(new ResourceLocation("ae2", "i"), 8) {
        @Override
        public AEKey loadKeyFromTag(CompoundTag tag) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
            Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
            return of(new ItemStack(item, 1), tag.m_128441_("tag") ? tag.m_128469_("tag") : null);
        }
    };

    private final Item item;
    @Nullable
    private final CompoundTag tag;

    private AEItemKey(Item item, @Nullable CompoundTag tag) {
        this.item = item;
        this.tag = tag;
    }

    /** The key of a stack, or null for an empty stack. */
    @Nullable
    public static AEItemKey of(ItemStack stack) {
        return stack == null || stack.m_41619_() ? null : of(stack, stack.m_41783_());
    }

    @Nullable
    private static AEItemKey of(ItemStack stack, @Nullable CompoundTag tag) {
        return stack.m_41619_() ? null : new AEItemKey(stack.m_41720_(), tag == null ? null : tag.m_6426_());
    }

    public ItemStack toStack(int count) {
        if (count <= 0) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(item, count);
        if (tag != null) stack.m_41751_(tag.m_6426_());
        return stack;
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag out = new CompoundTag();
        out.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(item).toString());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEItemKey other && other.item == item && Objects.equals(other.tag, tag);
    }

    @Override
    public int hashCode() {
        return item.hashCode() * 31 + Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        return BuiltInRegistries.f_257033_.m_7981_(item) + (tag == null ? "" : tag.toString());
    }
}
