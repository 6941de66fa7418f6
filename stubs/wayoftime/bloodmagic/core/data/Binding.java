// Stand-in for Blood Magic's item binding (wayoftime.bloodmagic.core.data.Binding): the owner an orb is bound to.
package wayoftime.bloodmagic.core.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class Binding {
    private final UUID uuid;
    private final String name;

    public Binding(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getOwnerId() {
        return uuid;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", uuid);
        tag.m_128359_("name", name);
        return tag;
    }

    /** The binding stored under "binding" in the stack's tag, or null when it has none. */
    public static Binding fromStack(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_("binding")) {
            return null;
        }
        CompoundTag binding = tag.m_128469_("binding");
        return binding.m_128403_("id") ? new Binding(binding.m_128342_("id"), binding.m_128461_("name")) : null;
    }
}
