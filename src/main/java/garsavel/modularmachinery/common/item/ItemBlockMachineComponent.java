package garsavel.modularmachinery.common.item;

import garsavel.modularmachinery.common.block.BlockMachineComponent;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Block item of the machine components. The variant comes from the stack's "BlockStateTag" (the
 * block reads it again on placement), and the tooltip is the block's tip lines for that variant.
 */
public class ItemBlockMachineComponent extends BlockItem {

    public ItemBlockMachineComponent(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        if (!(m_40614_() instanceof BlockMachineComponent component)) {
            return;
        }
        BlockState state = component.m_49966_();
        Property<?> variant = BlockMachineComponent.variantProperty(state);
        String tierName = "";
        if (variant != null) {
            // A stack without the tag, or with an unknown value, describes the default variant.
            CompoundTag tag = stack.m_41737_("BlockStateTag");
            state = withTier(state, variant, tag == null ? "" : tag.m_128461_(variant.m_61708_()));
            tierName = tierName(state, variant);
        }
        tooltip.addAll(component.tipLines(state, tierName));
    }

    private static <T extends Comparable<T>> BlockState withTier(BlockState state, Property<T> property, String name) {
        return property.m_6215_(name).map(value -> state.m_61124_(property, value)).orElse(state);
    }

    private static <T extends Comparable<T>> String tierName(BlockState state, Property<T> property) {
        return property.m_6940_(state.m_61143_(property));
    }
}
