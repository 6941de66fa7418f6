/*
 * Machine component that only carries a provider name fixed at construction; subclasses pass a
 * fixed name for each provider kind.
 */
package garsavel.modularmachinery.common.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlockModularMagicPlaceholder extends BlockMachineComponent {

    private final String providerName;

    public BlockModularMagicPlaceholder(BlockBehaviour.Properties properties, String providerName) {
        super(properties);
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }
}
