/*
 * Registers the modularmagic provider blocks in a deferred register under their own namespace,
 * separate from modularmachinery. Some ids get a working provider block set up through constructor
 * arguments, while others get BlockModularMagicPlaceholder, which is given its own id. The two
 * helper methods cover the BlockModularMagicPlaceholder and blood magic cases. Every block is
 * built lazily by its supplier, and RegistryModularMagicItems later finds these blocks by the same
 * namespace and ids.
 */
package garsavel.modularmachinery.common.registry;

import garsavel.modularmachinery.common.block.BlockAstralProvider;
import garsavel.modularmachinery.common.block.BlockAuraProvider;
import garsavel.modularmachinery.common.block.BlockBloodMagicProvider;
import garsavel.modularmachinery.common.block.BlockManaProvider;
import garsavel.modularmachinery.common.block.BlockModularMagicPlaceholder;
import garsavel.modularmachinery.common.block.BlockRainbowProvider;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RegistryModularMagicBlocks {
    private static final String NAMESPACE = "modularmagic";

    /**
     * Declared above every block field because static initializers run top to bottom;
     * placeholder() and blood() would see a null BLOCKS if it came later.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, NAMESPACE);

    private RegistryModularMagicBlocks() {}

    /**
     * The id is passed into the block as well as used for registration, so each
     * BlockModularMagicPlaceholder carries the provider id it was registered under.
     */
    private static RegistryObject<Block> placeholder(String name) {
        return BLOCKS.register(name, () -> new BlockModularMagicPlaceholder(RegistryBlocks.componentProperties(), name));
    }

    /**
     * Both aspect ids get BlockModularMagicPlaceholder blocks, as do the grid and impetus pairs
     * further down.
     */
    public static final RegistryObject<Block> blockAspectProviderInput = placeholder("blockaspectproviderinput");
    public static final RegistryObject<Block> blockAspectProviderOutput = placeholder("blockaspectprovideroutput");

    // Astral provider kinds: 0 = starlight input, 1 = starlight output, 2 = constellation
    public static final RegistryObject<Block> blockStarlightProviderInput = BLOCKS.register("blockstarlightproviderinput",
            () -> new BlockAstralProvider(RegistryBlocks.componentProperties(),
                    0));
    public static final RegistryObject<Block> blockStarlightProviderOutput = BLOCKS.register("blockstarlightprovideroutput",
            () -> new BlockAstralProvider(RegistryBlocks.componentProperties(),
                    1));
    public static final RegistryObject<Block> blockConstellationProvider = BLOCKS.register("blockconstellationprovider",
            () -> new BlockAstralProvider(RegistryBlocks.componentProperties(),
                    2));

    /**
     * The boolean is true for the input id and false for the output id, the same pairing the mana
     * providers use below.
     */
    public static final RegistryObject<Block> blockAuraProviderInput = BLOCKS.register("blockauraproviderinput",
            () -> new BlockAuraProvider(RegistryBlocks.componentProperties(), true));
    public static final RegistryObject<Block> blockAuraProviderOutput = BLOCKS.register("blockauraprovideroutput",
            () -> new BlockAuraProvider(RegistryBlocks.componentProperties(), false));

    /**
     * In the calls below, life is true exactly for the life essence ids and false for the will
     * ids, and input is true exactly for the input ids. For example,
     * blood("blocklifeessenceproviderinput", true, true) gives a life essence input block.
     */
    private static RegistryObject<Block> blood(String id, boolean life, boolean input) {
        return BLOCKS.register(id, () -> new BlockBloodMagicProvider(RegistryBlocks.componentProperties(), life, input));
    }

    public static final RegistryObject<Block> blockWillProviderInput = blood("blockwillproviderinput", false, true);
    public static final RegistryObject<Block> blockWillProviderOutput = blood("blockwillprovideroutput", false, false);
    public static final RegistryObject<Block> blockLifeEssenceProviderInput = blood("blocklifeessenceproviderinput", true, true);
    public static final RegistryObject<Block> blockLifeEssenceProviderOutput = blood("blocklifeessenceprovideroutput", true, false);

    public static final RegistryObject<Block> blockManaProviderInput = BLOCKS.register("blockmanaproviderinput",
            () -> new BlockManaProvider(RegistryBlocks.componentProperties(), true));
    public static final RegistryObject<Block> blockManaProviderOutput = BLOCKS.register("blockmanaprovideroutput",
            () -> new BlockManaProvider(RegistryBlocks.componentProperties(), false));

    /**
     * These four ids also get BlockModularMagicPlaceholder blocks. They still need entries here
     * because RegistryModularMagicItems builds an item for each id in its list and throws when the
     * block is not found.
     */
    public static final RegistryObject<Block> blockGridProviderInput = placeholder("blockgridproviderinput");
    public static final RegistryObject<Block> blockGridProviderOutput = placeholder("blockgridprovideroutput");
    public static final RegistryObject<Block> blockImpetusProviderInput = placeholder("blockimpetusproviderinput");
    public static final RegistryObject<Block> blockImpetusProviderOutput = placeholder("blockimpetusprovideroutput");

    /**
     * The only provider with no input/output pair, and the last of the 18 ids listed in
     * RegistryModularMagicItems.PROVIDER_IDS.
     */
    public static final RegistryObject<Block> blockRainbowProvider = BLOCKS.register("blockrainbowprovider",
            () -> new BlockRainbowProvider(RegistryBlocks.componentProperties()));
}
