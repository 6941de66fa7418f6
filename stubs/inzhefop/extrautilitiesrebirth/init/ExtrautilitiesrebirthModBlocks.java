// Stand-in for Extra Utilities Rebirth's block registry: the rainbow generator block and its block entity type.
package inzhefop.extrautilitiesrebirth.init;

import inzhefop.extrautilitiesrebirth.block.RainbowGeneratorBlock;
import inzhefop.extrautilitiesrebirth.block.entity.RainbowGeneratorBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers only the rainbow generator block and its block entity type; Extra Utilities Rebirth
 * registers many more blocks.
 */
public final class ExtrautilitiesrebirthModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "extrautilitiesrebirth");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "extrautilitiesrebirth");

    public static final RegistryObject<Block> RAINBOW_GENERATOR = BLOCKS.register("rainbow_generator", RainbowGeneratorBlock::new);
    public static final RegistryObject<BlockEntityType<RainbowGeneratorBlockEntity>> RAINBOW_GENERATOR_ENTITY =
            BLOCK_ENTITIES.register("rainbow_generator", () -> BlockEntityType.Builder
                    .m_155273_(RainbowGeneratorBlockEntity::new, new Block[]{RAINBOW_GENERATOR.get()}).m_58966_(null));

    private ExtrautilitiesrebirthModBlocks() {
    }
}
