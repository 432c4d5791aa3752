// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Bukkit's scheduler; delays and periods are in ticks. On Folia every method throws UnsupportedOperationException. */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
