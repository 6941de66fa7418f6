package garsavel.modularmachinery.common.editor;

import java.util.regex.Pattern;

/**
 * Converts between the {@code &} colour codes typed in edit boxes and the {@code §} formatting
 * stored in names, display names and tooltips. An ampersand not followed by a format code stays
 * a plain ampersand.
 */
public final class MachineNameFormatting {
    private static final Pattern TYPED = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern STORED = Pattern.compile("§([0-9a-fk-orA-FK-OR])");

    private MachineNameFormatting() {
    }

    /** Edit form to stored form: {@code "&6name"} becomes {@code "§6name"}. */
    public static String display(String text) {
        return text == null ? "" : TYPED.matcher(text).replaceAll("§$1");
    }

    /** Stored form to edit form: {@code "§6name"} becomes {@code "&6name"}. */
    public static String editable(String text) {
        return text == null ? "" : STORED.matcher(text).replaceAll("&$1");
    }
}
