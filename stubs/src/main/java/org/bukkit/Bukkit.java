// Stand-in of the Bukkit API (static access to the server), written from the plug-in's calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/** Static access to the one running server. */
public final class Bukkit {

    private Bukkit() {
    }

    private static StandInServer s() {
        return StandInServer.current;
    }

    public static Server getServer() {
        return s();
    }

    /**
     * Always returns a fixed version string in this stub, whereas Bukkit reports the version of
     * the running server.
     */
    public static String getBukkitVersion() {
        return "1.16.5-R0.1-SNAPSHOT";
    }

    public static PluginManager getPluginManager() {
        return s().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return s().scheduler;
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return s().scheduler.folia();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return s().scheduler.folia();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(s().online);
    }

    /** Exact name first (any case), else the shortest online name starting with it. */
    public static Player getPlayer(String name) {
        Player best = null;
        for (Player p : s().online) {
            if (p.getName().equalsIgnoreCase(name)) return p;
            if (p.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (best == null || p.getName().length() < best.getName().length())) best = p;
        }
        return best;
    }

    public static Player getPlayer(UUID id) {
        for (Player p : s().online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** Knows the names of the players who joined during this run; others have a null name. */
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new StandInServer.Offline(s().names.get(id), id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        for (Player p : s().online) if (p.getName().equalsIgnoreCase(name)) return p;
        UUID id = StandInServer.offlineId(name);
        return new StandInServer.Offline(s().names.getOrDefault(id, name), id);
    }

    /** Sends to the online players holding the permission and to the console; returns their count. */
    public static int broadcast(String message, String permission) {
        int count = 1;
        for (Player p : s().online) {
            if (p.hasPermission(permission)) {
                p.sendMessage(message);
                count++;
            }
        }
        getConsoleSender().sendMessage(message);
        return count;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return s().dispatch(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return s().console;
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new Inventory(holder, size, title);
    }
}
