/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) { this.descriptionId = descriptionId; this.defaultValue = defaultValue; }

    public double getDefaultValue() { return defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    public double sanitizeValue(double value) { return value; }
}
