/*
 * Container menu for ME gas buses. On the server, forBus backs it with a live read-only view of
 * the bus and its upgrade inventory. On the client, the public constructor starts from blank
 * SimpleContainerData and a fresh upgrade inventory, which the synced values then fill. For each
 * bus slot, six ints are published: configured gas id, stored gas id, the low and high halves of
 * the amount, capacity, and a zero filler. A single online flag follows them. Gas ids are
 * positions in a gas list sorted by the string form of their keys, so both sides decode the same
 * ids without sending names. Clicks on the ghost slots at the start set or clear a slot's
 * configured gas on the server.
 */
package garsavel.modularmachinery.integration.appmek;

import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.UpgradeInventories;

import garsavel.modularmachinery.common.menu.IntContainerData;

import java.util.Comparator;
import java.util.List;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public final class MenuMEGasBus extends AbstractContainerMenu {
    private static final int FIELDS = 3 * 2;
    /**
     * Six fields per slot plus one trailing int for the online flag.
     */
    private static final int SIZE = MEGasBus.SLOTS * FIELDS + 1;

    private final BlockPos pos;
    private final boolean input;
    private final ContainerData data;

    public MenuMEGasBus(final int id, final Inventory inv, final BlockPos pos, final boolean input) {
        // Client-side path: builds a local five-slot upgrade inventory from the item of the block
        // at pos, with a no-op change callback. Its contents come only from slot sync.
        this(id, inv, pos, input, new SimpleContainerData(SIZE),
                UpgradeInventories.forMachine(inv.f_35978_.m_9236_().m_8055_(pos).m_60734_().m_5456_(), 5,
                        () -> {
                        }));
    }

    private MenuMEGasBus(final int id, final Inventory inv, final BlockPos pos, final boolean input,
                         final ContainerData data, final IUpgradeInventory upgrades) {
        super(GasBusRegistration.MENU.get(), id);
        this.pos = pos;
        this.input = input;
        this.data = data;
        for (int i = 0; i < MEGasBus.SLOTS; ++i) {
            // Each ghost slot sits on a throwaway container and both overrides return false, so
            // the slot stays inert. Output buses move these slots to y -1000, off-screen.
            m_38897_(new Slot(new SimpleContainer(MEGasBus.SLOTS), i, 8 + 18 * i, input ? 35 : -1000) {
                @Override
                public boolean m_5857_(final ItemStack stack) {
                    return false;
                }

                @Override
                public boolean m_8010_(final Player player) {
                    return false;
                }
            });
        }

        // Player inventory slots follow the ghost slots and the five upgrade slots come last. The
        // quick-move index ranges depend on this order.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                m_38897_(new Slot(inv, 9 + row * 9 + column, 8 + column * 18,
                        panelHeight() - 82 + row * 18));
            }
        }
        for (int i = 0; i < 9; ++i) m_38897_(new Slot(inv, i, 8 + i * 18, panelHeight() - 24));
        for (int i = 0; i < 5; ++i) {
            m_38897_(new SlotItemHandler(upgrades.toItemHandler(), i, 187, 8 + 18 * i) {
                @Override
                public int m_6641_() {
                    return 1;
                }
            });
        }
        // Wrapping in IntContainerData is what lets full 32-bit values survive the short-based
        // sync that the regression check simulates.
        m_38884_(new IntContainerData(data));
    }

    public static MenuMEGasBus forBus(final int id, final Inventory inv, final MEGasBus bus) {
        return new MenuMEGasBus(id, inv, bus.m_58899_(), bus.isInput(), dataFor(bus), bus.getUpgrades());
    }

    public static ContainerData dataFor(final MEGasBus bus) {
        // Read-only view: the setter ignores writes, and every read pulls fresh values from the
        // bus.
        return new ContainerData() {
            @Override
            public int m_6499_() {
                return SIZE;
            }

            @Override
            public void m_8050_(final int index, final int value) {
            }

            @Override
            public int m_6413_(final int index) {
                // The index just past all slot fields is the online flag. For example, index 14
                // maps to slot 2, field 2, the low half of that slot's amount.
                if (index == FIELDS * MEGasBus.SLOTS) return bus.getMainNode().isActive() ? 1 : 0;
                final int slot = index / FIELDS;
                final GasStack stored = bus.stored(slot), configured = bus.configured(slot);
                return switch (index % FIELDS) {
                    // -1 marks an empty gas. indexOf also returns -1 for a gas missing from the
                    // list, so that reads as empty too.
                    case 0 -> configured.isEmpty() ? -1 : GasIds.TYPES.indexOf(configured.getType());
                    case 1 -> stored.isEmpty() ? -1 : GasIds.TYPES.indexOf(stored.getType());
                    // the 64-bit amount is sent as low and high 32-bit halves
                    case 2 -> (int) stored.getAmount();
                    case 3 -> (int) (stored.getAmount() >>> 32);
                    case 4 -> bus.capacity();
                    default -> 0;
                };
            }
        };
    }

    /**
     * Holder class, so the sorted list is built on first access. Ids stay stable only while both
     * sides have the same gases registered.
     */
    private static final class GasIds {
        static final List<Gas> TYPES = MekanismAPI.gasRegistry().getKeys().stream()
                .sorted(Comparator.comparing(Object::toString))
                .map(key -> MekanismAPI.gasRegistry().getValue(key)).toList();
    }

    public boolean isInput() {
        return input;
    }

    public int panelHeight() {
        return input ? 231 : 204;
    }

    public int tankY() {
        return input ? 53 : 26;
    }

    public boolean online() {
        return data.m_6413_(FIELDS * MEGasBus.SLOTS) != 0;
    }

    /**
     * Configured gases are rebuilt with amount 1, because only their type matters. Ids past the
     * end of the list, empty types and non-positive amounts all give EMPTY.
     */
    public GasStack gas(final int slot, final boolean config) {
        final int id = data.m_6413_(slot * FIELDS + (config ? 0 : 1));
        if (id < 0) return GasStack.EMPTY;
        final Gas type = id < GasIds.TYPES.size() ? GasIds.TYPES.get(id) : null;
        final long amount = config ? 1L : (Integer.toUnsignedLong(data.m_6413_(slot * FIELDS + 2))
                | ((long) data.m_6413_(slot * FIELDS + 3) << 32));
        return type == null || type.isEmptyType() || amount <= 0 ? GasStack.EMPTY : new GasStack(type, amount);
    }

    public long capacity(final int slot) {
        // Clamps at 0 so a negative synced int never shows as negative capacity.
        return Math.max(0, data.m_6413_(slot * FIELDS + 4));
    }

    @Override
    public boolean m_6875_(final Player player) {
        return player.m_9236_().m_7702_(pos) instanceof MEGasBus bus
                && bus.isInput() == input
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64;
    }

    @Override
    public void m_150399_(final int slot, final int button, final ClickType action, final Player player) {
        // Slots outside the ghost range get default click handling.
        if (slot < 0 || slot >= 9) {
            super.m_150399_(slot, button, action, player);
            return;
        }
        // Returns early on the level check or when the menu is no longer valid. Changes go through
        // the bus itself, and clients then see them through the synced data.
        if (player.m_9236_().m_5776_() || !m_6875_(player)) return;
        if (input && action == ClickType.PICKUP
                && player.m_9236_().m_7702_(pos) instanceof MEGasBus bus) {
            // Button 1 clears the slot's configuration, and button 0 copies the type from the
            // first non-empty tank of the carried item's gas handler.
            if (button == 1) bus.configure(slot, GasStack.EMPTY);
            else if (button == 0) {
                final IGasHandler carried = m_142621_()
                        .getCapability(Capabilities.GAS_HANDLER).orElse(null);
                if (carried != null) {
                    for (int tank = 0; tank < carried.getTanks(); ++tank) {
                        final GasStack stack = carried.getChemicalInTank(tank);
                        if (!stack.isEmpty()) {
                            bus.configure(slot, stack);
                            break;
                        }
                    }
                }
            }
            m_38946_();
        }
    }

    @Override
    public ItemStack m_7648_(final Player player, final int id) {
        // Ghost slots are ignored. Stacks from the upgrade slots (45 and up) go to the player
        // inventory range 9–45, filled from the end, and player items go to the upgrade range
        // 45–50.
        if (id < 9 || id >= f_38839_.size()) return ItemStack.f_41583_;
        final Slot source = f_38839_.get(id);
        final ItemStack stack = source.m_7993_();
        if (stack.m_41619_()) return ItemStack.f_41583_;
        final ItemStack old = stack.m_41777_();
        final boolean moved = id >= 45
                ? m_38903_(stack, 9, 45, true)
                : m_38903_(stack, 45, 50, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) source.m_5852_(ItemStack.f_41583_);
        else source.m_6654_();
        source.m_142406_(player, stack);
        return old;
    }
}
