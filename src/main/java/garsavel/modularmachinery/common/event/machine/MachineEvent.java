package garsavel.modularmachinery.common.event.machine;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.machine.ScriptMachineEventRegistry;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.upgrade.ScriptUpgradeEventRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import org.openzen.zencode.java.ZenCodeType;

/**
 * An event of one machine controller. {@link #postEvent()} hands it to the Forge bus, to the
 * script handlers of the machine, to the handlers of its installed upgrades and to every bound
 * component tile that implements {@link MachineComponentTileNotifiable}; a cancel stops the rest.
 */
@Cancelable
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.MachineEvent")
public class MachineEvent extends Event {
    protected final TileController controller;

    public MachineEvent(TileController controller) {
        this.controller = controller;
    }

    @ZenCodeType.Getter("controller")
    public TileController getController() {
        return controller;
    }

    public void postEvent() {
        MinecraftForge.EVENT_BUS.post(this);
        if (!isCanceled()) ScriptMachineEventRegistry.dispatch(this);
        if (!isCanceled()) ScriptUpgradeEventRegistry.dispatch(this);
        if (!isCanceled()) notifyComponents();
    }

    protected void notifyComponents() {
        Level level = controller == null ? null : controller.m_58904_();
        if (level == null) return;
        for (BlockPos pos : controller.getBoundPositions()) {
            if (level.m_7702_(pos) instanceof MachineComponentTileNotifiable notifiable) {
                notifiable.onMachineEvent(this);
                if (isCanceled()) return;
            }
        }
    }
}
