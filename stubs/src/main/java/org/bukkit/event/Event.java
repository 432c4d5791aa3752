// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.event;

/** Something that happened on the server, passed to the handlers of every plug-in. */
public abstract class Event {
}
