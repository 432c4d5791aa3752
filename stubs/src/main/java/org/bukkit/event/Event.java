// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.event;

/**
 * Something that happened on the server, passed to the handlers of every plug-in. The cancelled
 * flag is kept here for the events that implement Cancellable.
 */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
