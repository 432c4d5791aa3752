/*
 * Builds and drives a chest-inventory staff interface for player reports: a paged list of active
 * reports (optionally narrowed to one reported name), an actions menu for one active report, a
 * history of resolved reports, and a detail menu for one resolved report. Each open method fills a
 * fresh Inventory, shows it, and adds the viewer to activeGUIUsers. The click handler cancels
 * every click from those viewers and routes it by comparing the view title's prefix with the
 * localized menu titles. Per-player page, name filter and last click time live in UUID-keyed maps.
 * A report is carried between menus only as the first eight characters of its UUID after "#" in
 * the title, which the action handlers match by prefix against the manager's current lists.
 */
package com.mitetec.ReportCheckView.gui;

import com.mitetec.ReportCheckView.LocaleManager;
import com.mitetec.ReportCheckView.Main;
import com.mitetec.ReportCheckView.PlayerCheck;
import com.mitetec.ReportCheckView.Report;
import com.mitetec.ReportCheckView.ReportManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Listener that owns all menu state; it registers itself in its constructor, so each instance
 * keeps its own maps and receives the events on its own.
 */
public class ReportGUI implements Listener {
    private final Main plugin;
    private final ReportManager reportManager;
    private final LocaleManager localeManager;
    /**
     * Last page shown to each player, already clamped to the valid range; handleListClick uses it
     * to turn a clicked slot into a report index.
     */
    private final Map<UUID, Integer> playerPages = new HashMap<>();
    /**
     * Players whose open inventory is one of these menus; clicks and drags are cancelled only for
     * them.
     */
    private final Set<UUID> activeGUIUsers = new HashSet<>();
    /**
     * Time in epoch milliseconds of each player's last accepted click, read by the 500 ms throttle
     * in onInventoryClick.
     */
    private final Map<UUID, Long> lastClickTimes = new HashMap<>();
    /**
     * Reported name that each player's list is narrowed to by /reports NAME; absent for the full
     * list.
     */
    private final Map<UUID, String> playerFilters = new HashMap<>();

    // Layout constants
    private static final int[] CONTENT_SLOTS = {
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 43, 44
    };
    /**
     * Top and bottom rows of the 54-slot menus; the 36 CONTENT_SLOTS fill rows one to four in
     * between. Navigation buttons at 45, 48, 49, 50 and 52 are set after the border, so they
     * replace the glass there.
     */
    private static final int[] BORDER_SLOTS_MAIN = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, // Top
            45, 46, 47, 48, 49, 50, 51, 52, 53 // Bottom
    };
    /**
     * Top and bottom rows of the 27-slot menus; buttons sit in the middle row, except the back
     * button at 22, which replaces a border pane.
     */
    private static final int[] BORDER_SLOTS_ACTIONS = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, // Top
            18, 19, 20, 21, 22, 23, 24, 25, 26 // Bottom
    };

    /**
     * Registering here means the handlers below run as soon as the object exists, before any menu
     * has been opened.
     */
    public ReportGUI(Main plugin, ReportManager reportManager, LocaleManager localeManager) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.localeManager = localeManager;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public ReportGUI(Main plugin, ReportManager reportManager, LocaleManager localeManager, PlayerCheck playerCheck) {
        this(plugin, reportManager, localeManager);
    }

    /**
     * The full list of active reports at page 1.
     */
    public void openMainMenu(Player player) {
        // The filter must be dropped before opening, because openReportsList reads it through
        // getListedReports.
        playerFilters.remove(player.getUniqueId());
        openReportsList(player, 1);
    }

    /**
     * The list narrowed to the active reports on one reported name; paging and refresh keep it.
     */
    public void openReportsListForPlayer(Player player, String reportedName, int page) {
        // Stored before opening so that later page turns and refreshes, which call openReportsList
        // directly, show the same narrowed list.
        playerFilters.put(player.getUniqueId(), reportedName);
        openReportsList(player, page);
    }

    /**
     * Rebuilt on every call, so the list drawn and the list used to map a click come from two
     * separate calls to the manager.
     */
    private List<Report> getListedReports(Player player) {
        String reportedName = playerFilters.get(player.getUniqueId());
        List<Report> reports = reportManager.getActiveReports();
        // A null filter keeps every active report; otherwise the match ignores case, so a filter
        // of "steve" keeps reports whose reported name is "Steve".
        if (reportedName != null) reports.removeIf(r -> !reportedName.equalsIgnoreCase(r.getReported()));
        return reports;
    }

    // Version compatibility helpers
    private boolean isLegacyVersion() {
        try {
            // The fourth dot-separated part of the server implementation package is its version
            // segment, for example "v1_12_R1" in org.bukkit.craftbukkit.v1_12_R1; if the package
            // has fewer parts, the index throws, the catch returns false and the modern branch is
            // used.
            String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
            return version.startsWith("v1_12");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries the newer enum name first; if neither name exists, the second valueOf throws
     * IllegalArgumentException to the caller, where the menu methods' catch blocks handle it.
     */
    private Sound getSound(String modern, String legacy) {
        try {
            return Sound.valueOf(modern);
        } catch (IllegalArgumentException e) {
            return Sound.valueOf(legacy);
        }
    }

    /**
     * Same fallback as getSound: the modern constant if it exists, otherwise the legacy one,
     * otherwise an IllegalArgumentException to the caller.
     */
    private Material getMaterial(String modern, String legacy) {
        try {
            return Material.valueOf(modern);
        } catch (IllegalArgumentException e) {
            return Material.valueOf(legacy);
        }
    }

    // Item creation methods
    private ItemStack createGlassPane(String name) {
        // When only the legacy STAINED_GLASS_PANE exists, the colour comes from the durability
        // value set below rather than from the material.
        Material material = getMaterial("BLACK_STAINED_GLASS_PANE", "STAINED_GLASS_PANE");
        ItemStack item = new ItemStack(material);
        if (material.name().equals("STAINED_GLASS_PANE")) {
            item.setDurability((short) 15); // Black
        }
        ItemMeta meta = item.getItemMeta();
        // The menus pass a single space, so the pane shows a blank name instead of the material's
        // default name.
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Lore is set only when the list has entries; a null or empty list leaves the item's default
     * lore.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (lore != null && !lore.isEmpty()) {
            meta.setLore(lore);
        }
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createRefreshButton() {
        // Counts every active report, not the filtered list, so with a name filter the number can
        // exceed what the pages show.
        int activeReports = reportManager.getActiveReports().size();
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.YELLOW + localeManager.getMessage("gui.refresh"));
        meta.setLore(Arrays.asList(
                ChatColor.GRAY + localeManager.getMessage("gui.active-reports") + ": " + ChatColor.WHITE + activeReports
        ));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createHistoryButton() {
        ItemStack item = new ItemStack(Material.BOOKSHELF);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + localeManager.getMessage("gui.history.title"));
        meta.setLore(Arrays.asList(
                ChatColor.GRAY + localeManager.getMessage("gui.history.description")
        ));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createBackButton() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + localeManager.getMessage("gui.back"));
        meta.setLore(Arrays.asList(
                ChatColor.GRAY + localeManager.getMessage("gui.back-to-main")
        ));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Only the key "gui.actions.teleport" gets the pearl (compass on 1.12) and a fixed colour;
     * every other key gets the barrier (redstone on 1.12), coloured by the report's resolved
     * state.
     */
    private ItemStack createActionButton(String nameKey, String loreKey, Report report) {
        Material material;
        ChatColor color;

        if (nameKey.equals("gui.actions.teleport")) {
            material = isLegacyVersion() ? Material.COMPASS : Material.ENDER_PEARL;
            color = ChatColor.DARK_AQUA;
        } else {
            material = isLegacyVersion() ? Material.REDSTONE : Material.BARRIER;
            color = report.isResolved() ? ChatColor.RED : ChatColor.GREEN;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(color + localeManager.getMessage(nameKey));

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + localeManager.getMessage(loreKey));
        lore.add("");
        // The final lore line depends only on whether the report is resolved, not on which button
        // this is.
        lore.add(report.isResolved() ?
                ChatColor.RED + localeManager.getMessage("gui.click-to-confirm") :
                ChatColor.YELLOW + localeManager.getMessage("gui.click-to-use"));

        meta.setLore(lore);

        // Add enchantment only for ender pearl in modern versions
        if (!isLegacyVersion() && material == Material.ENDER_PEARL) {
            // The true argument applies the enchantment regardless of the usual level and item
            // limits; with HIDE_ENCHANTS the pearl shows only the enchantment glow and no
            // enchantment line.
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * The "#" plus the first eight UUID characters, for example "#3f2a9c1e", is the same short id
     * that the menu titles carry. A new SimpleDateFormat is made for each item, so no formatter
     * instance is shared.
     */
    private ItemStack createReportItem(Report report) {
        String reporterName = Bukkit.getOfflinePlayer(report.getReporter()).getName();
        String reportedName = Bukkit.getOfflinePlayer(report.getReported()).getName();

        return createItem(
                Material.PAPER,
                ChatColor.RED + localeManager.getMessage("gui.report-title") + " #" + report.getId().toString().substring(0, 8),
                Arrays.asList(
                        ChatColor.GRAY + localeManager.getMessage("gui.reporter") + ": " + ChatColor.WHITE + reporterName,
                        ChatColor.GRAY + localeManager.getMessage("gui.reported") + ": " + ChatColor.WHITE + reportedName,
                        ChatColor.GRAY + localeManager.getMessage("gui.reason") + ": " + ChatColor.WHITE + report.getReason(),
                        ChatColor.GRAY + localeManager.getMessage("gui.date") + ": " + ChatColor.WHITE +
                                new SimpleDateFormat("dd.MM.yyyy HH:mm").format(report.getTimestamp()),
                        "",
                        ChatColor.YELLOW + localeManager.getMessage("gui.click-for-actions")
                )
        );
    }

    private ItemStack createHistoryReportItem(Report report) {
        // A report with no resolver shows a fixed fallback label in place of a name.
        String resolverName = report.getResolver() != null ?
                Bukkit.getOfflinePlayer(report.getResolver()).getName() : "Система";

        return createItem(
                Material.PAPER,
                ChatColor.GREEN + localeManager.getMessage("gui.history.report-title") + " #" + report.getId().toString().substring(0, 8),
                Arrays.asList(
                        ChatColor.GRAY + localeManager.getMessage("gui.reported") + ": " + ChatColor.WHITE +
                                Bukkit.getOfflinePlayer(report.getReported()).getName(),
                        ChatColor.GRAY + localeManager.getMessage("gui.reason") + ": " + ChatColor.WHITE + report.getReason(),
                        ChatColor.GRAY + localeManager.getMessage("gui.date") + ": " + ChatColor.WHITE +
                                new SimpleDateFormat("dd.MM.yyyy HH:mm").format(report.getTimestamp()),
                        ChatColor.GRAY + localeManager.getMessage("gui.history.resolved-by") + ": " + ChatColor.WHITE + resolverName,
                        "",
                        ChatColor.YELLOW + localeManager.getMessage("gui.click-for-details")
                )
        );
    }

    // Menu opening methods
    public void openReportsList(Player player, int page) {
        // Any exception while building or showing the menu is logged and turned into a chat
        // message, so a failed open leaves the player without this menu.
        try {
            List<Report> reports = getListedReports(player);
            if (reports == null) {
                player.sendMessage(ChatColor.RED + "Failed to load reports list");
                return;
            }

            // Pages hold 36 reports: 37 reports give ceil(37 / 36) = 2 pages, and 0 reports still
            // give 1 page, so an empty list opens an empty page one.
            int totalPages = Math.max(1, (int) Math.ceil((double) reports.size() / CONTENT_SLOTS.length));
            // The requested page is clamped: asking for page 5 of 2 shows page 2, and asking for 0
            // shows page 1; the clamped value is what gets stored.
            page = Math.max(1, Math.min(page, totalPages));
            playerPages.put(player.getUniqueId(), page);

            // The "(page/total)" suffix follows the localized title, and onInventoryClick matches
            // titles with startsWith, so the suffix does not affect routing.
            Inventory inv = Bukkit.createInventory(
                    null,
                    54,
                    localeManager.getMessage("gui.reports.title") + " §7(" + page + "/" + totalPages + ")"
            );

            // Setup background
            ItemStack border = createGlassPane(" ");
            for (int slot : BORDER_SLOTS_MAIN) {
                inv.setItem(slot, border);
            }

            // On page 2 of 37 reports, startIndex is 36 and endIndex is min(72, 37) = 37, so one
            // item is placed and hasNextPage is false.
            int startIndex = (page - 1) * CONTENT_SLOTS.length;
            int endIndex = Math.min(startIndex + CONTENT_SLOTS.length, reports.size());
            boolean hasNextPage = reports.size() > endIndex;

            // Add report items
            for (int i = startIndex; i < endIndex; i++) {
                int slotIndex = i - startIndex;
                if (slotIndex < CONTENT_SLOTS.length) {
                    inv.setItem(CONTENT_SLOTS[slotIndex], createReportItem(reports.get(i)));
                }
            }

            // Navigation buttons
            if (page > 1) {
                // Previous, refresh, next and history sit at 48, 49, 50 and 52; handleListClick
                // checks those same numbers.
                inv.setItem(48, createItem(
                        Material.ARROW,
                        localeManager.getMessage("gui.previous"),
                        Collections.singletonList(ChatColor.GRAY + localeManager.getMessage("gui.page") + " " + (page - 1))
                ));
            }

            inv.setItem(49, createRefreshButton());

            if (hasNextPage) {
                inv.setItem(50, createItem(
                        Material.ARROW,
                        localeManager.getMessage("gui.next"),
                        Collections.singletonList(ChatColor.GRAY + localeManager.getMessage("gui.page") + " " + (page + 1))
                ));
            }

            inv.setItem(52, createHistoryButton());

            // Opening a new inventory over an open one fires InventoryCloseEvent for the old one,
            // and onInventoryClose removes the player then. Adding the UUID afterwards keeps the
            // player tracked across menu switches.
            player.openInventory(inv);
            activeGUIUsers.add(player.getUniqueId());
            player.playSound(
                    player.getLocation(),
                    getSound("BLOCK_NOTE_BLOCK_PLING", "BLOCK_NOTE_PLING"),
                    1, 1
            );
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error opening reports list", e);
            player.sendMessage(ChatColor.RED + "Error opening interface");
        }
    }

    /**
     * The title ends in "#" plus the short id; handleActionClick parses that id to find the report
     * again. Slot 13 only shows information and has no click action.
     */
    private void openReportActionsMenu(Player player, Report report) {
        try {
            Inventory inv = Bukkit.createInventory(
                    null,
                    27,
                    localeManager.getMessage("gui.actions.title") + " #" + report.getId().toString().substring(0, 8)
            );

            // Setup background
            ItemStack border = createGlassPane(" ");
            for (int slot : BORDER_SLOTS_ACTIONS) {
                inv.setItem(slot, border);
            }

            // Action buttons
            inv.setItem(11, createActionButton("gui.actions.teleport", "gui.actions.teleport-lore", report));

            inv.setItem(13, createItem(
                    Material.PAPER,
                    localeManager.getMessage("gui.actions.info"),
                    Arrays.asList(
                            ChatColor.GRAY + "ID: " + ChatColor.WHITE + report.getId().toString().substring(0, 8),
                            ChatColor.GRAY + localeManager.getMessage("gui.reporter") + ": " + ChatColor.WHITE +
                                    Bukkit.getOfflinePlayer(report.getReporter()).getName(),
                            ChatColor.GRAY + localeManager.getMessage("gui.reported") + ": " + ChatColor.WHITE +
                                    Bukkit.getOfflinePlayer(report.getReported()).getName(),
                            ChatColor.GRAY + localeManager.getMessage("gui.reason") + ": " + ChatColor.WHITE + report.getReason(),
                            ChatColor.GRAY + localeManager.getMessage("gui.date") + ": " + ChatColor.WHITE +
                                    new SimpleDateFormat("dd.MM.yyyy HH:mm").format(report.getTimestamp()),
                            ChatColor.GRAY + localeManager.getMessage("gui.statusbar") + ": " +
                                    (report.isResolved() ?
                                            ChatColor.GREEN + localeManager.getMessage("gui.status.resolved") + " " +
                                                    (report.getResolver() != null ? Bukkit.getOfflinePlayer(report.getResolver()).getName() : "") :
                                            ChatColor.RED + localeManager.getMessage("gui.status.active")
                                            ),
                            "",
                            ChatColor.YELLOW + localeManager.getMessage("gui.click-for-details")
                    )
            ));

            inv.setItem(15, createActionButton("gui.actions.close", "gui.actions.close-lore", report));

            player.openInventory(inv);
            activeGUIUsers.add(player.getUniqueId());
            player.playSound(
                    player.getLocation(),
                    getSound("UI_BUTTON_CLICK", "CLICK"),
                    1, 1
            );
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error opening action menu", e);
            player.sendMessage(ChatColor.RED + "Error opening menu");
        }
    }

    /**
     * The title carries only the short id, while the info item shows the full UUID;
     * handleResolvedReportClick looks the report up by that short id among resolved reports.
     */
    private void openResolvedReportMenu(Player player, Report report) {
        try {
            Inventory inv = Bukkit.createInventory(
                    null,
                    27,
                    localeManager.getMessage("gui.resolved.title") + " #" + report.getId().toString().substring(0, 8)
            );

            // Setup background
            ItemStack border = createGlassPane(" ");
            for (int slot : BORDER_SLOTS_ACTIONS) {
                inv.setItem(slot, border);
            }

            // Report info
            ItemStack infoItem = createItem(
                    Material.PAPER,
                    ChatColor.GOLD + localeManager.getMessage("gui.resolved.info-title"),
                    Arrays.asList(
                            ChatColor.GRAY + "ID: " + ChatColor.WHITE + report.getId().toString(),
                            ChatColor.GRAY + localeManager.getMessage("gui.reporter") + ": " + ChatColor.WHITE +
                                    Bukkit.getOfflinePlayer(report.getReporter()).getName(),
                            ChatColor.GRAY + localeManager.getMessage("gui.reported") + ": " + ChatColor.WHITE +
                                    Bukkit.getOfflinePlayer(report.getReported()).getName(),
                            ChatColor.GRAY + localeManager.getMessage("gui.reason") + ": " + ChatColor.WHITE + report.getReason(),
                            ChatColor.GRAY + localeManager.getMessage("gui.date-created") + ": " + ChatColor.WHITE +
                                    new SimpleDateFormat("dd.MM.yyyy HH:mm").format(report.getTimestamp()),
                            ChatColor.GRAY + localeManager.getMessage("gui.date-resolved") + ": " + ChatColor.WHITE +
                                    (report.getResolverTimestamp() != null ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(report.getResolverTimestamp()) : "N/A"),
                            ChatColor.GRAY + localeManager.getMessage("gui.resolved-by") + ": " + ChatColor.WHITE +
                                    (report.getResolver() != null ? Bukkit.getOfflinePlayer(report.getResolver()).getName() : "Система"),
                            "",
                            ChatColor.RED + localeManager.getMessage("gui.resolved.warning")
                    )
            );
            inv.setItem(11, infoItem);

            // Delete button
            ItemStack deleteItem = createItem(
                    Material.BARRIER,
                    ChatColor.RED + localeManager.getMessage("gui.resolved.delete"),
                    Arrays.asList(
                            ChatColor.GRAY + localeManager.getMessage("gui.resolved.delete-lore"),
                            "",
                            ChatColor.RED + localeManager.getMessage("gui.click-to-confirm")
                    )
            );
            inv.setItem(15, deleteItem);

            // Back button
            inv.setItem(22, createBackButton());

            player.openInventory(inv);
            activeGUIUsers.add(player.getUniqueId());
            player.playSound(
                    player.getLocation(),
                    getSound("UI_BUTTON_CLICK", "CLICK"),
                    1, 1
            );
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error opening resolved report menu", e);
            player.sendMessage(ChatColor.RED + "Error opening menu");
        }
    }

    /**
     * The history has no paging: only the first 36 resolved reports in the manager's order are
     * shown, and the list index equals the content-slot position, which handleHistoryClick relies
     * on.
     */
    private void openHistoryMenu(Player player) {
        try {
            List<Report> resolvedReports = reportManager.getResolvedReports();
            if (resolvedReports == null) {
                player.sendMessage(ChatColor.RED + "Failed to load history");
                return;
            }

            Inventory inv = Bukkit.createInventory(
                    null,
                    54,
                    localeManager.getMessage("gui.history.title")
            );

            // Setup background
            ItemStack border = createGlassPane(" ");
            for (int slot : BORDER_SLOTS_MAIN) {
                inv.setItem(slot, border);
            }

            // Add resolved reports
            for (int i = 0; i < Math.min(resolvedReports.size(), CONTENT_SLOTS.length); i++) {
                inv.setItem(CONTENT_SLOTS[i], createHistoryReportItem(resolvedReports.get(i)));
            }

            // Back button
            inv.setItem(45, createBackButton());

            player.openInventory(inv);
            activeGUIUsers.add(player.getUniqueId());
            player.playSound(
                    player.getLocation(),
                    getSound("BLOCK_NOTE_BLOCK_PLING", "BLOCK_NOTE_PLING"),
                    1, 1
            );
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error opening history menu", e);
            player.sendMessage(ChatColor.RED + "Error opening history");
        }
    }

    // Event handlers
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Non-player viewers are ignored; only players can be in activeGUIUsers.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        if (!activeGUIUsers.contains(player.getUniqueId())) return;

        // The click is cancelled before the throttle check, so clicks ignored by the throttle
        // still cannot move items. Clicks in the player's own inventory section are cancelled as
        // well.
        event.setCancelled(true);

        // Anti-spam protection
        long currentTime = System.currentTimeMillis();
        // A zero default lets the first click through. For a last accepted click at 1000, a click
        // at 1400 is ignored (1500 > 1400) and one at 1500 is accepted. Ignored clicks do not
        // update the stored time.
        if (lastClickTimes.getOrDefault(player.getUniqueId(), 0L) + 500 > currentTime) {
            return; // Ignore if clicked within 500ms
        }
        lastClickTimes.put(player.getUniqueId(), currentTime);

        try {
            // The first matching prefix wins, so the checks run in a fixed order: list, actions,
            // history, resolved.
            String title = event.getView().getTitle();
            if (title.startsWith(localeManager.getMessage("gui.reports.title"))) {
                handleListClick(event, player);
            } else if (title.startsWith(localeManager.getMessage("gui.actions.title"))) {
                handleActionClick(event, player);
            } else if (title.startsWith(localeManager.getMessage("gui.history.title"))) {
                handleHistoryClick(event, player);
            } else if (title.startsWith(localeManager.getMessage("gui.resolved.title"))) {
                handleResolvedReportClick(event, player);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error processing click", e);
        }
    }

    /**
     * Raw slots below the inventory size are the menu's own slots; higher raw slots belong to the
     * player's inventory and match none of the checks here.
     */
    private void handleListClick(InventoryClickEvent event, Player player) {
        int slot = event.getRawSlot();
        int currentPage = playerPages.getOrDefault(player.getUniqueId(), 1);
        List<Report> reports = getListedReports(player);

        // Check report slots
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                // Page 2 with the first content slot (i = 0) gives index 36; a click on an empty
                // content slot past the list end falls through to the button checks, none of which
                // matches a content slot.
                int reportIndex = (currentPage - 1) * CONTENT_SLOTS.length + i;
                if (reportIndex < reports.size()) {
                    openReportActionsMenu(player, reports.get(reportIndex));
                    return;
                }
            }
        }

        // Check navigation buttons
        if (slot == 48 && currentPage > 1) {
            openReportsList(player, currentPage - 1);
        } else if (slot == 49) {
            // Refresh always returns to page 1; the stored name filter is kept.
            openReportsList(player, 1);
        } else if (slot == 50) {
            int nextPage = currentPage + 1;
            // The next page opens only if it would hold at least one report: page 1 with 37
            // reports gives (2 - 1) * 36 = 36 < 37, so page 2 opens.
            if ((nextPage - 1) * CONTENT_SLOTS.length < reports.size()) {
                openReportsList(player, nextPage);
            }
        } else if (slot == 52) {
            openHistoryMenu(player);
        }
    }

    private void handleActionClick(InventoryClickEvent event, Player player) {
        int slot = event.getRawSlot();
        String title = event.getView().getTitle();

        try {
            // The text after "#" in the title is the eight-character short id; a title without "#"
            // throws here, and the catch below logs it.
            String reportIdShort = title.split("#")[1].trim();
            // Only active reports are searched, so a report resolved since the menu opened gives
            // the not-found message.
            Optional<Report> reportOpt = reportManager.getActiveReports().stream()
                    .filter(r -> r.getId().toString().startsWith(reportIdShort))
                    .findFirst();

            if (!reportOpt.isPresent()) {
                player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.report-not-found"));
                return;
            }

            Report report = reportOpt.get();

            switch (slot) {
                case 11: // Teleport
                    Player target = Bukkit.getPlayer(report.getReported());
                    if (target != null && target.isOnline()) {
                        player.teleport(target.getLocation());
                        player.sendMessage(ChatColor.GREEN + localeManager.getMessage("teleport-success")
                                .replace("%player%", target.getName()));
                        player.playSound(
                                player.getLocation(),
                                getSound("ENTITY_ENDERMAN_TELEPORT", "ENTITY_ENDERMEN_TELEPORT"),
                                1, 1
                        );
                    } else {
                        player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.player-offline"));
                        player.playSound(player.getLocation(), Sound.valueOf("ENTITY_VILLAGER_NO"), 1, 1);
                    }
                    break;

                case 15: // Close report
                    // The inventory is closed after resolving; the resulting close event removes
                    // the player from activeGUIUsers.
                    reportManager.resolveReport(report.getId(), player);
                    player.closeInventory();
                    player.playSound(
                            player.getLocation(),
                            getSound("BLOCK_NOTE_BLOCK_PLING", "BLOCK_NOTE_PLING"),
                            1, 1
                    );
                    break;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error processing action", e);
        }
    }

    private void handleResolvedReportClick(InventoryClickEvent event, Player player) {
        int slot = event.getRawSlot();
        String title = event.getView().getTitle();

        try {
            String reportIdShort = title.split("#")[1].trim();
            Optional<Report> reportOpt = reportManager.getResolvedReports().stream()
                    .filter(r -> r.getId().toString().startsWith(reportIdShort))
                    .findFirst();

            if (!reportOpt.isPresent()) {
                player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.report-not-found"));
                return;
            }

            Report report = reportOpt.get();

            switch (slot) {
                case 15: // Delete report
                    // After the deletion the history is reopened, so the list the player sees no
                    // longer holds the deleted report.
                    reportManager.deleteReportPermanently(report.getId());
                    player.sendMessage(ChatColor.GREEN + localeManager.getMessage("report-deleted"));
                    openHistoryMenu(player);
                    break;

                case 22: // Back button
                    openHistoryMenu(player);
                    break;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error processing resolved report click", e);
        }
    }

    private void handleHistoryClick(InventoryClickEvent event, Player player) {
        int slot = event.getRawSlot();

        // The back button goes to page 1 through openReportsList, which keeps any stored name
        // filter, unlike openMainMenu.
        if (slot == 45) { // Back button
            openReportsList(player, 1);
            player.playSound(
                    player.getLocation(),
                    getSound("UI_BUTTON_CLICK", "CLICK"),
                    1, 1
            );
            return;
        }

        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                // The resolved list is fetched again on each click and indexed by content-slot
                // position, matching how openHistoryMenu placed the items.
                List<Report> resolvedReports = reportManager.getResolvedReports();
                if (i < resolvedReports.size()) {
                    openResolvedReportMenu(player, resolvedReports.get(i));
                }
                return;
            }
        }
    }

    /**
     * Drags come as a separate event type, so without this handler a tracked player could spread
     * items across menu slots.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (activeGUIUsers.contains(event.getWhoClicked().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Only tracking is cleared on close; the cast assumes the viewer is a Player.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        activeGUIUsers.remove(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Closing a menu clears only activeGUIUsers, so the stored page, filter and last click
        // time survive a reopen; all of them are cleared only when the player leaves.
        activeGUIUsers.remove(player.getUniqueId());
        playerPages.remove(player.getUniqueId());
        lastClickTimes.remove(player.getUniqueId());
        playerFilters.remove(player.getUniqueId());
    }
}
