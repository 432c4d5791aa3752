// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.entity;

/** An entity that can have inventories open. */
public interface HumanEntity extends Entity {
}
