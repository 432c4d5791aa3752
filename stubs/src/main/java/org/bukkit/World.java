// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

/** A world, known by name. */
public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** There is no world to drop into: the drop is printed. */
    public void dropItemNaturally(Location location, ItemStack item) {
        StandInServer.out("[" + name + " drop]", StandInServer.describe(item) + " at " + location);
    }
}
