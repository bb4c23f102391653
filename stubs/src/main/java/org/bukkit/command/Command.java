package org.bukkit.command;

/**
 * Stand-in for Paper's server API, not the real one: a command declared in plugin.yml, of which
 * only the usage line is kept.
 */
public final class Command {
    /**
     * Holds no name, unlike Bukkit's Command.
     */
    private final String usage;

    public Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }
}
