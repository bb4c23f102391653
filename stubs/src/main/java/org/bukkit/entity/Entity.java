package org.bukkit.entity;

/**
 * Stand-in for Paper's server API, not the real one: only counted.
 */
public interface Entity {
}
