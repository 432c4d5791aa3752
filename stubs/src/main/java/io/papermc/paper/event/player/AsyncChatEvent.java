// Stand-in of Paper's API, written from the plug-in's calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A player sent a chat message; unless cancelled everyone sees it. */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() {
        return message;
    }
}
