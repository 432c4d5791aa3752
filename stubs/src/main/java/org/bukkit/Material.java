// Stand-in of the Bukkit API: the materials the plug-in names.
package org.bukkit;

/** Item types. */
public enum Material {
    AIR, ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, BOOK, BOOKSHELF, CLOCK, COMPASS, ENDER_PEARL, GRAY_DYE,
    LIME_DYE, MAP, PAPER, REDSTONE, STAINED_GLASS_PANE, WRITABLE_BOOK, WRITTEN_BOOK
}
