package garsavel.modularmachinery.common.tiles.base;

/**
 * A machine input that can be put into an input group. getGroupId is -1 while grouping is off.
 */
public interface MachineGroupInput {

    int getGroupId();

    void setGroupId(int groupId);

    boolean isGroupInput();

    void setGroupInput(boolean groupInput);

    boolean canGroupInput();

}
