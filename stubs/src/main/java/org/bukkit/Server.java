/*
 * Declares only six of Paper's Server methods.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for Paper's server API, not the real one: what a server gives its plugins.
 */
public interface Server {
    BukkitScheduler getScheduler();

    List<World> getWorlds();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    String getMinecraftVersion();

    String getName();
}
