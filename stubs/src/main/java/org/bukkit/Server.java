// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

/** The running server. */
public interface Server {

    PluginManager getPluginManager();

    /** A stable id of this server (the name of its folder). */
    String getServerId();
}
