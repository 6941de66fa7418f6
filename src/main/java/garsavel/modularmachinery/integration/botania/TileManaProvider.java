/*
 * A machine component tile that stores mana up to a configured capacity and offers itself as a
 * mana receiver capability. Recipe planning reaches the stored mana through take and add, which
 * clamp to what is stored or free and only change state and mark for update when not simulating.
 * Incoming bursts arrive through receiveMana. The base tile acts as an input. The nested Output
 * variant reports itself as an output, acts as a mana pool, and fires mana network add and remove
 * events as it loads, is removed, or has its chunk unloaded.
 */
package garsavel.modularmachinery.integration.botania;

import garsavel.modularmachinery.common.data.Config;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import vazkii.botania.api.BotaniaAPI;
import vazkii.botania.api.BotaniaForgeCapabilities;
import vazkii.botania.api.mana.ManaBlockType;
import vazkii.botania.api.mana.ManaNetworkAction;
import vazkii.botania.api.mana.ManaPool;
import vazkii.botania.api.mana.ManaReceiver;

public class TileManaProvider extends TileMachineComponent implements ManaReceiver {

    private int mana;
    /**
     * Hands out this tile itself; reviveCaps builds a fresh optional because invalidateCaps
     * invalidates the old one.
     */
    private LazyOptional<ManaReceiver> receiver = LazyOptional.of(() -> this);

    public TileManaProvider(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(() -> type, pos, state);
    }

    @Override
    public IOType getIOType() {
        return IOType.INPUT;
    }

    public int capacity() {
        return Config.manaProviderCapacity();
    }

    public int getCurrentMana() {
        return mana;
    }

    public Level getManaReceiverLevel() {
        return this.f_58857_;
    }

    public BlockPos getManaReceiverPos() {
        return this.f_58858_;
    }

    public boolean isFull() {
        return mana >= capacity();
    }

    @Override
    public boolean canReceiveManaFromBursts() {
        // Follows getIOType, so the base input tile accepts bursts and Output does not.
        return getIOType() == IOType.INPUT;
    }

    @Override
    public void receiveMana(int amount) {
        // The sum is formed in long and clamped to [0, capacity], so negative amounts drain
        // without going below zero. For example, 900 stored with capacity 1000 and 300 received
        // gives 1000.
        int next = (int) Math.max(0, Math.min(capacity(), (long) mana + amount));

        if (next != mana) {
            mana = next;

            markForUpdate();
        }
    }

    public long take(long amount, boolean simulate) {
        // Takes at most what is stored, and a negative request takes nothing. A simulated call
        // returns the same count without touching mana, which the planning code relies on.
        int taken = (int) Math.min(Math.max(0, amount), mana);

        if (!simulate && taken > 0) {
            mana -= taken;

            markForUpdate();
        }

        return taken;
    }

    public long add(long amount, boolean simulate) {
        // Limited by free space, which is floored at zero when stored mana is above capacity.
        int added = (int) Math.min(Math.max(0, amount), Math.max(0, capacity() - mana));

        if (!simulate && added > 0) {
            mana += added;

            markForUpdate();
        }

        return added;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Only the mana receiver capability is served here; all other capabilities go to the
        // superclass.
        return cap == BotaniaForgeCapabilities.MANA_RECEIVER ? receiver.cast() : super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();

        receiver.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();

        receiver = LazyOptional.of(() -> this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        tag.m_128405_("mana", mana);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // A negative stored value is clamped to zero.
        mana = Math.max(0, tag.m_128451_("mana"));
    }

    /**
     * Output variant that recipe outputs fill. As a pool it reports capacity as its maximum mana
     * and a fixed white colour.
     */
    public static final class Output extends TileManaProvider implements ManaPool {

        public Output(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        @Override
        public IOType getIOType() {
            return IOType.OUTPUT;
        }

        public boolean isOutputtingPower() {
            return true;
        }

        public int getMaxMana() {
            return capacity();
        }

        public Optional<DyeColor> getColor() {
            return Optional.of(DyeColor.WHITE);
        }

        public void setColor(Optional<DyeColor> color) {
            // ignore
        }

        @Override
        public void onLoad() {
            super.onLoad();

            // Joins the mana network as a pool on load; both removal and chunk unload leave the
            // network before the superclass handles them.
            network(ManaNetworkAction.ADD);
        }

        @Override
        public void m_7651_() {
            network(ManaNetworkAction.REMOVE);

            super.m_7651_();
        }

        @Override
        public void onChunkUnloaded() {
            network(ManaNetworkAction.REMOVE);

            super.onChunkUnloaded();
        }

        private void network(ManaNetworkAction action) {
            if (this.f_58857_ != null) {
                BotaniaAPI.instance().getManaNetworkInstance().fireManaNetworkEvent(this, ManaBlockType.POOL, action);
            }
        }
    }
}
