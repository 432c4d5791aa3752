// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {

    /** Null when the server never saw the player. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
