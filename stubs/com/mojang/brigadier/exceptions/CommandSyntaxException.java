// Stand-in for Brigadier's CommandSyntaxException (not served by any registry here), with only the members this project calls.
package com.mojang.brigadier.exceptions;

/**
 * Thrown when the input matches no registered command.
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
