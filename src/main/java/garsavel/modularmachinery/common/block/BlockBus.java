/*
 * Shared block for item buses whose size is an ItemBusSize block state property. Subclasses supply
 * the block entity for each size. On the server, a ticker is chosen by comparing the block entity
 * type with the registered input and output bus types. Each ticker calls that bus's step with the
 * server level. Right-click opens the item bus menu and writes the position and a size ordinal
 * into the opening packet for the client side to rebuild the menu.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.ItemBusSize;
import garsavel.modularmachinery.common.menu.MenuItemBus;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.TileItemInputBus;
import garsavel.modularmachinery.common.tiles.TileItemOutputBus;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public abstract class BlockBus extends BlockVariantComponent<ItemBusSize> {
    /**
     * One property instance is shared by all bus blocks and returned from variantProperty, so the
     * base class and the default state use the same property.
     */
    private static final EnumProperty<ItemBusSize> SIZE = ItemBusSize.createProperty();

    protected BlockBus(BlockBehaviour.Properties properties) {
        super(properties);
        // New buses default to the NORMAL size until a placement or variant picks another.
        m_49959_(f_49792_.m_61090_().m_61124_(SIZE, ItemBusSize.NORMAL));
    }

    @Override
    protected EnumProperty<ItemBusSize> variantProperty() {
        return SIZE;
    }

    /**
     * Overridable so a subclass can report a different slot count than the size's own value.
     */
    protected int slotsFor(ItemBusSize size) {
        return size.getSlots();
    }

    @Override
    protected String tipKey() {
        return "tooltip.itembus.slots";
    }

    @Nullable
    @Override
    protected abstract BlockEntity createBlockEntity(ItemBusSize size, BlockPos pos, BlockState state);

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.m_5776_()) {
            return null;
        }
        // Types are compared by identity with the registered entries. Any other type, including a
        // subclass's custom one, gets no ticker.
        if (type == RegistryBlockEntities.ITEM_INPUT_BUS.get()) {
            return (tickLevel, pos, tickState, blockEntity) -> {
                // Both checks must pass: the block entity must be the input bus, and the level
                // must be a ServerLevel, because step needs a server level.
                if (blockEntity instanceof TileItemInputBus bus && tickLevel instanceof ServerLevel serverLevel) {
                    bus.step(serverLevel, pos);
                }
            };
        }
        if (type == RegistryBlockEntities.ITEM_OUTPUT_BUS.get()) {
            return (tickLevel, pos, tickState, blockEntity) -> {
                if (blockEntity instanceof TileItemOutputBus bus && tickLevel instanceof ServerLevel serverLevel) {
                    bus.step(serverLevel, pos);
                }
            };
        }
        return null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The menu opens only on the server, for a server player, and only when the block entity
        // is a TileItemBus. Otherwise nothing opens, but the click still counts as handled.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof TileItemBus bus) {
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider((windowId, inventory, ignored) -> MenuItemBus.forBus(windowId, inventory, bus),
                            Component.m_237115_("gui.modularmachinery.item_bus")),
                    (Consumer<FriendlyByteBuf>) buffer -> {
                        buffer.m_130064_(pos);
                        // The size sent is derived from the inventory's actual slot count, not
                        // from the block state. A bus whose inventory slot count maps to a
                        // different size shows that size on the client.
                        buffer.m_130130_(ItemBusSize.forSlotCount(bus.getInventory().getSlots()).ordinal());
                    });
        }
        // SUCCESS is returned on both sides, even when no screen opened.
        return InteractionResult.SUCCESS;
    }
}
