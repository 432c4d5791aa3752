// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.meta.BookMeta;

/** A player edited the book in hand; unless cancelled the new meta is applied to it. */
public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {

    private final BookMeta newMeta;
    private final boolean signing;

    public PlayerEditBookEvent(Player player, BookMeta newMeta, boolean signing) {
        super(player);
        this.newMeta = newMeta;
        this.signing = signing;
    }

    public boolean isSigning() {
        return signing;
    }

    public BookMeta getNewBookMeta() {
        return newMeta;
    }
}
