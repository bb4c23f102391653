/*
 * Gathers server, JVM and network figures into a StatusSnapshot and serves it, refreshing it
 * through a repeating Bukkit scheduler task. start and reload take a reading at once and then
 * schedule the timer, and stop cancels it. updateSnapshot writes the shared volatile snapshot
 * field and getSnapshot reads it. getStatusJson applies the config's bridge switch and per-metric
 * filter. TPS and tick time are read by reflection on methods the running server may or may not
 * offer, with fallbacks and null or NaN when none answer.
 */
package dev.selrinex.service;

import dev.selrinex.config.ConfigManager;
import dev.selrinex.model.StatusSnapshot;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class MonitorService {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final NetworkTrafficService networkTrafficService;
    private final long startedAtMillis;
    private BukkitTask updateTask;
    /**
     * Volatile so a thread other than the one running updateSnapshot sees each newly built record
     * without locking; each record is replaced whole, never changed in place.
     */
    private volatile StatusSnapshot snapshot;

    public MonitorService(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        // The traffic service takes its baseline reading as it is built, so traffic figures count
        // from this point.
        this.networkTrafficService = new NetworkTrafficService();
        this.startedAtMillis = System.currentTimeMillis();
    }

    public void start() {
        updateSnapshot();
        scheduleUpdates();
    }

    public void stop() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    /**
     * Cancelling first keeps a single timer alive, and the fresh reading and new interval pick up
     * any changed config.
     */
    public void reload() {
        stop();
        updateSnapshot();
        scheduleUpdates();
    }

    /**
     * If no reading exists yet, for example before start, one is taken right away on the calling
     * thread.
     */
    public StatusSnapshot getSnapshot() {
        StatusSnapshot current = this.snapshot;
        if (current == null) {
            updateSnapshot();
            current = this.snapshot;
        }
        return current;
    }

    /**
     * The snapshot is fetched before the bridge check, so even with the bridge off a first reading
     * is taken if none exists. With disabled metrics included every group passes; otherwise each
     * group key is checked against config.
     */
    public String getStatusJson() {
        StatusSnapshot current = getSnapshot();
        if (!configManager.isAppleBridgeEnabled()) {
            return "{}";
        }
        if (configManager.shouldIncludeDisabledMetricsInJson()) {
            return current.toJson(metric -> true);
        }
        return current.toJson(configManager::isMetricEnabled);
    }

    private void scheduleUpdates() {
        // Seconds are turned into ticks at 20 per second, so 5 seconds gives 100 ticks; the first
        // timer run waits one interval because start and reload have just read once.
        long intervalTicks = configManager.getCacheIntervalSeconds() * 20L;
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateSnapshot, intervalTicks, intervalTicks);
    }

    private void updateSnapshot() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        // Used heap is the allocated heap minus its free part; maxMemory is the heap limit.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();

        long loadedChunks = 0;
        long entities = 0;
        NetworkTrafficService.TrafficSnapshot trafficSnapshot = networkTrafficService.readTrafficSinceStart();

        for (World world : Bukkit.getWorlds()) {
            loadedChunks += world.getLoadedChunks().length;
            entities += world.getEntities().size();
        }

        // Uptime counts whole seconds since this service was built, so 125,400 ms gives 125.
        snapshot = new StatusSnapshot(
                readTps(),
                readMspt(),
                readCpuLoadPercent(),
                trafficSnapshot.incomingBytes(),
                trafficSnapshot.outgoingBytes(),
                toMegabytes(usedMemory),
                toMegabytes(maxMemory),
                Bukkit.getOnlinePlayers().size(),
                Bukkit.getMaxPlayers(),
                loadedChunks,
                entities,
                (System.currentTimeMillis() - startedAtMillis) / 1000,
                Bukkit.getMinecraftVersion(),
                Bukkit.getName()
        );
    }

    /**
     * Integer division truncates: 1,610,612,735 bytes gives 1535 MB.
     */
    private long toMegabytes(long bytes) {
        return bytes / 1024 / 1024;
    }

    /**
     * A static Bukkit.getTPS is tried first, then the same method on the server object. The first
     * array element is used and capped at 20, so 20.03 reads as 20.0; NaN results when neither
     * call returns a non-empty double array.
     */
    private double readTps() {
        Object value = invokeNoArg(Bukkit.class, null, "getTPS");
        if (value == null) {
            value = invokeNoArg(Bukkit.getServer().getClass(), Bukkit.getServer(), "getTPS");
        }
        if (value instanceof double[] tpsValues && tpsValues.length > 0) {
            return Math.min(20.0, tpsValues[0]);
        }
        return Double.NaN;
    }

    /**
     * An average tick time number is preferred; failing that, a tick time array is averaged and
     * divided by one million, treating entries as nanoseconds, so 48,000,000 and 52,000,000 give
     * 50.0 ms. Null when neither source answers.
     */
    private Double readMspt() {
        Object averageTickTime = invokeNoArg(Bukkit.class, null, "getAverageTickTime");
        if (averageTickTime == null) {
            averageTickTime = invokeNoArg(Bukkit.getServer().getClass(), Bukkit.getServer(), "getAverageTickTime");
        }
        if (averageTickTime instanceof Number number) {
            return number.doubleValue();
        }

        Object tickTimes = invokeNoArg(Bukkit.class, null, "getTickTimes");
        if (tickTimes == null) {
            tickTimes = invokeNoArg(Bukkit.getServer().getClass(), Bukkit.getServer(), "getTickTimes");
        }
        if (tickTimes instanceof long[] values && values.length > 0) {
            long total = 0;
            for (long value : values) {
                total += value;
            }
            return (total / (double) values.length) / 1_000_000.0;
        }

        return null;
    }

    /**
     * getCpuLoad exists only on the com.sun extension bean and returns a fraction from 0 to 1;
     * negative or non-finite values mean no reading and give null. Otherwise it becomes a percent
     * capped at 100, so 0.375 gives 37.5.
     */
    private Double readCpuLoadPercent() {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean instanceof com.sun.management.OperatingSystemMXBean systemBean) {
            double cpuLoad = systemBean.getCpuLoad();
            if (Double.isFinite(cpuLoad) && cpuLoad >= 0) {
                return Math.min(100.0, cpuLoad * 100.0);
            }
        }
        return null;
    }

    /**
     * getMethod finds public methods only, inherited ones included. A missing method, a blocked
     * lookup or a method that throws all yield null, so callers can move on to the next source.
     */
    private Object invokeNoArg(Class<?> owner, Object target, String methodName) {
        try {
            Method method = owner.getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException | SecurityException ignored) {
            return null;
        }
    }
}
