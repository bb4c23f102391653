/*
 * Lacks Paper's getAverageTickTime, so only getTPS and getTickTimes report timing, both from this
 * server's own tick measurements.
 */
package dev.selrinex.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Paper server, not the real one: loads plugins, runs a main loop of 20 ticks a
 * second that measures its own ticks, and takes console lines from standard input.
 */
public final class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static final int SAMPLES = 100;

    private final Path folder;
    private final int maxPlayers;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Declared> commands = new HashMap<>();
    private final long[] tickStarts = new long[SAMPLES];
    private final long[] tickTimes = new long[SAMPLES];
    private long ticks;

    public StandInServer(Path folder) throws IOException {
        this.folder = folder;
        Properties properties = new Properties();
        Path file = folder.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        this.maxPlayers = Integer.parseInt(properties.getProperty("max-players", "20").trim());
        Bukkit.setServer(this);
    }

    /**
     * Runs in the current folder with the plugin jars named, until "stop" or end of input.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(""));
        for (String jar : args) {
            server.loadPlugin(Path.of(jar));
        }
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    console.add(line);
                }
            } catch (IOException ignored) {
                // Input that cannot be read ends the server like end of input does.
            }
            console.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        CommandSender sender = System.out::println;
        long nextTick = System.nanoTime();
        while (true) {
            server.tick();
            // Console lines run on the main loop, as a plugin's commands do on a real server.
            for (String line; (line = console.poll()) != null; ) {
                try {
                    if (!server.runLine(line, sender)) {
                        server.stop();
                        return;
                    }
                } catch (RuntimeException exception) {
                    sender.sendMessage("Could not run '" + line + "': " + exception);
                }
            }
            nextTick += TICK_NANOS;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
    }

    /**
     * Loads a plugin jar, or a folder laid out like one, and enables it with the data folder
     * plugins/name.
     */
    @SuppressWarnings("unchecked")
    public void loadPlugin(Path path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(folder.resolve("plugins").resolve((String) description.get("name")));
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, options) ->
                commands.put(name, new Declared(plugin, new Command(String.valueOf(options.get("usage"))))));
        plugin.onEnable();
        plugins.add(plugin);
    }

    /**
     * Runs one console line; false for "stop".
     */
    public boolean runLine(String line, CommandSender sender) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "stop" -> {
                return false;
            }
            case "world" -> worlds.put(words[1], new World(Integer.parseInt(words[2]), Integer.parseInt(words[3])));
            case "join" -> players.put(words[1], new Player() { });
            case "quit" -> players.remove(words[1]);
            default -> dispatch(words, sender);
        }
        return true;
    }

    private void dispatch(String[] words, CommandSender sender) {
        Declared declared = commands.get(words[0]);
        if (declared == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // A command that returns false is shown its usage, as plugin.yml gives it.
        if (!declared.plugin().onCommand(sender, declared.command(), words[0], args)) {
            sender.sendMessage(declared.command().getUsage().replace("<command>", words[0]));
        }
    }

    public void stop() {
        // Disables plugins in load order, where Bukkit disables them in reverse.
        plugins.forEach(JavaPlugin::onDisable);
    }

    /**
     * One tick of the main loop: the scheduler's tasks, timed.
     */
    public void tick() {
        long start = System.nanoTime();
        scheduler.tick();
        int slot = (int) (ticks++ % SAMPLES);
        tickStarts[slot] = start;
        tickTimes[slot] = System.nanoTime() - start;
    }

    /**
     * Ticks a second over the last ticks measured; empty until two ticks have run.
     */
    public double[] getTPS() {
        // Paper's getTPS always gives three averages, over 1, 5 and 15 minutes; this gives one,
        // over at most the last 100 tick starts, for example 99 intervals spanning 4.95 s give 20.
        int count = (int) Math.min(ticks, SAMPLES);
        if (count < 2) {
            return new double[0];
        }
        long newest = tickStarts[(int) ((ticks - 1) % SAMPLES)];
        long oldest = tickStarts[(int) ((ticks - count) % SAMPLES)];
        return new double[] {(count - 1) * 1e9 / (newest - oldest)};
    }

    /**
     * Nanoseconds each of the last ticks took.
     */
    public long[] getTickTimes() {
        return Arrays.copyOf(tickTimes, (int) Math.min(ticks, SAMPLES));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    @Override
    public String getMinecraftVersion() {
        // Fixed values, where Paper reports the version it runs and its own name.
        return "1.21.4";
    }

    @Override
    public String getName() {
        return "StandInServer";
    }

    private record Declared(JavaPlugin plugin, Command command) {
    }
}
