// Stand-in for Mojang's brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): a parse or
// command error with the input and the cursor where it happened.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }
    public CommandSyntaxException(String message) { this(message, null, -1); }

    public String getRawMessage() { return super.getMessage(); }

    @Override public String getMessage() {
        if (input == null || cursor < 0) return getRawMessage();
        int at = Math.min(input.length(), cursor);
        return getRawMessage() + " at position " + at + ": " + (at > 10 ? "..." : "")
                + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
    }
}
