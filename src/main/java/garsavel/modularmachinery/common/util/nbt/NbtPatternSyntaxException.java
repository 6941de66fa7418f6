/*
 * Unchecked error whose message gives the offset of malformed pattern text.
 */
package garsavel.modularmachinery.common.util.nbt;

public class NbtPatternSyntaxException extends RuntimeException {
    public NbtPatternSyntaxException(String message) {
        super(message);
    }
}
