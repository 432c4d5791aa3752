// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A drag of items across slots of the view. */
public class InventoryDragEvent extends InventoryInteractEvent {

    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
