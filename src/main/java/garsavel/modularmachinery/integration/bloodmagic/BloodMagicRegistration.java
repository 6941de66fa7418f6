/*
 * Registers the Blood Magic integration's four provider block entity types and one menu type, and
 * offers helpers that create a provider tile or react to a player opening one. `create` picks one
 * of the four registered types from two flags. `open` runs only on the server. For a life essence
 * provider it opens the menu. For a will provider it sends the player one chat line per demon will
 * type. `register` has to be called with the mod event bus before any of the registry objects can
 * be resolved.
 */
package garsavel.modularmachinery.integration.bloodmagic;

import garsavel.modularmachinery.common.registry.RegistryModularMagicBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import wayoftime.bloodmagic.api.compat.EnumDemonWillType;

public final class BloodMagicRegistration {
    /**
     * Block entity types go into this register and the menu type into `MENUS`; the two registers
     * use different namespaces.
     */
    private static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES,
            "modularmagic");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
            ForgeRegistries.MENU_TYPES,
            "modularmachinery");
    /**
     * The factory names the field with its class, because Java rejects a simple-name
     * self-reference inside a field's own initializer. The lambda only runs when a tile is
     * created, after registration has filled `LIFE_INPUT`. The `true` flag marks this as the input
     * variant.
     */
    public static final RegistryObject<BlockEntityType<TileLifeEssenceProvider>> LIFE_INPUT = TYPES.register(
            "blocklifeessenceproviderinput",
            () -> BlockEntityType.Builder.m_155273_(
                    (pos, state) -> new TileLifeEssenceProvider(BloodMagicRegistration.LIFE_INPUT.get(), pos, state, true),
                    RegistryModularMagicBlocks.blockLifeEssenceProviderInput.get()).m_58966_(null));
    /**
     * Same construction as the input type, but `false` builds the output variant of the provider
     * tile.
     */
    public static final RegistryObject<BlockEntityType<TileLifeEssenceProvider>> LIFE_OUTPUT = TYPES.register(
            "blocklifeessenceprovideroutput",
            () -> BlockEntityType.Builder.m_155273_(
                    (pos, state) -> new TileLifeEssenceProvider(BloodMagicRegistration.LIFE_OUTPUT.get(), pos, state, false),
                    RegistryModularMagicBlocks.blockLifeEssenceProviderOutput.get()).m_58966_(null));
    /**
     * Demon will input provider; the trailing `true` flag selects input behaviour in
     * `TileWillProvider`.
     */
    public static final RegistryObject<BlockEntityType<TileWillProvider>> WILL_INPUT = TYPES.register(
            "blockwillproviderinput",
            () -> BlockEntityType.Builder.m_155273_((pos, state) -> new TileWillProvider(BloodMagicRegistration.WILL_INPUT.get(), pos, state, true),
                    RegistryModularMagicBlocks.blockWillProviderInput.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TileWillProvider>> WILL_OUTPUT = TYPES.register(
            "blockwillprovideroutput",
            () -> BlockEntityType.Builder.m_155273_(
                    (pos, state) -> new TileWillProvider(BloodMagicRegistration.WILL_OUTPUT.get(), pos, state, false),
                    RegistryModularMagicBlocks.blockWillProviderOutput.get()).m_58966_(null));
    /**
     * On the client the menu is rebuilt from the extra data sent with the open request.
     * `NetworkHooks.openScreen` in `open` writes the block position into that data.
     */
    public static final RegistryObject<MenuType<MenuLifeEssence>> MENU = MENUS.register(
            "life_essence",
            () -> IForgeMenuType.create((id, inventory, data) ->
                    new MenuLifeEssence(id, inventory, data.m_130135_())));

    /**
     * Both registers must be attached to the mod event bus. Otherwise none of the `RegistryObject`
     * fields above ever resolve, and their `get` calls fail.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        MENUS.register(bus);
    }

    /**
     * Selects one of four types, for example life=false, input=true gives `WILL_INPUT`. It then
     * asks that type for a new tile at the given position and state.
     */
    public static BlockEntity create(BlockPos pos, BlockState state, boolean life, boolean input) {
        return life
                ? (input ? LIFE_INPUT.get() : LIFE_OUTPUT.get()).m_155264_(pos, state)
                : (input ? WILL_INPUT.get() : WILL_OUTPUT.get()).m_155264_(pos, state);
    }

    public static void open(Level level, BlockPos pos, Player player) {
        // Client-side players are ignored; the menu and the chat lines are produced only on the
        // server.
        if (!(player instanceof ServerPlayer server)) return;
        // A life essence provider opens its menu; the `return` stops the will branch from also
        // being checked.
        if (level.m_7702_(pos) instanceof TileLifeEssenceProvider tile) {
            NetworkHooks.openScreen(server, new SimpleMenuProvider((id, inventory, ignored) ->
                    MenuLifeEssence.forTile(id, inventory, tile), tile.m_58900_().m_60734_().m_49954_()), pos);
            return;
        }
        // Will providers have no menu; each demon will type's stored amount is reported as a
        // separate chat line.
        if (level.m_7702_(pos) instanceof TileWillProvider willTile) {
            for (EnumDemonWillType type : EnumDemonWillType.values()) {
                player.m_213846_(Component.m_237110_(
                        "message.modularmachinery.will.stored",
                        Component.m_237115_("will.modularmachinery." + (type == EnumDemonWillType.DEFAULT ?
                                "raw" : type.toString())),
                        willTile.amount(type)));
            }
        }
    }
}
