// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

/** Something in a world. */
public interface Entity {

    UUID getUniqueId();

    /** Folia's scheduler of this entity. */
    EntityScheduler getScheduler();
}
