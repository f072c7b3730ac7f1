/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client.input;

/** A mouse press or release at a point. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
    public int modifiers() { return buttonInfo.modifiers(); }
}
