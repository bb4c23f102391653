package org.bukkit.scheduler;

/**
 * Stand-in for Paper's server API, not the real one: a scheduled task.
 */
public interface BukkitTask {
    /**
     * Declares only cancel of Bukkit's task methods.
     */
    void cancel();
}
