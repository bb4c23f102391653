package org.bukkit;

/**
 * Stand-in for Paper's server API, not the real one: only counted.
 */
public interface Chunk {
}
