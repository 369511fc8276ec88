package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandDispatcher. A command line is split into words; each word is
 * matched against the children of the node reached so far, literal words first, then arguments,
 * and the command of the node reached by the last word runs.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns the builder itself, where Brigadier builds a LiteralCommandNode, merges it into its
     * root and returns that node.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        // Each argument here is one space-separated word, while Brigadier's parser also reads
        // quoted and greedy arguments that span spaces.
        for (String word : input.trim().split(" +")) {
            node = matchWord(candidates, word, arguments);
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> matchWord(List<ArgumentBuilder<S, ?>> candidates, String word,
                                            Map<String, Object> arguments) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : candidates) {
            if (child instanceof LiteralArgumentBuilder && child.match(word) != null) {
                return child;
            }
        }
        CommandSyntaxException argumentError = null;
        for (ArgumentBuilder<S, ?> child : candidates) {
            if (child instanceof LiteralArgumentBuilder) continue;
            try {
                arguments.put(child.getName(), child.match(word));
                return child;
            } catch (CommandSyntaxException exception) {
                argumentError = exception;
            }
        }
        throw argumentError != null ? argumentError
            : new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
    }
}
