// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.scheduler;

/** A scheduled task of Bukkit's scheduler. */
public interface BukkitTask {

    /** A cancelled task does not run again. */
    void cancel();
}
