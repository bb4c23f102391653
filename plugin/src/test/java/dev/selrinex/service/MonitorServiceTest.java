/*
 * Checks how MonitorService reads tick timing from whatever server Bukkit holds, building each
 * service with a null plugin and a null config and taking one snapshot. PlainServer gives only the
 * methods the Server interface declares. TimedServer adds getTPS, getAverageTickTime and
 * getTickTimes in Paper's form without @Override, since that interface does not declare them.
 */
package dev.selrinex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selrinex.model.StatusSnapshot;

import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.Test;

final class MonitorServiceTest {
    @Test
    void tickReadingsPreferTheAverageCapTpsAndAreNullWhenAbsent() {
        // Each case swaps the server Bukkit returns before the service is built.
        Bukkit.setServer(new TimedServer());
        StatusSnapshot timed = new MonitorService(null, null).getSnapshot();
        // From {25.0, 19.0} the test expects 20.0: the first entry capped at 20, not the second
        // entry.
        assertEquals(20.0, timed.tps());
        // 12.5 is getAverageTickTime; the single tick time of 50 000 000 ns would give 50 ms, so
        // the test expects the average to win.
        assertEquals(12.5, timed.mspt());

        Bukkit.setServer(new PlainServer());
        StatusSnapshot plain = new MonitorService(null, null).getSnapshot();
        // Without timing methods the test expects tps to be NaN and mspt to be null.
        assertTrue(Double.isNaN(plain.tps()));
        assertNull(plain.mspt());
    }

    public static class PlainServer implements Server {
        @Override
        public BukkitScheduler getScheduler() {
            return null;
        }

        @Override
        public List<World> getWorlds() {
            return List.of();
        }

        @Override
        public Collection<? extends Player> getOnlinePlayers() {
            return List.of();
        }

        @Override
        public int getMaxPlayers() {
            return 0;
        }

        @Override
        public String getMinecraftVersion() {
            return "1.21.4";
        }

        @Override
        public String getName() {
            return "Plain";
        }
    }

    public static final class TimedServer extends PlainServer {
        public double[] getTPS() {
            return new double[] {25.0, 19.0};
        }

        public double getAverageTickTime() {
            return 12.5;
        }

        public long[] getTickTimes() {
            return new long[] {50_000_000L};
        }
    }
}
