// Stand-in for the Paper API: the entities of a chunk are loaded.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntitiesLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Chunk chunk;
    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        this.chunk = chunk;
        this.entities = List.copyOf(entities);
    }

    public Chunk getChunk() {
        return chunk;
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
