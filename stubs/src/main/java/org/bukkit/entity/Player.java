// Stand-in of the Bukkit API: a connected player, driven by the stand-in server's input lines.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;

import standin.StandInServer;

/** A player: what it receives is printed with its name as the prefix. */
public class Player implements HumanEntity, CommandSender, OfflinePlayer, Audience {

    private final String name;
    private final boolean op;
    private final Set<String> permissions;
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile Location location;
    private InventoryView view;

    /** A joining player; op holds every permission, otherwise the listed ones and the defaults. */
    public Player(String name, boolean op, Set<String> permissions, Location location) {
        this.name = name;
        this.op = op;
        this.permissions = permissions;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return StandInServer.offlineId(name);
    }

    @Override
    public boolean isOnline() {
        return StandInServer.current.online.contains(this);
    }

    @Override
    public boolean hasPermission(String permission) {
        String p = permission.toLowerCase();
        String def = StandInServer.current.permissionDefaults.get(p);
        // Op passes every check here, even a "not op" default, which Bukkit denies to ops.
        return op || permissions.contains(p) || "true".equals(def) || "not op".equals(def);
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.out("[" + name + "]", message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade and stay times are ignored; only the two texts are printed.
        StandInServer.out("[" + name + " title]", title + " | " + subtitle);
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Used by the server for a "move" line: the player walks there, nothing is printed. */
    public void moveTo(Location to) {
        location = to;
    }

    public boolean teleport(Location to) {
        location = to.clone();
        // This always succeeds and fires no teleport event, unlike Bukkit, where a cancelled
        // teleport returns false.
        StandInServer.out("[" + name + " teleport]", to.toString());
        return true;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Closes the open inventory first (its close event fires), then prints the new one. */
    public InventoryView openInventory(Inventory inventory) {
        if (view != null) Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view = new InventoryView(this, inventory);
        StandInServer.out("[" + name + " inventory]", view.getTitle());
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && item.getType() != org.bukkit.Material.AIR) {
                StandInServer.out("", "  " + i + " " + StandInServer.describe(item));
            }
        }
        return view;
    }

    /** The inventory open before the player, or null when none is. */
    public InventoryView getOpenInventory() {
        // Bukkit never returns null here; with no menu open it gives the player's own inventory
        // view.
        return view;
    }

    public void closeInventory() {
        if (view == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        view = null;
        StandInServer.out("[" + name + " inventory closed]", "");
    }

    /**
     * This does nothing, unlike Bukkit, which resends the inventory contents to the client.
     */
    public void updateInventory() {
    }

    public void openBook(ItemStack book) {
        BookMeta meta = (BookMeta) book.getItemMeta();
        StandInServer.out("[" + name + " book]", meta.getTitle() == null ? "" : meta.getTitle());
        List<String> pages = meta.getPages();
        for (int i = 0; i < pages.size(); i++) {
            for (String line : pages.get(i).split("\n", -1)) StandInServer.out("", "  page " + (i + 1) + ": " + line);
        }
    }

    /**
     * No sound is played or printed, unlike Bukkit, which plays it to this player at the location.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public EntityScheduler getScheduler() {
        return StandInServer.current.scheduler.entity(this);
    }
}
