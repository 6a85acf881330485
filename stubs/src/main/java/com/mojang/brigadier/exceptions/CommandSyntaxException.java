// Stand-in for the host library Brigadier (not the real one), written from the mod's own calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's constructor takes a CommandExceptionType and a Message, not a String.
     */
    public CommandSyntaxException(String message) { super(message); }
}
