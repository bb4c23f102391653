/*
 * Bukkit plugin entry point: onEnable writes the default config.yml if absent, then builds the
 * ConfigManager before the MonitorService that uses it, and starts the service. onDisable stops
 * the service. The monitor command sends the status JSON for no argument or "status", rereads the
 * config and refreshes the service for "reload", and otherwise returns false.
 */
package dev.selrinex;

import dev.selrinex.config.ConfigManager;
import dev.selrinex.service.MonitorService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the monitor and answers the monitor command.
 */
public final class MonitorPlugin extends JavaPlugin {
    private ConfigManager configManager;
    private MonitorService monitorService;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        monitorService = new MonitorService(this, configManager);
        monitorService.start();
    }

    @Override
    public void onDisable() {
        monitorService.stop();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // && binds tighter than ||, so this matches no arguments, or exactly one argument that is
        // "status" in any letter case.
        if (args.length == 0 || args.length == 1 && args[0].equalsIgnoreCase("status")) {
            sender.sendMessage(monitorService.getStatusJson());
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            configManager.reload();
            monitorService.reload();
            sender.sendMessage("Monitor config reloaded.");
            return true;
        }
        // False makes the server show the usage from plugin.yml.
        return false;
    }
}
