/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** A level on the server and the entities in it. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public boolean isClientSide() { return false; }
    public MinecraftServer getServer() { return server; }
    @Override public long getGameTime() { return server.getTickCount(); }

    /** Puts the entity in the level; the loader stand-ins tell the mod of the join. */
    public boolean addFreshEntity(Entity entity) { entity.setLevel(this); return entities.add(entity); }
    public Iterable<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }
    public Entity getEntity(UUID id) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }
}
