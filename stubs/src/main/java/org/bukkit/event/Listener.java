// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.event;

/** Holds @EventHandler methods. */
public interface Listener {
}
