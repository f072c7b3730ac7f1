/* Stand-in for Brigadier's class of this name (not served by any registry); only what the mod uses. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
