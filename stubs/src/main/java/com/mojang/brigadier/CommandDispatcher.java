// Stand-in of Mojang's Brigadier command library, written from this mod's calls.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Runs a command by walking its words through the registered literals the source may use. */
public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /**
     * Keeps the builder itself as a root, where Brigadier builds and returns a command node from
     * it.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) { roots.add(command); return command; }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<String> words = Arrays.stream(input.trim().split("\\s+")).filter(w -> !w.isEmpty()).toList();
        List<LiteralArgumentBuilder<S>> level = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : words) {
            // Only literal words are matched, whole and in order; Brigadier also parses argument
            // nodes.
            node = level.stream().filter(n -> n.getLiteral().equals(word) && n.getRequirement().test(source)).findFirst().orElse(null);
            if (node == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
            level = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
