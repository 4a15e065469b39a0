package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's syntax error: the message and where in the input it happened. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message + " at position " + cursor + ": " + input);
    }
}
