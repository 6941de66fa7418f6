/*
 * Machine component block that stores a name given at construction and exposes it through
 * getUpstreamName. Its tooltip adds one translated placeholder line after the inherited lines.
 */
package garsavel.modularmachinery.common.block;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlockMEPlaceholder extends BlockMachineComponent {

    /**
     * Set once in the constructor and never changed; it is not checked for null or empty.
     */
    private final String upstreamName;

    public BlockMEPlaceholder(BlockBehaviour.Properties properties, String upstreamName) {
        super(properties);
        this.upstreamName = upstreamName;
    }

    public String getUpstreamName() {
        return upstreamName;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.modularmachinery.me_placeholder"));
    }
}
