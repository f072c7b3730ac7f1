/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.world.entity;

import java.util.UUID;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.world.level.Level;

/** Something in a level: its type, its id and whether it is gone. */
public class Entity {
    public enum RemovalReason { KILLED, DISCARDED }

    private final EntityType<?> type;
    private Level level;
    private final UUID uuid = UUID.randomUUID();
    private RemovalReason removed;

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public UUID getUUID() { return uuid; }
    public boolean isRemoved() { return removed != null; }
    public void remove(RemovalReason reason) { removed = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    /** NeoForge's persistent data, made on first use. */
    public net.minecraft.nbt.CompoundTag persistentData;
    public net.minecraft.nbt.CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new net.minecraft.nbt.CompoundTag();
        return persistentData;
    }

    /** Fabric's data attachments, which the loader adds to every entity. */
    private final java.util.Map<AttachmentType<?>, Object> attached = new java.util.HashMap<>();
    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) { return (A) attached.get(type); }
    @SuppressWarnings("unchecked")
    public <A> A getAttachedOrCreate(AttachmentType<A> type) { return (A) attached.computeIfAbsent(type, ignored -> type.initializer().get()); }
}
