/*
 * Keeps player reports in memory as a JSON array that mirrors reports.json in the plugin's data
 * folder. The array is loaded on enable and the whole file is rewritten after each new report and
 * on disable. /report appends an entry holding the reporter, target, reason and an
 * epoch-millisecond timestamp. /reports shows up to 36 entries as paper items in a 54-slot chest
 * view framed by glass panes, and reportsconsole prints the total count and today's count. Clicks
 * in any view with the reports title are cancelled, so the view is read-only.
 */
package com.mitetec.ReportCheckView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ReportCheckView extends JavaPlugin implements Listener {
    private File reportsFile;
    /**
     * Replaced by loadReports when parsing succeeds; otherwise it keeps the empty array set in
     * onEnable.
     */
    private JSONArray reports;

    @Override
    public void onEnable() {
        // Set before loading so that a failed parse leaves an empty, usable list instead of null.
        reports = new JSONArray();
        reportsFile = new File(getDataFolder(), "reports.json");
        
        // On a first start an empty array file is written, so loadReports parses [] rather than
        // failing on a missing file.
        if (!reportsFile.exists()) {
            saveDefaultReportsFile();
        }
        
        loadReports();
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("\n=============================\n ReportCheckView v1.0\n Plugin Enabled Successfully!\n=============================");
    }

    @Override
    public void onDisable() {
        saveReports();
        getLogger().info("ReportCheckView plugin has been disabled!");
    }

    /**
     * Creates the data folder if needed, then writes an empty JSON array; errors are only printed.
     */
    private void saveDefaultReportsFile() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        try (FileWriter file = new FileWriter(reportsFile)) {
            file.write("[]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadReports() {
        // Any failure lands in the catch and keeps the empty list from onEnable, including a top
        // level that is not an array (ClassCastException).
        try (FileReader reader = new FileReader(reportsFile)) {
            JSONParser parser = new JSONParser();
            reports = (JSONArray) parser.parse(reader);
        } catch (Exception e) {
            e.printStackTrace();
            // Moved aside so that saving the empty list cannot overwrite the unreadable reports.
            reportsFile.renameTo(new File(getDataFolder(), "reports_unreadable_" + System.currentTimeMillis() + ".json"));
        }
    }

    private void saveReports() {
        // FileWriter truncates first, so the file holds exactly the current in-memory list after
        // each call.
        try (FileWriter file = new FileWriter(reportsFile)) {
            file.write(reports.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Command names are compared case-insensitively; each branch returns true once it has
        // handled its command.
        if (command.getName().equalsIgnoreCase("report")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                return true;
            }

            Player player = (Player) sender;
            if (args.length < 2) {
                player.sendMessage(ChatColor.RED + "Usage: /report <player> <reason>");
                return true;
            }

            String target = args[0];
            // Drops the target and the following space from the joined arguments, e.g.
            // ["Steve","spam","bots"] gives "Steve spam bots", then substring(6) gives "spam
            // bots".
            String reason = String.join(" ", args).substring(args[0].length() + 1);

            JSONObject report = new JSONObject();
            report.put("reporter", player.getName());
            report.put("target", target);
            report.put("reason", reason);
            // Stored as a long; json-simple reads whole numbers back as Long, which is what the
            // (long) casts below rely on after a reload.
            report.put("timestamp", System.currentTimeMillis());
            reports.add(report);
            // Saved at once, so the report is on disk before the next shutdown.
            saveReports();
            
            player.sendMessage(ChatColor.GREEN + "Report submitted against " + target + " for: " + reason);
            return true;
        }

        if (command.getName().equalsIgnoreCase("reports")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                return true;
            }

            Player player = (Player) sender;
            if (!player.hasPermission("reportcheckview.admin")) {
                player.sendMessage(ChatColor.RED + "You don't have permission to view reports!");
                return true;
            }

            openReportsGUI(player);
            return true;
        }

        if (command.getName().equalsIgnoreCase("reportsconsole")) {
            // Only players are rejected, so the console and any other non-player sender may run
            // this.
            if (sender instanceof Player) {
                sender.sendMessage(ChatColor.RED + "This command can only be used from the console!");
                return true;
            }

            long todayStart = getTodayStartTimestamp();
            // The window ends on the last millisecond of a 24-hour span, e.g. a start of 0 gives
            // an end of 86,399,999.
            long todayEnd = todayStart + (24 * 60 * 60 * 1000) - 1;
            
            int totalReports = reports.size();
            int todayReports = 0;
            
            for (Object obj : reports) {
                JSONObject report = (JSONObject) obj;
                long timestamp = (long) report.get("timestamp");
                // Both bounds are inclusive, so a report made exactly at midnight counts for the
                // new day.
                if (timestamp >= todayStart && timestamp <= todayEnd) {
                    todayReports++;
                }
            }
            
            sender.sendMessage("=== Report Statistics ===");
            sender.sendMessage("Total Reports: " + totalReports);
            sender.sendMessage("Reports Today: " + todayReports);
            return true;
        }

        // Returning false makes Bukkit show the command's usage text.
        return false;
    }

    private long getTodayStartTimestamp() {
        // Uses the server's default time zone, so "today" is the server's local calendar day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
    private boolean isLegacyVersion() {
        String version = Bukkit.getBukkitVersion().split("-")[0];
        try {
            String[] parts = version.split("\\.");
            int major = Integer.parseInt(parts[1]);
            return major <= 12;
        } catch (Exception e) {
            getLogger().warning("Could not parse server version, assuming modern version: " + version);
            return false;
        }
    }

    // Helpers
    private Material getMaterial(String modernName, String legacyName) {
        // A name missing on this server makes valueOf throw; if the legacy name is also missing,
        // that exception reaches the caller.
        try {
            return Material.valueOf(modernName);
        } catch (IllegalArgumentException e) {
            getLogger().info("Modern material " + modernName + " not found, using legacy material: " + legacyName);
            return Material.valueOf(legacyName);
        }
    }

    private ItemStack createGlassPane() {
        Material material = getMaterial("BLACK_STAINED_GLASS_PANE", "STAINED_GLASS_PANE");
        ItemStack item = new ItemStack(material);
        
        // Only the legacy pane gets a durability value, since the modern material already names
        // its colour.
        if (material == Material.STAINED_GLASS_PANE) {
            item.setDurability((short) 15);
        }
        
        return item;
    }

    // Top and bottom rows are filled with glass panes; reports go in the slots between
    private void openReportsGUI(Player player) {
        // 54 slots give six rows of nine; the title must match the string checked in
        // onInventoryClick.
        Inventory gui = Bukkit.createInventory(null, 54, ChatColor.DARK_BLUE + "Reports");
        
        ItemStack panel = createGlassPane();
        ItemMeta panelMeta = panel.getItemMeta();
        // A name made of only a reset code shows nothing, so hovering over the border displays no
        // item name.
        panelMeta.setDisplayName(ChatColor.RESET + "");
        panel.setItemMeta(panelMeta);
        
        // Slot i fills the top row (0–8) and i + 45 fills the bottom row (45–53).
        for (int i = 0; i < 9; i++) {
            gui.setItem(i, panel);
            gui.setItem(i + 45, panel);
        }
        
        int slot = 9;
        for (Object obj : reports) {
            // Only slots 9–44 are used, so at most 36 reports are shown in list order; with 40
            // reports, the last 4 are left out.
            if (slot > 44) break;
            
            JSONObject report = (JSONObject) obj;
            String reporter = (String) report.get("reporter");
            String target = (String) report.get("target");
            String reason = (String) report.get("reason");
            long timestamp = (long) report.get("timestamp");
            
            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            // indexOf gives the report's place in the full list, counted from 1.
            meta.setDisplayName(ChatColor.YELLOW + "Report #" + (reports.indexOf(report) + 1));
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Reporter: " + reporter);
            lore.add(ChatColor.GRAY + "Target: " + target);
            lore.add(ChatColor.GRAY + "Reason: " + reason);
            // Date.toString formats the time in the server's default time zone.
            lore.add(ChatColor.GRAY + "Time: " + new Date(timestamp).toString());
            meta.setLore(lore);
            
            item.setItemMeta(meta);
            gui.setItem(slot, item);
            slot++;
        }
        
        player.openInventory(gui);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Views are matched by title only, so any inventory with exactly this title is locked.
        if (!event.getView().getTitle().equals(ChatColor.DARK_BLUE + "Reports")) return;
        // Cancelling the click stops items from being taken out of or moved within the view.
        event.setCancelled(true);
    }
}
