package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Paper's server API, not the real one: runs timers on the server's main loop.
 */
public final class BukkitScheduler {
    private final List<Timer> timers = new ArrayList<>();

    /**
     * Ignores plugin, which Bukkit's scheduler checks is enabled.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        Timer timer = new Timer(task, period);
        timer.ticksLeft = delay;
        timers.add(timer);
        return timer;
    }

    /**
     * One server tick: each timer counts down and runs when its delay or period has passed.
     */
    public void tick() {
        for (Timer timer : List.copyOf(timers)) {
            if (--timer.ticksLeft <= 0) {
                timer.ticksLeft = timer.period;
                // A task's exception escapes tick, where Bukkit's scheduler logs it.
                timer.task.run();
            }
        }
    }

    private final class Timer implements BukkitTask {
        private final Runnable task;
        private final long period;
        private long ticksLeft;

        private Timer(Runnable task, long period) {
            this.task = task;
            this.period = period;
        }

        @Override
        public void cancel() {
            timers.remove(this);
        }
    }
}
