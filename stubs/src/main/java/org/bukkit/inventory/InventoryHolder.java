// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory;

/** What owns an inventory (the plug-in's menus have none). */
public interface InventoryHolder {
}
