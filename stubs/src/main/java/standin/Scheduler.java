// Stand-in server: the tick clock and the task queues behind Bukkit's and Folia's schedulers.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks fall due on ticks, and only the server's "wait" makes ticks pass. Sync tasks run on the main
 * thread, async ones on worker threads. A delay below one tick means the next tick; Folia's times
 * in TimeUnits are rounded up to ticks of 50 ms.
 */
public final class Scheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {

    private static final class Task implements BukkitTask, ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final boolean async;
        final long period;
        final Player owner;
        final Runnable retired;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, boolean async, long period, Player owner, Runnable retired, long due) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.owner = owner;
            this.retired = retired;
            this.due = due;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void execute() {
            if (cancelled) return;
            try {
                body.accept(this);
            } catch (Throwable e) {
                StandInServer.log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing a task", e);
            }
        }
    }

    private final boolean folia;
    private volatile long tick;
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final List<Future<?>> started = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async worker");
        t.setDaemon(true);
        return t;
    });

    Scheduler(boolean folia) {
        this.folia = folia;
    }

    /** period <= 0: once. */
    private Task add(Plugin plugin, Consumer<ScheduledTask> body, boolean async, long delay, long period, Player owner, Runnable retired) {
        Task task = new Task(plugin, body, async, period, owner, retired, tick + Math.max(1, delay));
        tasks.add(task);
        return task;
    }

    private BukkitTask bukkit(Plugin plugin, Runnable task, boolean async, long delay, long period) {
        if (folia) throw new UnsupportedOperationException("Bukkit's scheduler is not supported on Folia");
        return add(plugin, t -> task.run(), async, delay, period, null, null);
    }

    private static long atLeast(long value, long min) {
        if (value < min) throw new IllegalArgumentException("Delay or period " + value + " may not be < " + min);
        return value;
    }

    private static long ticks(long time, TimeUnit unit) {
        return (unit.toMillis(time) + 49) / 50;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkit(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkit(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Bukkit's own scheduler raises a period of 0 to 1 but treats a negative period as
        // run-once; Math.max here turns any period below 1 into a repeat on every tick.
        return bukkit(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return bukkit(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // The same period handling as in runTaskTimer applies to the async timer.
        return bukkit(plugin, task, true, delay, Math.max(1, period));
    }

    /** The Folia schedulers, which only a Folia server has. */
    public Scheduler folia() {
        if (!folia) throw new UnsupportedOperationException("Not a Folia server");
        return this;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return add(plugin, task, false, 0, 0, null, null);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return add(plugin, task, false, atLeast(delayTicks, 1), 0, null, null);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        // Folia starts a runNow task at once; here it waits for the next tick, so it runs only
        // when a wait action moves the clock.
        return add(plugin, task, true, 0, 0, null, null);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        // Folia's async scheduler counts these delays in wall-clock time; here they become whole
        // ticks, so 0 ms gives 0 ticks, which add raises to 1, and even a zero delay waits for the
        // next tick.
        return add(plugin, task, true, ticks(atLeast(delay, 0), unit), 0, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return add(plugin, task, true, ticks(atLeast(initialDelay, 0), unit), Math.max(1, ticks(atLeast(period, 1), unit)), null, null);
    }

    /** Folia's scheduler of one player. */
    public EntityScheduler entity(Player owner) {
        folia();
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return owner.isOnline() ? add(plugin, task, false, 0, 0, owner, retired) : null;
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                atLeast(delayTicks, 1);
                return owner.isOnline() ? add(plugin, task, false, delayTicks, 0, owner, retired) : null;
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
                atLeast(initialDelayTicks, 1);
                atLeast(periodTicks, 1);
                return owner.isOnline() ? add(plugin, task, false, initialDelayTicks, periodTicks, owner, retired) : null;
            }
        };
    }

    /** One tick: due sync tasks run here, due async ones start on workers. */
    void tick() {
        tick++;
        for (Task t : tasks) {
            if (t.due > tick) continue;
            if (t.period > 0 && !t.cancelled) t.due += t.period;
            else tasks.remove(t);
            if (t.cancelled) continue;
            if (t.owner != null && !t.owner.isOnline()) {
                tasks.remove(t);
                t.cancelled = true;
                if (t.retired != null) t.retired.run();
            } else if (t.async) {
                started.add(workers.submit(t::execute));
            } else {
                t.execute();
            }
        }
    }

    /** Waits, at most millis in all, until the async runs started so far have finished. */
    void awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Future<?> next;
            synchronized (started) {
                if (started.isEmpty()) return;
                next = started.remove(0);
            }
            try {
                next.get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                StandInServer.log(Level.WARNING, "Async work still running after " + millis / 1000 + " s", null);
                return;
            } catch (InterruptedException | ExecutionException e) {
                return;
            }
        }
    }

    /** Cancels every task of the plug-in. */
    public void cancel(Plugin plugin) {
        for (Task t : tasks) {
            if (t.plugin == plugin) {
                t.cancelled = true;
                tasks.remove(t);
            }
        }
    }
}
