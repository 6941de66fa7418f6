/*
 * Declares a casing block with a CasingType state property. The property is registered in the
 * state definition, and PLAIN is set as the default value.
 */
package garsavel.modularmachinery.common.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BlockCasing extends BlockMachineComponent {
    private static final EnumProperty<CasingType> CASING = CasingType.createProperty();

    public BlockCasing(BlockBehaviour.Properties properties) {
        super(properties);
        // The default has to name a value of a property added in the state definition below, or
        // setting it fails.
        m_49959_(f_49792_.m_61090_().m_61124_(CASING, CasingType.PLAIN));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this registration the CASING property would not exist on this block's states.
        builder.m_61104_(CASING);
    }
}
