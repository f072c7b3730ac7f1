/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.input;

/** A key press: its key code (SDL scancodes, such as 41 for Escape), its scancode and the held modifiers (3 for Shift, 0xC0 for Control). */
public record KeyEvent(int key, int scancode, int modifiers) {}
