// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player typed a command (the message starts with '/'); cancelled, it does not run. */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
