package org.bukkit.command;

/**
 * Stand-in for Paper's server API, not the real one: whoever ran a command.
 */
public interface CommandSender {
    /**
     * Declares only sendMessage of Bukkit's methods.
     */
    void sendMessage(String message);
}
