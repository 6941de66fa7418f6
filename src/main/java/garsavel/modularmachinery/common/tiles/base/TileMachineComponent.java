/*
 * Base block entity for machine parts. It records which controller the part is bound to, plus a
 * machine color, a group id and a group-input flag. Each setter stores its value and calls
 * markForUpdate. The two CompoundTag methods write and read these four values under fixed keys.
 * The controller position is written only when one is bound.
 */
package garsavel.modularmachinery.common.tiles.base;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TileMachineComponent extends TileEntityBase implements MachineComponentTile, ColorableMachineTile, MachineGroupInput {

    /**
     * Null when the part is unbound. The write method then skips the controllerPos key, and the
     * read method resets this field to null when the key is absent.
     */
    private BlockPos controllerPos;
    private int definedColor;
    private int groupId;
    private boolean groupInput;

    protected TileMachineComponent(Supplier<? extends BlockEntityType<?>> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void setControllerPos(BlockPos controllerPos) {
        // Setting the same position again, including null over null, returns early, so no update
        // is triggered for a no-op.
        if (Objects.equals(this.controllerPos, controllerPos)) {
            return;
        }
        this.controllerPos = controllerPos;
        this.markForUpdate();
    }

    @Override
    public BlockPos getControllerPos() {
        return controllerPos;
    }

    @Override
    public int getMachineColor() {
        return definedColor;
    }

    @Override
    public void setMachineColor(int color) {
        this.definedColor = color;
        this.markForUpdate();
    }

    @Override
    public int getGroupId() {
        // The stored id is reported only while group input is on; otherwise the result is -1. An
        // id set while the flag is off is kept and becomes visible once the flag is turned on.
        return groupInput ? groupId : -1;
    }

    @Override
    public void setGroupId(int groupId) {
        this.groupId = groupId;
        this.markForUpdate();
    }

    @Override
    public boolean canGroupInput() {
        return true;
    }

    @Override
    public boolean isGroupInput() {
        return groupInput;
    }

    @Override
    public void setGroupInput(boolean groupInput) {
        this.groupInput = groupInput;
        this.markForUpdate();
    }

    @Override
    public void m_142466_(CompoundTag compound) {
        super.m_142466_(compound);

        // A tag without the key clears any earlier binding instead of leaving a stale controller
        // position in place.
        if (compound.m_128441_("controllerPos")) {
            this.controllerPos = BlockPos.m_122022_(compound.m_128454_("controllerPos"));
        } else {
            this.controllerPos = null;
        }
        this.definedColor = compound.m_128451_("definedColor");
        this.groupId = compound.m_128451_("groupId");
        this.groupInput = compound.m_128471_("groupInput");
    }

    @Override
    protected void m_183515_(CompoundTag compound) {
        super.m_183515_(compound);

        if (this.controllerPos != null) {
            compound.m_128356_("controllerPos", this.controllerPos.m_121878_());
        }
        compound.m_128405_("definedColor", this.definedColor);
        compound.m_128405_("groupId", this.groupId);
        compound.m_128379_("groupInput", this.groupInput);
    }
    
}
