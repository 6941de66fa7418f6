package garsavel.modularmachinery.common.event.machine;

/**
 * A component tile bound to a controller that wants to observe the controller's machine and
 * recipe events.
 */
public interface MachineComponentTileNotifiable {

    void onMachineEvent(MachineEvent event);
}
