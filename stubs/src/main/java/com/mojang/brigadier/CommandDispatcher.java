// Stand-in for the host library Brigadier (not the real one), written from the mod's own calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the literal under the root; a literal of the same name is merged into the existing one. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() { return root; }

    /**
     * Walks the tree token by token (literal children first, then argument children; a child whose
     * requirement fails for the source does not match) and runs the command of the last node.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // A leading slash is dropped here, unlike Brigadier's own dispatcher, which reads a slash
        // as part of the first literal.
        String line = input.startsWith("/") ? input.substring(1) : input;
        StringReader reader = new StringReader(line);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (true) {
            while (reader.canRead() && reader.peek() == ' ') reader.setCursor(reader.getCursor() + 1);
            if (!reader.canRead()) break;
            CommandNode<S> next = step(node, reader, source, arguments);
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + line);
            node = next;
        }
        if (node == root || node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> step(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandSyntaxException error = null;
        int start = reader.getCursor();
        CommandNode<S> literal = node.getChild(reader.readUnquotedString());
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) return literal;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = argument.getType().parse(reader);
                if (!reader.canRead() || reader.peek() == ' ') {
                    arguments.put(argument.getName(), value);
                    return child;
                }
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        if (error != null) throw error;
        return null;
    }
}
