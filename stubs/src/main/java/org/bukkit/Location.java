// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit;

/** A position in a world. */
public class Location implements Cloneable {

    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    /** "x y z world", as the server prints positions. */
    @Override
    public String toString() {
        return x + " " + y + " " + z + " " + world.getName();
    }
}
