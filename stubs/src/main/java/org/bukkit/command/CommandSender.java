// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.command;

/** Who runs a command: a player or the console. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
