// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.command;

import java.util.List;

/** Offers completions for the last argument; null lets the server offer online player names. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
