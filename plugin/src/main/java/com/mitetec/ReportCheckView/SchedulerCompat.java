/*
 * Chooses once, when the class loads, between Folia's region schedulers and the Bukkit scheduler,
 * and wraps every scheduled task in a TaskHandle so callers can cancel either kind the same way.
 * Each method checks FOLIA and takes one of two branches.
 */
package com.mitetec.ReportCheckView;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on Folia's global region, entity and async schedulers when the server is Folia, and
 * on Bukkit's scheduler otherwise. Delays and periods are in ticks; Folia's async scheduler counts
 * 50 ms a tick.
 */
public final class SchedulerCompat {

    /**
     * Computed once during class initialization, so every call reuses the same answer without
     * probing again.
     */
    private static final boolean FOLIA = isFolia();

    /**
     * A scheduled task of either scheduler.
     */
    public interface TaskHandle {
        void cancel();
    }

    private SchedulerCompat() {
    }

    private static boolean isFolia() {
        try {
            // Only whether this class can be found matters; any other server makes the lookup
            // throw and is treated as non-Folia.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static TaskHandle runAsync(Plugin plugin, Runnable task) {
        if (FOLIA) {
            ScheduledTask scheduled = Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
            return scheduled::cancel;
        }
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, task)::cancel;
    }

    public static TaskHandle runAsyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            // Ticks become milliseconds here, so a delay of 20 ticks is scheduled as 1000 ms.
            ScheduledTask scheduled = Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
                    delayTicks * 50L, periodTicks * 50L, TimeUnit.MILLISECONDS);
            return scheduled::cancel;
        }
        // On Bukkit the tick counts are passed through unchanged.
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks)::cancel;
    }

    public static TaskHandle runGlobal(Plugin plugin, Runnable task, long delayTicks) {
        if (FOLIA) {
            // Folia's delayed runs take a delay of at least one tick.
            ScheduledTask scheduled = delayTicks <= 0
                    ? Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run())
                    : Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), delayTicks);
            return scheduled::cancel;
        }
        return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks)::cancel;
    }

    public static TaskHandle runForEntity(Plugin plugin, Entity entity, Runnable task, long delayTicks) {
        if (FOLIA) {
            ScheduledTask scheduled = delayTicks <= 0
                    ? entity.getScheduler().run(plugin, t -> task.run(), null)
                    : entity.getScheduler().runDelayed(plugin, t -> task.run(), null, delayTicks);
            // A null result becomes a no-op handle, so callers can always call cancel without
            // checking.
            return scheduled == null ? () -> { } : scheduled::cancel;
        }
        // The entity is not used on this path, and the task runs on the main server thread.
        return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks)::cancel;
    }

    public static TaskHandle runForEntityTimer(Plugin plugin, Entity entity, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            ScheduledTask scheduled = entity.getScheduler().runAtFixedRate(plugin, t -> task.run(), null,
                    Math.max(1L, delayTicks), periodTicks);
            return scheduled == null ? () -> { } : scheduled::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }
}
