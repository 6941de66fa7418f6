/*
 * Base for condition-style selector requirements that count as inputs but move nothing: every
 * finish, emit and consume check passes, production yields zero and there is never an output
 * failure. Subclasses still have to provide writeJson, because it is not implemented here.
 */
package garsavel.modularmachinery.common.crafting;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.List;

/**
 * Selector requirement that acts as a pure precondition: starting the recipe consumes nothing,
 * finishing it produces nothing, and it never blocks finishing or emitting.
 */
public abstract class ConditionRequirement extends SelectorRequirement implements BatchIORequirement {
    @Override
    public IOType getIOType() {
        // Because of INPUT, requirementsOf(IOType.INPUT) includes it and the snapshot codec writes
        // its io-type as input.
        return IOType.INPUT;
    }

    @Override
    public boolean canFinish(MachineContext context) {
        return true;
    }

    @Override
    public boolean canEmit(MachineContext context, int parallelism) {
        return true;
    }

    @Override
    public boolean consume(MachineContext context, int parallelism) {
        return true;
    }

    @Override
    public int produce(MachineContext context, int parallelism) {
        return 0;
    }

    @Override
    public String outputFailure(MachineContext context, List<Requirement> outputs, int parallelism) {
        return null;
    }

    @Override
    public Plan planInputs(MachineContext context, List<Requirement> inputs, int parallelism) {
        // Each call builds a new plan whose valid and execute both return true, so batch planning
        // never rejects it and executing it has no effect.
        return new Plan() {
            @Override
            public boolean valid() {
                return true;
            }

            @Override
            public boolean execute() {
                return true;
            }
        };
    }
}
