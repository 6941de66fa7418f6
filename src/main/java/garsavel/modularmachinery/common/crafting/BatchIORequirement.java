package garsavel.modularmachinery.common.crafting;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.common.machine.MachineContext;

import java.util.List;

/**
 * Requirement that plans its inputs and outputs for a whole batch of parallel copies.
 */
public interface BatchIORequirement extends Requirement {
    /**
     * Plan for consuming this input requirement for a batch.
     */
    Plan planInputs(MachineContext context, List<Requirement> inputs, int parallelism);

    /**
     * Reason why the outputs of the batch cannot be emitted, or null if they can.
     */
    String outputFailure(MachineContext context, List<Requirement> outputs, int parallelism);

    /**
     * Plan for producing this output requirement for a batch; null if there is none.
     */
    default Plan planOutputs(MachineContext context, List<Requirement> inputs, int parallelism) {
        // Inputs-only requirements can keep this default. A null result means there is no output
        // plan, so callers must check for null before using it.
        return null;
    }

    interface Plan {
        boolean valid();

        boolean execute();
    }

    boolean consume(MachineContext context, int parallelism);

    int produce(MachineContext context, int parallelism);

    void writeJson(JsonObject json);
}
