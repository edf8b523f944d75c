// Stand-in for Brigadier's ParseResults (not served by any registry here), with only the members this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * The node that parsing reached, or the error that stopped it.
 */
public class ParseResults<S> {
    final S source;
    final LiteralArgumentBuilder<S> node;
    final String error;

    ParseResults(S source, LiteralArgumentBuilder<S> node, String error) {
        this.source = source;
        this.node = node;
        this.error = error;
    }
}
