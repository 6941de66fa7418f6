package garsavel.modularmachinery.common.crafting.requirement.type;

/**
 * Thrown by a {@link RequirementType} when a requirement's JSON cannot be turned into a
 * live {@code Requirement}.
 */
public class RequirementParseException extends RuntimeException {

    public RequirementParseException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause so the original failure stays in the stack trace.
     */
    public RequirementParseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
