// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.command;

import standin.StandInServer;

/** The server console: prints what it receives as "[console] text" and holds every permission. */
public class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(String message) {
        StandInServer.out("[console]", message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
