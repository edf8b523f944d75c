// Stand-in for Brigadier's CommandContext (not served by any registry here), with only the members this project calls.
package com.mojang.brigadier.context;

/**
 * Hands a running command the source that the input was parsed with.
 */
public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
