// Stand-in of Folia's API, written from the plug-in's calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Folia's scheduler of the global region; delays in ticks, at least 1. */
public interface GlobalRegionScheduler {

    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);
}
