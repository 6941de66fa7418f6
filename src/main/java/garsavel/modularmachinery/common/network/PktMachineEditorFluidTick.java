package garsavel.modularmachinery.common.network;

/**
 * Request to save a per-tick fluid requirement, given as raw JSON, through the shared
 * requirement save path ({@link PktMachineEditorRequest.RawRequirement}).
 */
public record PktMachineEditorFluidTick(String recipeId, int index, String requirementJson,
                                        String newMachine, int ticks, String displayName)
        implements PktMachineEditorRequest.RawRequirement {
}
