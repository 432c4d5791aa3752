// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** An inventory open before a player, above the player's own. */
public class InventoryView {

    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public String getTitle() {
        return top.title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Player getPlayer() {
        return player;
    }

    /** Raw slots number the top inventory first, then the player's 27 storage slots, then the hotbar. */
    public ItemStack getItem(int rawSlot) {
        if (rawSlot < top.getSize()) return top.getItem(rawSlot);
        int s = rawSlot - top.getSize();
        return player.getInventory().getItem(s < 27 ? s + 9 : s - 27);
    }
}
