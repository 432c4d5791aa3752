// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.plugin;

/** A loaded plug-in. */
public interface Plugin {

    String getName();
}
