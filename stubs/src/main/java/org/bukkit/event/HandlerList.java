// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** The registered event handlers. */
public final class HandlerList {

    private HandlerList() {
    }

    public static void unregisterAll(Plugin plugin) {
        Bukkit.getPluginManager().unregisterAll(plugin);
    }
}
