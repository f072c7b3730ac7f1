/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, "mainhand"), OFFHAND(Type.HAND, "offhand"), FEET(Type.HUMANOID_ARMOR, "feet"),
    LEGS(Type.HUMANOID_ARMOR, "legs"), CHEST(Type.HUMANOID_ARMOR, "chest"), HEAD(Type.HUMANOID_ARMOR, "head"),
    BODY(Type.ANIMAL_ARMOR, "body");

    public enum Type { HAND, HUMANOID_ARMOR, ANIMAL_ARMOR }

    private final Type type;
    private final String name;

    EquipmentSlot(Type type, String name) { this.type = type; this.name = name; }

    public Type getType() { return type; }
    public String getName() { return name; }
}
