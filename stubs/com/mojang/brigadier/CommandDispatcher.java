// Stand-in for Brigadier's CommandDispatcher (not served by any registry here), with only the members this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Matches the space-separated words of an input against the registered literals and runs the command reached.
 */
public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public ParseResults<S> parse(String input, S source) {
        LiteralArgumentBuilder<S> node = root;
        for(String word : input.split(" ")) {
            if(word.isEmpty()) continue;
            LiteralArgumentBuilder<S> next = node.child(word);
            if(next == null) {
                return new ParseResults<>(source, node, "Unknown command word '" + word + "' in '" + input + "'");
            }
            node = next;
        }
        return new ParseResults<>(source, node, null);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if(parse.error != null) throw new CommandSyntaxException(parse.error);
        if(parse.node.getCommand() == null) throw new CommandSyntaxException("Incomplete command, more words are needed");
        return parse.node.getCommand().run(new CommandContext<>(parse.source));
    }
}
