// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.command;

/** Runs a command; false makes the server send the usage text. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
