// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.event;

/** An event whose handlers can stop what it announces. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
