// Stand-in for AE2 (appeng.crafting.pattern.EncodedPatternItem): a processing pattern item; inputs and outputs live in its NBT.
package appeng.crafting.pattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class EncodedPatternItem extends Item {
    public EncodedPatternItem(Item.Properties properties) {
        super(properties);
    }

    public ItemStack encode(GenericStack[] inputs, GenericStack[] outputs) {
        ItemStack stack = new ItemStack(this);
        CompoundTag tag = stack.m_41784_();
        tag.m_128365_("in", write(inputs));
        tag.m_128365_("out", write(outputs));
        return stack;
    }

    /** Null unless the stack has at least one input and one output. */
    @Nullable
    public IPatternDetails decode(ItemStack stack) {
        // AE2's decode also takes the level and whether to try recovering a broken pattern; this
        // stub goes by the stack's tag alone.
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;
        GenericStack[] in = read(tag.m_128437_("in", 10)), out = read(tag.m_128437_("out", 10));
        AEItemKey definition = AEItemKey.of(stack);
        return in.length == 0 || out.length == 0 || definition == null ? null : new Details(definition, in, out);
    }

    private static ListTag write(GenericStack[] stacks) {
        ListTag list = new ListTag();
        for (GenericStack stack : stacks) if (stack != null && stack.amount() > 0) list.add(stack.writeTag());
        return list;
    }

    private static GenericStack[] read(ListTag list) {
        List<GenericStack> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            GenericStack stack = GenericStack.readTag(list.m_128728_(i));
            if (stack != null && stack.amount() > 0) out.add(stack);
        }
        return out.toArray(GenericStack[]::new);
    }

    /** Patterns are equal when they were decoded from equal pattern items. */
    private record Details(AEItemKey definition, GenericStack[] inputs, GenericStack[] outputs) implements IPatternDetails {
        @Override public GenericStack[] getInputs() { return inputs.clone(); }
        @Override public GenericStack[] getOutputs() { return outputs.clone(); }
        @Override public boolean equals(Object o) { return o instanceof Details d && d.definition.equals(definition); }
        @Override public int hashCode() { return definition.hashCode(); }
    }
}
