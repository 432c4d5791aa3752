// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory;

/** Parts of an item's tooltip that can be hidden. */
public enum ItemFlag {
    HIDE_ENCHANTS
}
