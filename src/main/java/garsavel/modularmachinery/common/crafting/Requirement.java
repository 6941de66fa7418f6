/*
 * Defines the contract every recipe requirement meets: its IO direction, whether a machine context
 * lets it start and finish, and optional trigger, selector and output-check settings whose
 * defaults accept only their neutral values. Parallelizable adds parallel scaling and PerTick adds
 * per-tick IO hooks. scaled and apply rescale a magnitude by an additive or multiplicative
 * modifier.
 */
package garsavel.modularmachinery.common.crafting;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.List;

public interface Requirement {

    public static final int OPERATION_ADD = 0;
    public static final int OPERATION_MULTIPLY = 1;

    default int getTriggerTime() {
        return 0;
    }

    default boolean isTriggerRepeatable() {
        return false;
    }

    /**
     * Implementations that don't override this setter accept only 0, and any other time throws, so
     * a parser can reject trigger settings on requirements that cannot honour them.
     */
    default void setTriggerTime(int triggerTime) {
        if (triggerTime != 0) {
            throw new IllegalArgumentException("triggerTime is unsupported by " + typeId());
        }
    }

    default void setTriggerRepeatable(boolean triggerRepeatable) {
        if (triggerRepeatable) {
            throw new IllegalArgumentException("triggerRepeatable is unsupported by " + typeId());
        }
    }

    default boolean isIgnoreOutputCheck() {
        return false;
    }

    default void setIgnoreOutputCheck(boolean ignoreOutputCheck) {
        if (ignoreOutputCheck) {
            throw new IllegalArgumentException("ignoreOutputCheck is unsupported by " + typeId());
        }
    }

    /**
     * A null tag means the requirement is not bound to a selector; the default setter below
     * accepts only null or an empty string.
     */
    default String getSelectorTag() {
        return null;
    }

    default void setSelectorTag(String selectorTag) {
        if (selectorTag != null && !selectorTag.isEmpty()) {
            throw new IllegalArgumentException("Selector unsupported by " + typeId());
        }
    }

    public IOType getIOType();

    public boolean canStart(MachineContext ctx);

    default boolean canFinish(MachineContext ctx) {
        return canStart(ctx);
    }

    public static interface Parallelizable extends Requirement {

        public int getMaxParallelism(MachineContext ctx, int maxParallelism, List<Requirement> requirementList);

        public int getParallelism();

        public void setParallelism(int parallelism);

        public boolean isParallelizeUnaffected();

        public void setParallelizeUnaffected(boolean value);

    }

    public static interface PerTick extends Requirement {
        public default void startIOTick(MachineContext ctx, float durationMultiplier) {}

        public default String resetIOTick(MachineContext ctx) {
            return null;
        }

        public default String doIOTick(MachineContext ctx, int parallelism) {
            return null;
        }

        default boolean isBatchPerTick() {
            return false;
        }
    }


    public String typeId();

    /**
     * Returns a copy of this requirement with the given modifier applied,
     * or this requirement unchanged if it has no magnitude to modify.
     */
    default Requirement scaled(float modifier, int operation, IOType ioType, boolean limitLossy) {
        return this;
    }

    /**
     * Any operation other than OPERATION_MULTIPLY adds. For example, base 10 with modifier 2 gives
     * 20 under OPERATION_MULTIPLY and 12 under OPERATION_ADD or an unknown code.
     */
    static float apply(float base, float modifier, int operation) {
        return operation == OPERATION_MULTIPLY ? base * modifier : base + modifier;
    }

    default String describe() {
        return getClass().getSimpleName();
    }

    default String describeFailure(MachineContext ctx) {
        return null;
    }

    /**
     * An output that ignores the output check always passes; anything else falls back to
     * canFinish, which by default repeats canStart.
     */
    default boolean canEmit(MachineContext ctx, int recipesNeeded) {
        return getIOType() == IOType.OUTPUT && isIgnoreOutputCheck() ? true : canFinish(ctx);
    }

}
