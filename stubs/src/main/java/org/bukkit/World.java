package org.bukkit;

import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Entity;

/**
 * Stand-in for Paper's server API, not the real one: a world known only by its counts.
 */
public final class World {
    private final int loadedChunks;
    private final int entities;

    public World(int loadedChunks, int entities) {
        this.loadedChunks = loadedChunks;
        this.entities = entities;
    }

    /**
     * Chunks and entities are nulls; only the counts are real.
     */
    public Chunk[] getLoadedChunks() {
        return new Chunk[loadedChunks];
    }

    public List<Entity> getEntities() {
        return Arrays.asList(new Entity[entities]);
    }
}
