package mirifen.core;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * Builds command nodes whose source is the project's CommandContext.
 */
public class CommandHelper {
    public static LiteralArgumentBuilder<CommandContext> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }
}
