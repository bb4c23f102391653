/*
 * End-to-end tests that load the built plugin from target/classes into StandInServer and send it
 * console lines, checking the text each command sends back. start runs the setup lines and two
 * timed ticks before the plugin loads, and run clears the collected messages, runs one line and
 * joins what it produced. The status test pins the whole JSON with one regex. The reload test
 * edits the copied config.yml, ticks the scheduler to show when the cached snapshot refreshes, and
 * checks metric filtering and the bridge switch.
 */
package dev.selrinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selrinex.stubs.StandInServer;

import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin as the stand-in server loads it, driven by console lines.
 */
final class MonitorPluginTest {
    @TempDir
    Path folder;
    private final List<String> messages = new ArrayList<>();
    private StandInServer server;

    @Test
    void statusCountsWhatTheServerHolds() throws Exception {
        Files.writeString(folder.resolve("server.properties"), "max-players=50\n");
        // The expected loadedChunks 15 is 12 + 3 and the expected entities 39 is 34 + 5, summed
        // over both worlds.
        start("world overworld 12 34", "world nether 3 5", "join alice", "join bob");
        // The expected traffic values follow the host: digits when an interface is up, not
        // loopback and not virtual, otherwise null.
        String traffic = hasUsableInterface() ? "\\d+" : "null";
        String json = run("monitor");
        // Two back-to-back ticks measure far above 20 ticks a second, so the expected 20.00 rests
        // on the cap that MonitorServiceTest also expects; maxPlayers 50 comes from
        // server.properties.
        assertTrue(json.matches("\\{\"onlinePlayers\":2,\"maxPlayers\":50,\"tps\":20\\.00,\"mspt\":\\d+\\.\\d\\d,"
                + "\"cpuLoadPercent\":\\d+\\.\\d\\d,\"trafficInBytes\":" + traffic + ",\"trafficOutBytes\":" + traffic
                + ",\"ramUsedMb\":\\d+,\"ramMaxMb\":[1-9]\\d*,\"loadedChunks\":15,\"entities\":39,\"uptimeSeconds\":\\d+,"
                + "\"minecraftVersion\":\"1\\.21\\.4\",\"platformName\":\"StandInServer\"}"), json);
        assertEquals(json, run("monitor status"));
        // "bogus" makes onCommand return false, so StandInServer sends the plugin.yml usage with
        // <command> replaced by "monitor".
        assertEquals("/monitor [status|reload]", run("monitor bogus"));
    }

    @Test
    void reloadAppliesConfigAndSnapshotIsCachedForTheInterval() throws Exception {
        start();
        Path config = folder.resolve("plugins/Monitor/config.yml");
        String defaults = Files.readString(config);
        // Turns the tps metric off and shortens the cache to 1 second; each replace only works if
        // the default file holds that exact text.
        Files.writeString(config, defaults.replace("tps: true", "tps: false").replace("seconds: 5", "seconds: 1"));
        assertEquals("Monitor config reloaded.", run("monitor reload"));
        assertFalse(run("monitor").contains("\"tps\""));

        run("join alice");
        // The test expects a 1-second interval to refresh the snapshot every 20 ticks: after 19
        // ticks the count from before alice joined is still shown, and the 20th tick brings 1.
        for (int tick = 1; tick < 20; tick++) {
            server.tick();
        }
        assertTrue(run("monitor").contains("\"onlinePlayers\":0"));
        server.tick();
        assertTrue(run("monitor").contains("\"onlinePlayers\":1"));

        // Turning include-disabled-metrics on, with the cache back at 5 seconds, is expected to
        // bring tps back into the JSON although the metric stays disabled.
        Files.writeString(config, defaults.replace("tps: true", "tps: false").replace("metrics: false", "metrics: true"));
        run("monitor reload");
        assertTrue(run("monitor").contains("\"tps\""));
        // Switching the bridge's enabled flag off is expected to leave the JSON with no fields at
        // all.
        Files.writeString(config, defaults.replace("enabled: true", "enabled: false"));
        run("monitor reload");
        assertEquals("{}", run("monitor"));
    }

    private void start(String... lines) throws Exception {
        // The StandInServer constructor calls Bukkit.setServer, so Bukkit's static API now points
        // at this server and no longer at the one from an earlier test.
        server = new StandInServer(folder);
        for (String line : lines) {
            server.runLine(line, messages::add);
        }
        // Ticks already measured give the plugin's first snapshot its TPS and MSPT.
        server.tick();
        server.tick();
        // target/classes holds plugin.yml and config.yml beside the classes, so it loads like a
        // jar, and the plugin.yml name gives the plugins/Monitor folder the reload test edits.
        server.loadPlugin(Path.of("target/classes"));
    }

    /**
     * Returns every message the line produced, joined by newlines, or an empty string if there
     * were none.
     */
    private String run(String line) {
        messages.clear();
        server.runLine(line, messages::add);
        return String.join("\n", messages);
    }

    private static boolean hasUsableInterface() throws Exception {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual()) {
                return true;
            }
        }
        return false;
    }
}
