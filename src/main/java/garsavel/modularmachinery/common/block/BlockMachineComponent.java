/*
 * Abstract base for machine blocks. On break, m_6240_ drops copies of every non-empty stack in the
 * tile's inventory, preferring a BreakInventoryProvider's inventory over the item-handler
 * capability. m_6782_ derives a level from a controller's state, or from RedstoneHelper for other
 * tiles. getCloneItemStack writes the property found by variantProperty into the returned stack's
 * BlockStateTag. tipLine and tipLines are hooks for flavor lines, with tipLines built on tipLine.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.base.BreakInventoryProvider;
import garsavel.modularmachinery.common.util.RedstoneHelper;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Base for machine blocks: inventory drops on break, comparator output and variant
 * persistence on picked items.
 */
public abstract class BlockMachineComponent extends Block implements EntityBlock {

    protected BlockMachineComponent(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // No tile by default; subclasses that need one override this.
        return null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker by default.
        return null;
    }

    @Override
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // When m_5776_ is true, neither the inherited behaviour nor the drops run.
        if (level.m_5776_()) {
            return;
        }

        super.m_6240_(level, player, pos, state, blockEntity, tool);
        // The passed-in tile is used first; the level is queried at pos only when none was given.
        BlockEntity be = blockEntity != null ? blockEntity : level.m_7702_(pos);
        if (be == null) {
            return;
        }

        IItemHandler handler;
        // A BreakInventoryProvider decides which inventory drops, in place of the item-handler
        // capability. If the chosen source yields null, nothing drops.
        if (be instanceof BreakInventoryProvider provider) {
            handler = provider.getBreakInventory();
        } else {
            handler = be.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        }
        if (handler == null) {
            return;
        }

        // Each non-empty slot drops a copy, so the tile's own stack objects are not handed out.
        // With zero slots the loop does nothing.
        for(int slot = 0; slot < handler.getSlots(); ++slot) {
            ItemStack inStack = handler.getStackInSlot(slot);
            if (!inStack.m_41619_()) {
                m_49840_(level, pos, inStack.m_41777_());
            }
        }
    }

    @Override
    public boolean m_7278_(BlockState state) {
        // Always true, so every subclass reports the value computed below.
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // A controller gives 15 while crafting, 1 when formed but idle, and 0 otherwise; crafting
        // wins even when the controller is also formed. Any other tile, or none, is passed to
        // RedstoneHelper.
        BlockEntity variant = level.m_7702_(pos);
        if (variant instanceof TileController) {
            TileController te = (TileController) variant;
            if (te.isCrafting()) {
                return 15;
            } else if (te.isFormed()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return RedstoneHelper.getRedstoneLevel(variant);
        }
    }

    /** Property names that mark a block's variant property. */
    public static final List<String> VARIANT_PROPERTY_NAMES = List.of("size", "casing", "type");

    /** The block's variant property, or null for a single-state machine. */
    @Nullable
    public static Property<?> variantProperty(BlockState state) {
        // Returns the first property, in the state's own order, named "size", "casing" or "type".
        // If a block had several such properties, the later ones are ignored.
        for (Property<?> property : state.m_61147_()) {
            if (VARIANT_PROPERTY_NAMES.contains(property.m_61708_())) {
                return property;
            }
        }
        return null;
    }

    /** Flavor line describing this variant's function, or null for plain machines. */
    @Nullable
    public Component tipLine(BlockState state, String tierName) {
        // No flavor line by default, which makes tipLines return an empty list.
        return null;
    }

    /** Full tip list — override only when a variant carries more than one flavor line. */
    public List<Component> tipLines(BlockState state, String tierName) {
        // Wraps the single result of tipLine: null gives List.of(), and a line gives a one-element
        // list.
        Component line = tipLine(state, tierName);
        return line == null ? List.of() : List.of(line);
    }

    private static String variantName(Property<?> property, BlockState state) {
        // StringRepresentable values use their serialized name. Anything else falls back to its
        // string form, lower-cased with Locale.ROOT so the result doesn't vary with the system
        // locale.
        Object value = state.m_61143_(property);
        return value instanceof StringRepresentable sr ? sr.m_7912_() : String.valueOf(value).toLowerCase(Locale.ROOT);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level, BlockPos pos, Player player) {
        ItemStack result = super.getCloneItemStack(state, target, level, pos, player);
        // Stamp the variant into the item's block state tag so it survives placement.
        Property<?> variant = variantProperty(state);
        // Only blocks with a variant property get the entry. For example, a "size" value
        // serialized as "large" is stored as size="large" in the compound that m_41698_ returns
        // for BlockStateTag.
        if (variant != null) {
            CompoundTag tag = result.m_41698_("BlockStateTag");
            tag.m_128359_(variant.m_61708_(), variantName(variant, state));
        }
        return result;
    }
}
