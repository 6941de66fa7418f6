/*
 * Builds reports that inspect the pattern provider from the server side. `of` creates a provider
 * menu for a player, runs its update pass, and records slot counts and x/y positions for four slot
 * groups plus the work-mode ordinal. WorkModeProbe sends a set-work-mode action through the
 * network handler twice. The first send uses the player's existing container. The second swaps a
 * provider menu in, after which the tile, the menu's data slots and a save/load copy must agree.
 * The helpers turn slot lists into flat coordinate arrays and a one-line shape string.
 */
package garsavel.modularmachinery.common.tiles.me;

import appeng.menu.SlotSemantics;

import garsavel.modularmachinery.common.menu.MenuMEPatternProvider;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/// Live probe of the pattern provider's menu layout and work-mode handling,
/// driven through the real menu, the real server packet handler and the real tile.
public record MEPatternProviderProbe(
        int patternSlots, int[] patternXY,
        int playerRowSlots, int[] playerRowXY,
        int hotbarSlots, int[] hotbarXY,
        int storageSlots, int[] storageXY,
        int workMode, int workModeCount,
        int totalSlots, String shape) {

    /// Describes the menu slot layout of the provider at `pos` as opened by
    /// `player`; null when the block is not a provider.
    public static MEPatternProviderProbe of(ServerPlayer player, BlockPos pos) {
        // Any block entity that is not a provider, including none, makes the probe return null.
        TileMEPatternProvider tile = player.m_9236_().m_7702_(pos) instanceof TileMEPatternProvider p ? p : null;
        if (tile == null) return null;
        // Built with window id 0 and the player's own inventory, but never attached to the player,
        // so it only serves for reading layout.
        MenuMEPatternProvider menu = new MenuMEPatternProvider(0, player.m_150109_(), pos);
        menu.m_38946_();

        List<Slot> patterns = menu.getSlots(SlotSemantics.ENCODED_PATTERN);
        List<Slot> rows = menu.getSlots(SlotSemantics.PLAYER_INVENTORY);
        List<Slot> hotbar = menu.getSlots(SlotSemantics.PLAYER_HOTBAR);
        List<Slot> storage = menu.getSlots(SlotSemantics.STORAGE);
        // Carried as workModeCount so a caller can bound workMode.
        int modes = WorkModeSetting.values().length;
        return new MEPatternProviderProbe(
                patterns.size(), pairs(patterns),
                rows.size(), pairs(rows),
                hotbar.size(), pairs(hotbar),
                storage.size(), pairs(storage),
                menu.workModeOrdinal(), modes,
                menu.f_38839_.size(),
                shape(menu, patterns, rows, hotbar, storage));
    }

    /// Applies a work-mode change through the server handler, first without and
    /// then with the provider's menu open, and checks the stored round-trip;
    /// null when the block is not a provider.
    public record WorkModeProbe(
            boolean refusedWithoutMenu, boolean silentRefusal,
            int beforeOrdinal, int afterRefusalOrdinal,
            boolean openForThisBlock,
            boolean applied, int targetOrdinal,
            int afterTileOrdinal, int throughDataSlots,
            int afterLoadOrdinal, int savedTagOrdinal,
            int nextOrdinal) {

        public static @Nullable WorkModeProbe of(ServerPlayer player, BlockPos pos, WorkModeSetting target,
                                                 Supplier<? extends BlockEntityType<?>> type, BlockState state) {
            TileMEPatternProvider tile =
                    player.m_9236_().m_7702_(pos) instanceof TileMEPatternProvider p ? p : null;
            if (tile == null) return null;

            // Baseline ordinal, so a refused action can be shown to leave the mode unchanged.
            int before = tile.getWorkMode().ordinal();

            // Action 1 sets the work mode.
            boolean refusedWithoutMenu = !ModularmachineryNetwork.PktMEPatternProviderAction.apply(
                    (ServerLevel) player.m_9236_(), player, pos,
                    1, target.ordinal());
            int afterRefusal = tile.getWorkMode().ordinal();
            boolean silent = afterRefusal == before;

            MenuMEPatternProvider menu = new MenuMEPatternProvider(0, player.m_150109_(), pos);
            // Asked before the menu is attached to the player, recording whether this menu counts
            // as open for pos on its own.
            boolean openForThisBlock = MenuMEPatternProvider.isOpenFor(menu, pos);

            AbstractContainerMenu previous = player.f_36096_;
            player.f_36096_ = menu;
            boolean applied = ModularmachineryNetwork.PktMEPatternProviderAction.apply(
                    (ServerLevel) player.m_9236_(), player, pos,
                    1, target.ordinal());
            int afterTile = tile.getWorkMode().ordinal();
            menu.m_38946_();
            // Read after the update pass, this shows whether the new mode travels through the
            // menu's data slots and not only the tile field.
            int throughDataSlots = menu.workModeOrdinal();
            player.f_36096_ = previous;

            // A new tile loaded from this tile's tag proves the mode survives serialization, while
            // savedTagOrdinal reads the stored workMode value straight from the tag.
            TileMEPatternProvider fresh = new TileMEPatternProvider(type, pos, state);
            CompoundTag tag = tile.m_5995_();
            fresh.m_142466_(tag);
            int afterLoad = fresh.getWorkMode().ordinal();
            int savedTagMode = WorkModeSetting.fromOrdinal(tag.m_128445_("workMode")).ordinal();

            // nextOrdinal is what cycling from the applied mode would give.
            return new WorkModeProbe(refusedWithoutMenu, silent, before, afterRefusal, openForThisBlock,
                    applied, target.ordinal(), afterTile, throughDataSlots,
                    afterLoad, savedTagMode, WorkModeSetting.nextOrdinal(afterTile));
        }
    }

    /// One-line summary of slot counts, distinct slots and first/last slot positions.
    private static String shape(MenuMEPatternProvider menu, List<Slot> patterns, List<Slot> rows,
                                List<Slot> hotbar, List<Slot> storage) {
        // Example: two storage slots give "storage=2/distinct 2"; a distinct count below the size
        // means one slot object appears twice.
        return "slots=" + menu.f_38839_.size()
                + " pattern=" + patterns.size() + "/distinct " + distinct(patterns)
                + " rows=" + rows.size() + "/distinct " + distinct(rows)
                + " hotbar=" + hotbar.size() + "/distinct " + distinct(hotbar)
                + " storage=" + storage.size() + "/distinct " + distinct(storage)
                + "; rows first " + at(rows, 0) + " last " + at(rows, rows.size() - 1)
                + "; hotbar first " + at(hotbar, 0) + " last " + at(hotbar, hotbar.size() - 1)
                + "; storage first " + at(storage, 0) + " last " + at(storage, storage.size() - 1);
    }

    private static int distinct(List<Slot> slots) {
        // Counts by object identity, so two equal but separate slots still count as two.
        Set<Slot> ids = Collections.newSetFromMap(new IdentityHashMap<>());
        ids.addAll(slots);
        return ids.size();
    }

    private static String at(List<Slot> slots, int index) {
        // Any out-of-range index gives "n/a", including -1 from an empty list's size minus one.
        if (index < 0 || index >= slots.size()) return "n/a";
        Slot s = slots.get(index);
        return "(" + s.f_40220_ + "," + s.f_40221_ + ")";
    }

    /**
     * Example: slots at x,y (8,84) and (26,84) give [8, 84, 26, 84], twice the slot count in
     * length.
     */
    private static int[] pairs(List<Slot> slots) {
        int[] out = new int[slots.size() * 2];
        for (int i = 0; i < slots.size(); i++) {
            out[i * 2] = slots.get(i).f_40220_;
            out[i * 2 + 1] = slots.get(i).f_40221_;
        }
        return out;
    }
}
