// Stand-in for Mojang's brigadier (com.mojang.brigadier.CommandDispatcher): holds the command tree and
// parses and runs command lines against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Parses the line (a leading '/' is skipped) and runs the command it reaches; returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        // Skips a leading slash, which Brigadier's own dispatcher does not do; there the caller
        // takes the slash off before the line reaches execute.
        if (reader.canRead() && reader.peek() == '/') reader.skip();
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        Match<S> found = find(root, reader, source, new HashMap<>(), error);
        if (found == null) {
            throw error[0] != null ? error[0] : new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        }
        return found.command().run(new CommandContext<>(source, found.args()));
    }

    /** The command a whole line reached, with the arguments parsed on the way. */
    private record Match<S>(Command<S> command, Map<String, Object> args) {}

    /** Depth-first match of the rest of the line below the node, or null. */
    private Match<S> find(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args,
                          CommandSyntaxException[] error) {
        if (!reader.canRead()) {
            return node.getCommand() == null ? null : new Match<>(node.getCommand(), args);
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                error[0] = reader.error("Expected whitespace to end one argument, but found trailing data");
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        // Children are tried in insertion order and the first full match wins; Brigadier instead
        // tries only the literal child matching the next word when there is one, otherwise all
        // argument children.
        for (CommandNode<S> child : node.getChildren()) {
            reader.setCursor(start);
            if (!child.canUse(source)) continue;
            Map<String, Object> childArgs = new HashMap<>(args);
            try {
                if (child.isLiteral()) {
                    String word = reader.getRemaining().split(" ", 2)[0];
                    if (!word.equals(child.getName())) continue;
                    reader.setCursor(start + word.length());
                } else {
                    childArgs.put(child.getName(), child.getType().parse(reader));
                }
            } catch (CommandSyntaxException e) {
                error[0] = e;
                continue;
            }
            Match<S> found = find(child, reader, source, childArgs, error);
            if (found != null) return found;
        }
        if (error[0] == null) error[0] = reader.error("Unknown or incomplete command");
        return null;
    }
}
