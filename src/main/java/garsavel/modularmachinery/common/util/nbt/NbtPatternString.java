/*
 * Matches string tags against a case-insensitive regular expression that must cover the whole
 * string.
 */
package garsavel.modularmachinery.common.util.nbt;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class NbtPatternString implements NbtPattern {

    private final String source;
    private final Pattern strPattern;

    public NbtPatternString(String source) {
        this.source = source;

        // An invalid regex is stored as null instead of throwing, so construction always succeeds.
        // Such a pattern matches no string, and hasValidPattern reports false.
        Pattern compiled;
        try {
            compiled = Pattern.compile(source, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            compiled = null;
        }
        this.strPattern = compiled;
    }

    public boolean hasValidPattern() {
        return this.strPattern != null;
    }

    public String source() {
        return this.source;
    }

    public boolean testString(String toTest) {
        // The whole input must match, so regex "ab" fails against "xaby".
        return this.strPattern != null && this.strPattern.matcher(toTest).matches();
    }

    @Override
    public boolean matches(Tag actual) {
        return actual instanceof StringTag str && this.testString(str.m_7916_());
    }

    @Override
    public String toString() {
        return "~" + this.source;
    }

}
