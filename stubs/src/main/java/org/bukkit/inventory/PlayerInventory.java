// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.Material;

/** A player's 36 slots; 0-8 are the hotbar and slot 0 is held. */
public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    public int getHeldItemSlot() {
        return 0;
    }

    /** The held item; an empty hand is AIR. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(getHeldItemSlot());
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
