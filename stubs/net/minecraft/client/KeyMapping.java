/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

/** A named key binding; presses queue up as clicks until they are consumed. */
public class KeyMapping {
    public record Category(Identifier id) {
        static final List<Identifier> REGISTERED = new ArrayList<>();

        public static Category register(Identifier id) { REGISTERED.add(id); return new Category(id); }
    }

    private final String name;
    private int key;
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    public String getName() { return name; }
    public void setKey(int key) { this.key = key; }
    public boolean isUnbound() { return key == com.mojang.blaze3d.platform.InputConstants.UNKNOWN.getValue(); }
    /** The bound key was pressed. */
    public void click() { if (!isUnbound()) clicks++; }
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
}
