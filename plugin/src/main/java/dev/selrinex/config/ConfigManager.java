/*
 * Thin reader over the plugin's config.yml: each getter asks getConfig afresh, so values change
 * only after reload rereads the file, and a missing or wrongly typed key gives the default written
 * in the getter.
 */
package dev.selrinex.config;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads the plugin's config.yml; the defaults match the shipped file.
 */
public final class ConfigManager {
    private final JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        plugin.reloadConfig();
    }

    public int getCacheIntervalSeconds() {
        return plugin.getConfig().getInt("cache-interval-seconds", 5);
    }

    public boolean isAppleBridgeEnabled() {
        return plugin.getConfig().getBoolean("apple-bridge.enabled", true);
    }

    public boolean shouldIncludeDisabledMetricsInJson() {
        return plugin.getConfig().getBoolean("apple-bridge.include-disabled-metrics", false);
    }

    public boolean isMetricEnabled(String metric) {
        // For example, isMetricEnabled("tps") reads metrics.tps and is true when that key is
        // absent.
        return plugin.getConfig().getBoolean("metrics." + metric, true);
    }
}
