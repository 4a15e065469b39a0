package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Brigadier's dispatcher: walks the registered tree word by word and runs the command reached. */
public final class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A second root with the same literal replaces the first here; Brigadier merges its
        // children into the existing node.
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> candidates = List.copyOf(roots.values());
        ArgumentBuilder<S, ?> current = null;
        while (reader.canRead()) {
            if (current != null) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument", input, reader.getCursor());
                }
                reader.setCursor(reader.getCursor() + 1);
            }
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException failure = null;
            for (ArgumentBuilder<S, ?> candidate : candidates) {
                reader.setCursor(start);
                try {
                    // Brigadier parses every candidate child and keeps the best result; here the
                    // first that parses is kept and never revisited.
                    if (candidate.parse(reader, arguments) && (!reader.canRead() || reader.peek() == ' ')) {
                        next = candidate;
                        break;
                    }
                } catch (CommandSyntaxException exception) {
                    failure = exception;
                }
            }
            if (next == null) {
                if (failure != null) {
                    throw failure;
                }
                throw new CommandSyntaxException(current == null ? "Unknown command" : "Incorrect argument for command", input, start);
            }
            current = next;
            candidates = current.getChildren();
        }
        if (current == null || current.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        }
        return current.getCommand().run(new CommandContext<>(source, arguments));
    }
}
