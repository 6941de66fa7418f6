/*
 * Turns the machine controller block into a facing, formed-or-not block backed by a
 * TileController. Placement stores an owner UUID and, for dedicated controllers, a fixed machine
 * name. Picking the block copies the owner into the item's tag, which placement reads back. On the
 * server a ticker hands each tick to MachineTicker. Right-click opens the controller menu unless
 * the player sneaks or holds the construct tool or projector. Removal drops every blueprint still
 * held.
 */
package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.item.ItemConstructTool;
import garsavel.modularmachinery.common.item.ItemMachineProjector;
import garsavel.modularmachinery.common.menu.MenuMachineController;
import garsavel.modularmachinery.common.registry.DedicatedControllers;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class BlockController extends BlockMachineComponent {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * Placement always starts at false, and the state builder includes this property so it can be
     * switched later.
     */
    public static final BooleanProperty FORMED = BooleanProperty.m_61465_("formed");

    /** Non-null => this controller is dedicated to a single machine type. */
    @Nullable
    private final String dedicatedMachine;

    public BlockController(BlockBehaviour.Properties properties) {
        // The single-argument constructor builds a regular controller that is not locked to a
        // machine.
        this(properties, null);
    }

    public BlockController(BlockBehaviour.Properties properties, @Nullable String dedicatedMachine) {
        super(properties);
        this.dedicatedMachine = dedicatedMachine;
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(FORMED, false));
    }

    /** The machine a dedicated controller is locked to, or {@code null} for a regular controller. */
    @Nullable
    public String getDedicatedMachine() {
        return dedicatedMachine;
    }

    @Override
    public MutableComponent m_49954_() {
        // Dedicated controllers take their name from DedicatedControllers. The factory subclass
        // check lets the same code name both controllers and factories.
        return dedicatedMachine == null
                ? super.m_49954_()
                : DedicatedControllers.displayName(dedicatedMachine, this instanceof BlockFactoryController).m_6881_();
    }

    @Override
    public String m_7705_() {
        if (dedicatedMachine == null) {
            return super.m_7705_();
        }
        // Dedicated blocks share one of two description keys, since their shown name comes from
        // m_49954_ above rather than from a per-block key.
        return this instanceof BlockFactoryController
                ? "block.modularmachinery.dedicated_factory"
                : "block.modularmachinery.dedicated_controller";
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Calling the parent first keeps its placement behaviour before owner and machine name are
        // set.
        super.m_6402_(level, pos, state, placer, stack);
        if (level.m_7702_(pos) instanceof TileController controller) {
            UUID owner = null;
            // An owner stored in the item's tag wins over the placer. A controller picked up with
            // its owner keeps that owner when placed by someone else. With neither source, for
            // example a non-player placer and no tag, the owner is set to null.
            if (stack.m_41782_() && stack.m_41783_().m_128403_("owner")) {
                owner = stack.m_41783_().m_128342_("owner");
            } else if (placer instanceof Player player) {
                owner = player.m_36316_().getId();
            }
            controller.setOwner(owner);
            // A dedicated controller writes its machine name into the block entity on placement,
            // so the block entity learns it from the block.
            if (dedicatedMachine != null) {
                controller.setMachineName(dedicatedMachine);
            }
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, FORMED);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The facing is the opposite of the player's horizontal direction. A player looking north
        // places a controller facing south, toward them. FORMED is reset so a new controller never
        // starts formed.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(FORMED, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation and mirroring only move FACING, so structures rotated or mirrored as a whole
        // keep the front pointing the right way.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING)));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TileController(pos, state);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // server: drop the blueprints still held by the controller when the block is replaced
        if (state.m_60734_() != newState.m_60734_() && !level.f_46443_
                && level.m_7702_(pos) instanceof TileController controller) {
            IItemHandler inventory = controller.getBlueprintInventory();
            for (int slot = 0; slot < inventory.getSlots(); slot++) {
                ItemStack stack;
                // Each pass asks for the slot's full current count and drops what came out. The
                // loop repeats until extraction returns empty, so a slot that hands out less than
                // its full stack in one call is still emptied.
                while (!(stack = inventory.extractItem(slot, inventory.getStackInSlot(slot).m_41613_(), false)).m_41619_()) {
                    m_49840_(level, pos, stack);
                }
            }
        }
        // The parent runs after dropping, so the block entity is still readable while the
        // blueprints are pulled out.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level, BlockPos pos, Player player) {
        ItemStack stack = super.getCloneItemStack(state, target, level, pos, player);
        // The owner goes into the clone item's tag under "owner", the same key m_6402_ reads on
        // placement.
        if (level.m_7702_(pos) instanceof TileController controller && controller.getOwner() != null) {
            stack.m_41784_().m_128362_("owner", controller.getOwner());
        }
        return stack;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so machine processing runs server-side only.
        if (level.m_5776_()) {
            return null;
        }
        return (lvl, pos, st, be) -> {
            if (be instanceof TileController controller) {
                // The level, position and controller pass straight to MachineTicker, which does
                // all per-tick work.
                MachineTicker.tick(lvl, pos, controller);
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // sneaking, or holding the construct tool or projector, passes the click on;
        // otherwise the controller GUI opens.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        if (player.m_21205_().m_41720_() instanceof ItemConstructTool) {
            return InteractionResult.PASS;
        }
        if (player.m_21205_().m_41720_() instanceof ItemMachineProjector) {
            return InteractionResult.PASS;
        }
        // The menu opens only on the server, for a server player, with a TileController present.
        // SUCCESS is returned on both sides whether or not a screen opened.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof TileController controller) {
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider((windowId, inventory, ignored) -> MenuMachineController.forController(windowId, inventory, controller),
                            Component.m_237115_("gui.modularmachinery.controller")),
                    (Consumer<FriendlyByteBuf>) buffer -> buffer.m_130064_(pos));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * A new array is built on each call, holding the two properties registered in the state
     * definition.
     */
    public static Property<?>[] stateProperties() {
        return new Property[]{FACING, FORMED};
    }
}
