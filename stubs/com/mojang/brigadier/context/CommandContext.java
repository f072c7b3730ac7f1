/* Stand-in for Brigadier's class of this name (not served by any registry); only what the mod uses. */
package com.mojang.brigadier.context;

/** The source a command runs for and the line that was typed. */
public record CommandContext<S>(S getSource, String getInput) {}
