/*
 * Static helpers for the ME bus and pattern blocks. Factories build the matching block entity only
 * once its registered type is present. Server-side openers show the screens of the four buses and
 * the pattern provider. Memory-card handlers copy bus settings, or link a pattern mirror image to
 * a provider. The open and handle methods return false when level.m_5776_() is true, when the
 * player is not a ServerPlayer, or when the block entity at pos is not the expected class. Opened
 * screens send the block position to the client through the extra-data buffer.
 */
package garsavel.modularmachinery.common.tiles.me;

import appeng.api.implementations.items.IMemoryCard;
import appeng.api.implementations.items.MemoryCardMessages;
import appeng.menu.locator.MenuLocators;

import garsavel.modularmachinery.common.menu.MenuMEFluidInputBus;
import garsavel.modularmachinery.common.menu.MenuMEFluidOutputBus;
import garsavel.modularmachinery.common.menu.MenuMEItemInputBus;
import garsavel.modularmachinery.common.menu.MenuMEItemOutputBus;
import garsavel.modularmachinery.common.menu.MenuMEPatternProvider;
import garsavel.modularmachinery.common.registry.RegistryMEBlockEntities;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

public final class MEBusTiles {
    private MEBusTiles() {}

    @Nullable
    public static BlockEntity create(boolean input, BlockPos pos, BlockState state) {
        // A raw RegistryObject lets one variable hold either item bus type. The method returns
        // null rather than constructing anything while the chosen type is not present.
        RegistryObject type = input ? RegistryMEBlockEntities.ME_ITEM_INPUT_BUS : RegistryMEBlockEntities.ME_ITEM_OUTPUT_BUS;
        if (!type.isPresent()) {
            return null;
        }
        return input ? new MEItemInputBus(type, pos, state) : new MEItemOutputBus(type, pos, state);
    }

    @Nullable
    public static BlockEntity createFluid(boolean input, BlockPos pos, BlockState state) {
        RegistryObject<? extends BlockEntityType<? extends MEFluidBus>> type = input ? RegistryMEBlockEntities.ME_FLUID_INPUT_BUS : RegistryMEBlockEntities.ME_FLUID_OUTPUT_BUS;
        if (!type.isPresent()) {
            return null;
        }
        return input ? new MEFluidInputBus(type, pos, state) : new MEFluidOutputBus(type, pos, state);
    }

    public static boolean openItemInputBusMenu(Level level, BlockPos pos, Player player) {
        // These guards return false without opening anything.
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (!(level.m_7702_(pos) instanceof MEItemInputBus part)) {
            return false;
        }
        NetworkHooks.openScreen(serverPlayer,
                new SimpleMenuProvider((id, inv, p) -> MenuMEItemInputBus.forBus(id, inv, part),
                        Component.m_237115_("gui.meiteminputbus.title")),
                (Consumer<FriendlyByteBuf>) buf -> buf.m_130064_(pos));
        return true;
    }

    /**
     * Memory-card exchange keyed by name. When m_6144_() is true, the part's settings are written
     * onto the card under name. Otherwise the card's data is applied only if it was saved under
     * that same name, and a mismatch reports an invalid machine.
     */
    public static boolean handleItemBusSettingsTransfer(Level level, BlockPos pos, Player player, InteractionHand hand, String name) {
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (!(level.m_7702_(pos) instanceof SettingsTransfer part)) {
            return false;
        }
        ItemStack stack = serverPlayer.m_21120_(hand);
        if (!(stack.m_41720_() instanceof IMemoryCard memoryCard)) {
            return false;
        }
        if (serverPlayer.m_6144_()) {
            CompoundTag tag = part.downloadSettings();
            // A null settings tag leaves the card unchanged and returns false.
            if (tag != null) {
                memoryCard.setMemoryCardContents(stack, name, tag);
                return true;
            }
            return false;
        } else {
            String savedName = memoryCard.getSettingsName(stack);
            CompoundTag value = memoryCard.getData(stack);
            if (name.equals(savedName)) {
                // A card with a matching name but no data uploads an empty tag instead of null.
                part.uploadSettings(value == null ? new CompoundTag() : value);
                memoryCard.notifyUser(serverPlayer, MemoryCardMessages.SETTINGS_LOADED);
                return true;
            } else {
                memoryCard.notifyUser(serverPlayer, MemoryCardMessages.INVALID_MACHINE);
                return false;
            }
        }
    }

    public static boolean openItemOutputBusMenu(Level level, BlockPos pos, Player player) {
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (!(level.m_7702_(pos) instanceof MEItemOutputBus part)) {
            return false;
        }
        NetworkHooks.openScreen(serverPlayer,
                new SimpleMenuProvider((id, inv, p) -> MenuMEItemOutputBus.forBus(id, inv, part),
                        Component.m_237115_("gui.meitemoutputbus.title")),
                (Consumer<FriendlyByteBuf>) buf -> buf.m_130064_(pos));
        return true;
    }

    public static boolean openFluidInputBusMenu(Level level, BlockPos pos, Player player) {
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (!(level.m_7702_(pos) instanceof MEFluidInputBus part)) {
            return false;
        }
        NetworkHooks.openScreen(serverPlayer,
                new SimpleMenuProvider((id, inv, p) -> MenuMEFluidInputBus.forBus(id, inv, part),
                        Component.m_237115_("gui.mefluidinputbus.title")),
                (Consumer<FriendlyByteBuf>) buf -> buf.m_130064_(pos));
        return true;
    }

    public static boolean openFluidOutputBusMenu(Level level, BlockPos pos, Player player) {
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (!(level.m_7702_(pos) instanceof MEFluidOutputBus part)) {
            return false;
        }
        NetworkHooks.openScreen(serverPlayer,
                new SimpleMenuProvider((id, inv, p) -> MenuMEFluidOutputBus.forBus(id, inv, part),
                        Component.m_237115_("gui.mefluidoutputbus.title")),
                (Consumer<FriendlyByteBuf>) buf -> buf.m_130064_(pos));
        return true;
    }

    @Nullable
    public static BlockEntity createPatternProvider(RegistryObject<BlockEntityType<TileMEPatternProvider>> type, BlockPos pos, BlockState state) {
        if (!type.isPresent()) {
            return null;
        }
        return new TileMEPatternProvider(type, pos, state);
    }

    @Nullable
    public static BlockEntity createPatternMirror(RegistryObject<BlockEntityType<TileMEPatternMirrorImage>> type, BlockPos pos, BlockState state) {
        if (!type.isPresent()) {
            return null;
        }
        return new TileMEPatternMirrorImage(type, pos, state);
    }

    public static boolean handlePatternMirrorSettings(Level level, BlockPos pos, Player player, InteractionHand hand) {
        // Returns false when m_6144_() is true, leaving that case to other handling such as
        // handlePatternProviderSettings.
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer) || serverPlayer.m_6144_()) {
            return false;
        }
        if (!(level.m_7702_(pos) instanceof TileMEPatternMirrorImage tile)) {
            return false;
        }
        ItemStack stack = serverPlayer.m_21120_(hand);
        if (!(stack.m_41720_() instanceof IMemoryCard card)) {
            return false;
        }
        // Accepts cards saved under either the block key or the tile key of the pattern provider.
        // Any other name is reported as an invalid machine, but the method still returns true.
        String expected = "block.modularmachinery.blockmepatternprovider";
        String saved = card.getSettingsName(stack);
        if (!expected.equals(saved) && !"tile.modularmachinery.blockmepatternprovider".equals(saved)) {
            card.notifyUser(serverPlayer, MemoryCardMessages.INVALID_MACHINE);
            return true;
        }
        CompoundTag data = card.getData(stack);
        // Missing data or a missing Pos entry returns false without a message to the player.
        if (data == null || !data.m_128441_("Pos")) {
            return false;
        }
        // Pos holds the provider position packed as a long, as written by
        // handlePatternProviderSettings.
        tile.setProviderPos(BlockPos.m_122022_(data.m_128454_("Pos")));
        serverPlayer.m_5661_(Component.m_237115_("message.blockmepatternprovider.load"), false);
        return true;
    }

    public static boolean handlePatternProviderSettings(Level level, BlockPos pos, Player player, InteractionHand hand, String saved) {
        // Saves only on a main-hand interaction with m_6144_() true. The card then stores this
        // block's packed position under Pos, with the caller's name, which
        // handlePatternMirrorSettings checks later.
        if (level.m_5776_() || !(player instanceof ServerPlayer serverPlayer) || hand != InteractionHand.MAIN_HAND || !serverPlayer.m_6144_()) {
            return false;
        }
        ItemStack stack = serverPlayer.m_21120_(hand);
        if (!(stack.m_41720_() instanceof IMemoryCard card)) {
            return false;
        }
        CompoundTag data = new CompoundTag();
        data.m_128356_("Pos", pos.m_121878_());
        card.setMemoryCardContents(stack, saved, data);
        serverPlayer.m_5661_(Component.m_237115_("message.blockmepatternprovider.save"), false);
        return true;
    }

    public static boolean openPatternProviderMenu(Level level, BlockPos pos, Player player) {
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) return false;
        if (!(level.m_7702_(pos) instanceof TileMEPatternProvider provider)) return false;
        // With m_6144_() true, the provider's own openMenu is used through a block-entity locator.
        // Otherwise MenuMEPatternProvider is opened, with the position written to the buffer.
        if (sp.m_6144_()) {
            provider.openMenu(sp, MenuLocators.forBlockEntity(provider));
        } else {
            NetworkHooks.openScreen(sp,
                new SimpleMenuProvider((id, inv, p) -> new MenuMEPatternProvider(id, inv, pos),
                    Component.m_237115_("gui.modularmachinery.me_pattern_provider")),
                (Consumer<FriendlyByteBuf>) b -> b.m_130064_(pos));
        }
        return true;
    }
}
