/*
 * Builds chest menus in which a player browses only the reports they filed, opens one, and then
 * either deletes it or rewrites its reason. The list menu draws reports from ReportManager through
 * getFilteredReports, and onInventoryClick routes each click by inventory title to handleListClick
 * or handleActionsClick. Editing is a chain kept in per-player maps. giveEditBook hands out a
 * tagged writable book and records editingReportId, and onBookEdit reads the signed text and
 * stores a PendingEdit before swapping in a written confirmation book. onCommandPreprocess
 * consumes that PendingEdit when one of the book's links is clicked. All per-player state sits in
 * concurrent maps keyed by player UUID and is dropped on quit.
 */
package com.mitetec.ReportCheckView.gui;

import com.mitetec.ReportCheckView.ColorManager;
import com.mitetec.ReportCheckView.LocaleManager;
import com.mitetec.ReportCheckView.Main;
import com.mitetec.ReportCheckView.Report;
import com.mitetec.ReportCheckView.ReportManager;
import com.mitetec.ReportCheckView.SchedulerCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Shows the executing player all of their own reports.
 * The list can be filtered by status (active / resolved) and sorted by date.
 * Each report has its own detail view with two actions:
 *
 *   1. Edit  – a writable book prefilled with the reason is given to the player.
 *      On signing they receive a second book containing a confirmation/cancel
 *      choice via clickable links. Only after confirmation is the update applied.
 *   2. Delete – the report is deleted.
 */
public class MyReportsGUI implements Listener {

    private final Main plugin;
    private final ReportManager reportManager;
    private final LocaleManager localeManager;
    /**
     * Loaded once in the constructor from SettingsGUI.yml; only the border material and border
     * glow settings are read from it.
     */
    private YamlConfiguration guiConfig;

    /**
     * Last page actually shown to each player after clamping; list clicks use it to map a content
     * slot back to a report index, and Back reopens it.
     */
    private final Map<UUID, Integer> playerPages = new ConcurrentHashMap<>();
    /**
     * Players whose open inventory is one of these menus; onInventoryClick and onInventoryDrag
     * ignore everyone else, and onInventoryClose removes the entry.
     */
    private final Set<UUID> activeGUIUsers = ConcurrentHashMap.newKeySet();
    /**
     * Time in milliseconds of each player's last accepted menu click, used for a 300 ms throttle.
     */
    private final Map<UUID, Long> lastClickTimes = new ConcurrentHashMap<>();

    /** Status filter: true = show active, false = show resolved */
    private final Map<UUID, Boolean> filterShowActive = new ConcurrentHashMap<>();
    /** Sort filter: true = newest first, false = oldest first */
    private final Map<UUID, Boolean> filterNewestFirst = new ConcurrentHashMap<>();

    /**
     * Mid-edit state: which report is the player currently editing (via the
     * writable book).
     */
    private final Map<UUID, UUID> editingReportId = new ConcurrentHashMap<>();

    /**
     * After a player has signed the edit book we wait for them to click
     * the confirmation link / command. We store the signed text here so the
     * confirm command can apply it.
     */
    private final Map<UUID, PendingEdit> pendingEdits = new ConcurrentHashMap<>();

    /** The report the player is currently acting on (edit / delete). */
    private final Map<UUID, UUID> currentActionReport = new ConcurrentHashMap<>();

    /**
     * Rows two to five of the 54-slot list chest, 36 slots in reading order; array index i shows
     * the report at position (page - 1) * 36 + i of the filtered list.
     */
    private static final int[] CONTENT_SLOTS = {
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 43, 44
    };

    /**
     * Top row plus the bottom row up to slot 51; slots 52 and 53 stay free for the filter buttons,
     * and slots 48 and 50 are overwritten by the page arrows when a previous or next page exists.
     */
    private static final int[] BORDER_SLOTS_MAIN = {
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            45, 46, 47, 48, 49, 50, 51
    };

    /**
     * Top row plus the bottom row from 19 on of the 27-slot actions chest; slot 18 holds Back, and
     * slots 11, 13 and 15 in the middle row hold info, edit and delete.
     */
    private static final int[] BORDER_SLOTS_ACTIONS = {
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            19, 20, 21, 22, 23, 24, 25, 26
    };

    /**
     * The filter buttons take the last two slots of the bottom row, which BORDER_SLOTS_MAIN leaves
     * out.
     */
    private static final int FILTER_STATUS_SLOT = 52;
    private static final int FILTER_SORT_SLOT   = 53;

    /** Unique command strings used as clickable links (not meant for real commands) */
    private static final String CONFIRM_COMMAND = "/rcv-confirmedit";
    private static final String CANCEL_COMMAND  = "/rcv-canceledit";

    /** NamespacedKey stored on the book item meta persistent data container. */
    private final NamespacedKey reportBookKey;

    /**
     * Snapshot of a signed but not yet confirmed edit: the report, the reason it had at signing,
     * and the trimmed, length-capped replacement text.
     */
    private static class PendingEdit {
        final UUID   reportId;
        final String oldReason;
        final String newReason;
        PendingEdit(UUID reportId, String oldReason, String newReason) {
            this.reportId  = reportId;
            this.oldReason = oldReason;
            this.newReason = newReason;
        }
    }

    /**
     * Pairs a stable code with a description; logError writes both into one log line so failures
     * of each menu stage can be told apart.
     */
    public enum ErrorCode {
        MYREPORTS_OPEN_LIST      ("MYREPORTS_LIST_001",    "Failed to open my-reports list"),
        MYREPORTS_OPEN_ACTIONS   ("MYREPORTS_ACTIONS_002", "Failed to open my-reports actions menu"),
        MYREPORTS_CLICK          ("MYREPORTS_CLICK_003",   "Failed to process my-reports click"),
        MYREPORTS_BOOK_EDIT      ("MYREPORTS_BOOK_004",    "Failed to process book edit"),
        MYREPORTS_CONFIRM        ("MYREPORTS_CONFIRM_005", "Failed to confirm report edit");

        private final String code;
        private final String description;
        ErrorCode(String code, String description) {
            this.code = code;
            this.description = description;
        }
        public String getCode() { return code; }
        public String getDescription() { return description; }
    }

    /**
     * Registers this object as a listener, so its handlers receive events from construction on.
     * The book key is namespaced under this plugin, so the book lookups match only items tagged
     * through this key.
     */
    public MyReportsGUI(Main plugin, ReportManager reportManager, LocaleManager localeManager) {
        this.plugin = plugin;
        this.reportManager = reportManager;
        this.localeManager = localeManager;
        this.reportBookKey = new NamespacedKey(plugin, "myreports_report_id");
        loadGuiConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    private void loadGuiConfig() {
        // Copies the bundled SettingsGUI.yml into the data folder on first run without overwriting
        // an existing file, then reads whatever is on disk.
        File configFile = new File(plugin.getDataFolder(), "SettingsGUI.yml");
        if (!configFile.exists()) plugin.saveResource("SettingsGUI.yml", false);
        guiConfig = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Any name Material.valueOf rejects, such as a typo or a null from config, yields the
     * fallback; the fallback itself must be a valid constant, or that second exception escapes.
     */
    private Material getMaterial(String name, String fallback) {
        try { return Material.valueOf(name); }
        catch (Exception e) { return Material.valueOf(fallback); }
    }

    // =========================================================================
    // Filtered & sorted reports
    // =========================================================================

    private List<Report> getFilteredReports(Player player) {
        // Both filters default to true, meaning active reports and newest first, and that default
        // is stored on first read. The manager's list is copied before filtering, so removeIf and
        // sort only touch the copy.
        UUID playerId = player.getUniqueId();
        boolean showActive     = filterShowActive.computeIfAbsent(playerId, k -> true);
        boolean newestFirst    = filterNewestFirst.computeIfAbsent(playerId, k -> true);

        List<Report> reports = new ArrayList<>(reportManager.getReportsByPlayer(playerId));

        // Drops reports whose resolved flag equals showActive: with showActive true every resolved
        // report goes, leaving active ones; with false only resolved ones remain.
        reports.removeIf(r -> r.isResolved() == showActive);

        // Timestamps compare descending when newestFirst is true and ascending otherwise.
        reports.sort((a, b) -> newestFirst
                ? b.getTimestamp().compareTo(a.getTimestamp())
                : a.getTimestamp().compareTo(b.getTimestamp()));

        return reports;
    }

    // =========================================================================
    // List GUI
    // =========================================================================

    public void openMyReportsList(Player player, int page) {
        // The filter flags are read again here only to draw the two filter buttons; the same
        // defaults apply as in getFilteredReports.
        try {
            UUID playerId = player.getUniqueId();
            boolean showActive  = filterShowActive.computeIfAbsent(playerId, k -> true);
            boolean newestFirst = filterNewestFirst.computeIfAbsent(playerId, k -> true);

            List<Report> reports = getFilteredReports(player);

            // An empty list still opens the menu with one blank page, so the filter buttons stay
            // reachable; the message only tells the player why it is blank.
            if (reports.isEmpty()) {
                player.sendMessage(ColorManager.format(localeManager.getMessage("myreports.no-reports")));
            }

            // Pages hold 36 reports: 40 reports give ceil(40 / 36) = 2 pages, and zero reports
            // still give 1. The requested page is clamped into 1..totalPages, so callers may pass
            // an out-of-range page such as currentPage + 1.
            int totalPages = Math.max(1, (int) Math.ceil((double) reports.size() / CONTENT_SLOTS.length));
            page = Math.max(1, Math.min(page, totalPages));
            playerPages.put(playerId, page);

            String title = ChatColor.GOLD + localeManager.getMessage("myreports.title")
                    + ChatColor.GRAY + " (" + page + "/" + totalPages + ")";
            // A 54-slot chest with no holder; later clicks identify this menu only by its title.
            Inventory inv = Bukkit.createInventory(null, 54, title);

            ItemStack border = createGlassPane(ChatColor.DARK_GRAY + "■");
            for (int slot : BORDER_SLOTS_MAIN) inv.setItem(slot, border);

            // Page 2 of 40 reports runs from index 36 to 40, filling the content slots 9 to 12.
            int startIndex = (page - 1) * CONTENT_SLOTS.length;
            int endIndex   = Math.min(startIndex + CONTENT_SLOTS.length, reports.size());
            for (int i = startIndex; i < endIndex; i++) {
                inv.setItem(CONTENT_SLOTS[i - startIndex], createMyReportItem(reports.get(i)));
            }

            // The previous arrow goes to slot 48 and the next arrow to slot 50, the slot numbers
            // handleListClick checks; next is drawn only while reports remain beyond this page.
            if (page > 1)
                inv.setItem(48, createNavItem(Material.ARROW, ChatColor.YELLOW + localeManager.getMessage("gui.previous")));
            if (endIndex < reports.size())
                inv.setItem(50, createNavItem(Material.ARROW, ChatColor.YELLOW + localeManager.getMessage("gui.next")));

            inv.setItem(FILTER_STATUS_SLOT,
                    createItem(
                            showActive ? Material.LIME_DYE : Material.GRAY_DYE,
                            (showActive ? ChatColor.GREEN : ChatColor.GRAY)
                                    + localeManager.getMessage(showActive ? "myreports.filter-status-active" : "myreports.filter-status-resolved"),
                            Arrays.asList(ChatColor.GRAY + localeManager.getMessage("myreports.filter-status-lore")),
                            false
                    )
            );
            inv.setItem(FILTER_SORT_SLOT,
                    createItem(
                            Material.CLOCK,
                            ChatColor.AQUA + localeManager.getMessage(newestFirst
                                    ? "myreports.filter-sort-newest" : "myreports.filter-sort-oldest"),
                            Arrays.asList(ChatColor.GRAY + localeManager.getMessage("myreports.filter-sort-lore")),
                            false
                    )
            );

            // The player is marked active only after openInventory, because opening a new menu
            // closes the old one, and onInventoryClose would otherwise remove a mark set earlier.
            player.openInventory(inv);
            activeGUIUsers.add(playerId);
            playClickSound(player);

        } catch (Exception e) {
            logError(ErrorCode.MYREPORTS_OPEN_LIST, e);
            player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.gui-error"));
        }
    }

    // =========================================================================
    // Action menu (edit / delete / back)
    // =========================================================================

    private void openReportActionsMenu(Player player, Report report) {
        try {
            // Remembered so handleActionsClick can find the report again; the menu itself holds
            // only the shortened id in its title.
            currentActionReport.put(player.getUniqueId(), report.getId());

            // The title carries '#' plus the first eight characters of the UUID; onInventoryClick
            // relies on that '#' to tell this menu apart from the list.
            String title = ChatColor.GOLD + localeManager.getMessage("gui.actions.title")
                    + " #" + report.getId().toString().substring(0, 8);
            // Three rows: border on top, buttons in the middle, Back and border at the bottom.
            Inventory inv = Bukkit.createInventory(null, 27, title);

            ItemStack border = createGlassPane(ChatColor.DARK_GRAY + "■");
            for (int slot : BORDER_SLOTS_ACTIONS) inv.setItem(slot, border);

            // Info
            inv.setItem(11, createItem(Material.PAPER,
                    ChatColor.GOLD + localeManager.getMessage("gui.actions.info"),
                    Arrays.asList(
                            ChatColor.GRAY + "ID: " + ChatColor.WHITE + report.getId().toString().substring(0, 8),
                            ChatColor.GRAY + localeManager.getMessage("gui.reported")
                                    + ": " + ChatColor.WHITE + report.getReported(),
                            ChatColor.GRAY + localeManager.getMessage("gui.reason")
                                    + ": " + ChatColor.WHITE + report.getReason(),
                            ChatColor.GRAY + localeManager.getMessage("gui.date")
                                    + ": " + ChatColor.WHITE + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(report.getTimestamp()),
                            ChatColor.GRAY + localeManager.getMessage("gui.statusbar")
                                    + ": " + (report.isResolved() ? ChatColor.GREEN + localeManager.getMessage("myreports.status-resolved")
                                            : ChatColor.RED + localeManager.getMessage("myreports.status-active"))
                    ), false));

            // Edit button – disabled if report is already resolved
            boolean canEdit = !report.isResolved();
            // Resolved reports get a barrier with a locked lore line instead of the writable book;
            // handleActionsClick still checks the resolved flag itself on click.
            List<String> editLore = new ArrayList<>();
            editLore.add(ChatColor.GRAY + localeManager.getMessage("myreports.edit-item-lore"));
            editLore.add("");
            editLore.add(canEdit
                    ? ChatColor.YELLOW + localeManager.getMessage("gui.click-to-use")
                    : ChatColor.DARK_RED + localeManager.getMessage("myreports.edit-item-lore-locked"));

            inv.setItem(13, createItem(
                    canEdit ? Material.WRITABLE_BOOK : Material.BARRIER,
                    (canEdit ? ChatColor.AQUA : ChatColor.DARK_GRAY) + localeManager.getMessage("myreports.edit-item"),
                    editLore, false));

            // Delete button
            inv.setItem(15, createItem(Material.BARRIER,
                    ChatColor.RED + localeManager.getMessage("myreports.delete-item"),
                    Arrays.asList(
                            ChatColor.GRAY + localeManager.getMessage("myreports.delete-item-lore"),
                            "",
                            ChatColor.RED + localeManager.getMessage("gui.click-to-confirm")
                    ), false));

            // Back sits in slot 18, which BORDER_SLOTS_ACTIONS leaves empty.
            inv.setItem(18, createNavItem(Material.ARROW, ChatColor.GOLD + localeManager.getMessage("gui.back")));

            // Marked active after opening, for the same close-event reason as in the list menu.
            player.openInventory(inv);
            activeGUIUsers.add(player.getUniqueId());
            playClickSound(player);

        } catch (Exception e) {
            logError(ErrorCode.MYREPORTS_OPEN_ACTIONS, e);
            player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.gui-error"));
        }
    }

    // =========================================================================
    // Click handlers
    // =========================================================================

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        // Clicks in any inventory that this class did not open pass through untouched.
        if (!activeGUIUsers.contains(player.getUniqueId())) return;

        // Cancelled before the throttle and the empty-slot check, so even ignored clicks never
        // move items in or out of a menu.
        event.setCancelled(true);

        long now = System.currentTimeMillis();
        // A click within 300 ms of the last accepted one is dropped: last click at 1000, new click
        // at 1200, and 1000 + 300 = 1300 > 1200, so it is ignored.
        if (lastClickTimes.getOrDefault(player.getUniqueId(), 0L) + 300 > now) return;
        lastClickTimes.put(player.getUniqueId(), now);

        ItemStack clicked = event.getCurrentItem();
        // Empty slots do nothing, which also keeps a click on slot 50 from paging when no next
        // arrow is drawn.
        if (clicked == null || clicked.getType() == Material.AIR) return;

        String title = event.getView().getTitle();
        // Raw slots number the top inventory from 0, so clicks in the player's own inventory get
        // values at or past the menu size and match no button.
        int slot = event.getRawSlot();

        try {
            String actionsMiddle = ChatColor.GOLD + localeManager.getMessage("gui.actions.title");
            String listMiddle    = ChatColor.GOLD + localeManager.getMessage("myreports.title");

            // Titles are matched by the localized menu name without its gold prefix. The actions
            // check also needs '#' and runs first, so a title matching both counts as the actions
            // menu.
            if (title.contains(actionsMiddle.replace(ChatColor.GOLD.toString(), "")) && title.contains("#")) {
                handleActionsClick(player, slot);
            } else if (title.contains(listMiddle.replace(ChatColor.GOLD.toString(), ""))) {
                handleListClick(player, slot);
            }
        } catch (Exception e) {
            logError(ErrorCode.MYREPORTS_CLICK, e);
            player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.gui-error"));
        }
    }

    /**
     * Rebuilds the filtered list with the current filters and maps the clicked slot through the
     * stored page, using the same arithmetic that drew it.
     */
    private void handleListClick(Player player, int slot) {
        UUID playerId = player.getUniqueId();
        int currentPage = playerPages.getOrDefault(playerId, 1);
        List<Report> reports = getFilteredReports(player);

        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                // On page 2, slot 10 is index 1 in CONTENT_SLOTS, giving report index 36 + 1 = 37.
                int reportIndex = (currentPage - 1) * CONTENT_SLOTS.length + i;
                // Content slots past the end of the list fall through to the button checks below,
                // where they match nothing.
                if (reportIndex < reports.size()) {
                    openReportActionsMenu(player, reports.get(reportIndex));
                    return;
                }
            }
        }

        if (slot == 48 && currentPage > 1) {
            openMyReportsList(player, currentPage - 1);
        } else if (slot == 50) {
            // No upper bound here; openMyReportsList clamps the page, and the arrow only exists
            // when a next page does.
            openMyReportsList(player, currentPage + 1);
        } else if (slot == FILTER_STATUS_SLOT) {
            boolean current = filterShowActive.computeIfAbsent(playerId, k -> true);
            filterShowActive.put(playerId, !current);
            // Changing the status filter restarts at page 1, since the new list can be shorter
            // than the current page.
            openMyReportsList(player, 1);
        } else if (slot == FILTER_SORT_SLOT) {
            boolean current = filterNewestFirst.computeIfAbsent(playerId, k -> true);
            filterNewestFirst.put(playerId, !current);
            // Sort order keeps the page number, because only the order changes, not the list
            // length.
            openMyReportsList(player, currentPage);
        }
    }

    private void handleActionsClick(Player player, int slot) {
        // Three guards run before any action: a remembered report id, a report still known to the
        // manager, and the clicking player still being its reporter.
        UUID reportId = currentActionReport.get(player.getUniqueId());
        if (reportId == null) {
            player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.report-not-found"));
            player.closeInventory();
            return;
        }
        Report report = reportManager.getReport(reportId);
        // A report removed since the menu opened ends here with the menu closed.
        if (report == null) {
            player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.report-not-found"));
            player.closeInventory();
            return;
        }
        // Security: ensure this report still belongs to this player
        if (!player.getUniqueId().equals(report.getReporter())) {
            player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.not-your-report"));
            player.closeInventory();
            return;
        }

        switch (slot) {
            case 13: // Edit
                // Refused here as well as on the button, since the status can change while the
                // menu is open.
                if (report.isResolved()) {
                    player.sendMessage(ChatColor.RED + localeManager.getMessage("myreports.edit-not-active"));
                    playClickSound(player);
                    return;
                }
                // giveEditBook closes this menu itself.
                giveEditBook(player, report);
                break;

            case 15: // Delete
                player.closeInventory();
                // Cleared explicitly as well as through the close event, so no later click is
                // routed here.
                activeGUIUsers.remove(player.getUniqueId());
                // The action report is forgotten only when deletion succeeds. This class sends no
                // message about the result.
                if (reportManager.deleteOwnReport(reportId, player)) {
                    currentActionReport.remove(player.getUniqueId());
                }
                break;

            case 18: // Back
                currentActionReport.remove(player.getUniqueId());
                openMyReportsList(player, playerPages.getOrDefault(player.getUniqueId(), 1));
                break;

            default:
                break;
        }
    }

    // =========================================================================
    // Edit flow: give writable book -> player edits -> sign -> confirmation
    // =========================================================================

    private void giveEditBook(Player player, Report report) {
        // Closes the menu and clears the GUI mark, so clicks in the player's own inventory are no
        // longer cancelled while they hold the book.
        player.closeInventory();
        activeGUIUsers.remove(player.getUniqueId());

        ItemStack book = new ItemStack(Material.WRITABLE_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        // Placeholders come from the report, and literal backslash-n sequences in the locale text
        // become real line breaks. onBookEdit rebuilds this exact string to strip it from the
        // signed page, so both builds must stay identical.
        String header = localeManager.getMessage("myreports.edit-book-header")
                .replace("%id%", report.getId().toString().substring(0, 8))
                .replace("%date%", report.getFormattedTimestamp())
                .replace("%target%", report.getReported())
                .replace("\\n", "\n");

        // Only the first page is used: the header followed directly by the current reason for the
        // player to edit.
        meta.addPage(header + report.getReason());

        // Tag the book so we can identify it on edit/sign
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The full report UUID is stored, so removeDraftBook can find this exact book wherever the
        // player moves it.
        pdc.set(reportBookKey, PersistentDataType.STRING, report.getId().toString());

        book.setItemMeta(meta);

        // Track that this player is currently editing this report
        editingReportId.put(player.getUniqueId(), report.getId());

        // Put the book in the player's hand — spill the current hand item into
        // their inventory so it is not destroyed.
        ItemStack currentHandItem = player.getInventory().getItemInMainHand();
        int handSlot = player.getInventory().getHeldItemSlot();
        ItemStack movedItem = currentHandItem != null ? currentHandItem.clone() : null;
        // Place the book first so the moved item cannot be merged back into the hand slot
        player.getInventory().setItem(handSlot, book);
        if (movedItem != null && movedItem.getType() != Material.AIR) {
            // addItem returns what did not fit, and each leftover stack is dropped at the player's
            // location rather than lost.
            for (ItemStack leftover : player.getInventory().addItem(movedItem).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
        player.updateInventory();

        player.sendMessage(ColorManager.format(localeManager.getMessage("myreports.edit-book-instructions")));
    }

    /**
     * Handles signing of the draft book: it checks the report, extracts the new reason, and one
     * tick later swaps the draft for the confirmation book.
     */
    @EventHandler
    public void onBookEdit(PlayerEditBookEvent event) {
        Player player = event.getPlayer();
        // Only players recorded by giveEditBook are handled, and any other book edit passes
        // through. The edited book is not checked against the tag here, only the player's recorded
        // report.
        UUID reportId = editingReportId.get(player.getUniqueId());
        if (reportId == null) return; // player was not editing
        // An unsigned Done keeps the typed text in the draft; only signing submits it.
        if (!event.isSigning()) return;

        try {
            // Must cancel the PlayerEditBookEvent inside its own handler so
            // that modifications to the book item-meta are not applied to the
            // physical item in their inventory.
            event.setCancelled(true);

            // Fetched again because the report may have been deleted or resolved while the book
            // was open.
            Report report = reportManager.getReport(reportId);
            if (report == null) {
                player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.report-not-found"));
                editingReportId.remove(player.getUniqueId());
                removeDraftBook(player, reportId);
                return;
            }
            // Extra guard in case the report was resolved while the book was open
            if (report.isResolved()) {
                player.sendMessage(ChatColor.RED + localeManager.getMessage("myreports.edit-not-active"));
                editingReportId.remove(player.getUniqueId());
                removeDraftBook(player, reportId);
                return;
            }

            // getNewBookMeta holds the text as signed, even with the event cancelled; a book with
            // no pages counts as empty.
            BookMeta newMeta = event.getNewBookMeta();
            String rawPage = newMeta.getPageCount() > 0 ? newMeta.getPage(1) : "";

            // Strip out the header we added, keeping only the body text the player typed
            String header = localeManager.getMessage("myreports.edit-book-header")
                    .replace("%id%", report.getId().toString().substring(0, 8))
                    .replace("%date%", report.getFormattedTimestamp())
                    .replace("%target%", report.getReported())
                    .replace("\\n", "\n");
            // The header is removed only when the page still starts with it exactly. If the player
            // altered the header, the whole page, header included, becomes the new reason.
            String newReason = rawPage.startsWith(header) ? rawPage.substring(header.length()) : rawPage;
            newReason = newReason.trim();

            // Tracking ends here, before validation, so after an empty submission the player must
            // click Edit again to retry.
            editingReportId.remove(player.getUniqueId());

            if (newReason.isEmpty()) {
                player.sendMessage(ChatColor.RED + localeManager.getMessage("myreports.edit-invalid-empty"));
                removeDraftBook(player, reportId);
                return;
            }

            // Enforce max reason length
            int maxReasonLen = plugin.getConfigManager().getConfig().getInt("settings.max-reason-length", 300);
            if (newReason.length() > maxReasonLen) {
                newReason = newReason.substring(0, maxReasonLen);
            }

            // Copied into a final local so the scheduled lambda can capture it.
            final String finalNewReason = newReason;

            // Must remove the draft book on the entity's region thread (Folia-safe)
            SchedulerCompat.runForEntity(plugin, player, () -> {
                // The task runs one tick after the cancelled event; a player who left in between
                // gets neither a pending edit nor a book.
                if (!player.isOnline()) return;
                // The draft's old slot becomes the preferred slot for the confirmation book, or -1
                // if no draft was found. The PendingEdit put next replaces any earlier one, so
                // only the latest signed text can be confirmed.
                int draftSlot = removeDraftBook(player, reportId);

                // Store the pending edit and give the player a confirmation book
                pendingEdits.put(player.getUniqueId(), new PendingEdit(reportId, report.getReason(), finalNewReason));
                giveConfirmationBook(player, reportId, finalNewReason, draftSlot);
            }, 1L);

        } catch (Exception e) {
            logError(ErrorCode.MYREPORTS_BOOK_EDIT, e);
            player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.report-edit-failed"));
            // On any failure, both the tracking and the draft book are dropped, so no stale
            // editing state remains.
            editingReportId.remove(player.getUniqueId());
            removeDraftBook(player, reportId);
        }
    }

    /**
     * Finds and removes the draft writable book (tagged with the given reportId)
     * from the player's inventory, anywhere it might be.
     *
     * @return the slot index where the draft WAS stored, or -1 if not found.
     *         The caller can use this slot to place the confirmation book in the
     *         same position.
     */
    private int removeDraftBook(Player player, UUID reportId) {
        // Only writable books are considered, so the written confirmation book, which carries the
        // same key, is never matched here; the first tagged match is removed.
        ItemStack[] contents = player.getInventory().getContents();
        String expectedId = reportId.toString();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() != Material.WRITABLE_BOOK) continue;
            BookMeta meta = (BookMeta) item.getItemMeta();
            if (meta == null) continue;
            // The tag is null for books without this key, and equals is then false.
            String tag = meta.getPersistentDataContainer().get(reportBookKey, PersistentDataType.STRING);
            if (expectedId.equals(tag)) {
                player.getInventory().setItem(i, null);
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives the player a written book containing a preview of the new reason
     * and two clickable links each firing a server command. The supplied
     * preferredSlot (the former slot of the draft book) is used if it is free.
     */
    private void giveConfirmationBook(Player player, UUID reportId, String newReason, int preferredSlot) {
        // A written book, which removeConfirmationBook later finds by the same report tag.
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        meta.setTitle(localeManager.getMessage("myreports.confirm-book-title"));
        meta.setAuthor(player.getName());

        String newPart = localeManager.getMessage("myreports.confirm-book-new-reason")
                .replace("%reason%", newReason)
                .replace("\\n", "\n");

        // Two line breaks separate the preview from the links.
        String plainPage = newPart + "\n\n";

        // The page is built with BungeeCord chat components. reset after the spacer clears the
        // formatting and click action that the spacer inherited from the confirm label, so only
        // the two labels run a command.
        String confirmLabel = localeManager.getMessage("myreports.confirm-button");
        String cancelLabel  = localeManager.getMessage("myreports.cancel-button");

        // Use ComponentBuilder (BaseComponent API) to construct the page with
        // clickable RUN_COMMAND links
        BaseComponent[] page = new ComponentBuilder(plainPage)
                .append(ChatColor.GREEN.toString() + ChatColor.BOLD + confirmLabel)
                .event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, CONFIRM_COMMAND))
                .append("   ")
                .reset()
                .append(ChatColor.RED.toString() + ChatColor.BOLD + cancelLabel)
                .event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, CANCEL_COMMAND))
                .create();

        meta.spigot().setPages(page);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(reportBookKey, PersistentDataType.STRING, reportId.toString());

        book.setItemMeta(meta);

        // Prefer the slot where the draft book used to be
        if (preferredSlot >= 0 && player.getInventory().getItem(preferredSlot) == null) {
            // Used only when the old draft slot is still empty; otherwise addItem places the book
            // in a free slot.
            player.getInventory().setItem(preferredSlot, book);
        } else {
            player.getInventory().addItem(book);
        }
        // Opens the book at once, so the links appear without the player selecting the item.
        player.openBook(book);

        player.sendMessage(ColorManager.format(localeManager.getMessage("myreports.confirm-book-instructions")));
    }

    /**
     * Both link commands pass through here before dispatch. Only exact matches, ignoring case, are
     * handled, so commands with arguments and all other commands pass untouched.
     */
    @EventHandler
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Intercept only our internal confirm / cancel commands
        String message = event.getMessage();
        if (!message.equalsIgnoreCase(CONFIRM_COMMAND) && !message.equalsIgnoreCase(CANCEL_COMMAND)) return;

        // Cancelled even when nothing is pending, so these strings never reach command dispatch.
        event.setCancelled(true);

        Player player = event.getPlayer();
        // remove both reads and clears the entry, so a second click on either link finds nothing;
        // confirm and cancel act at most once per signed edit.
        PendingEdit pending = pendingEdits.remove(player.getUniqueId());
        if (pending == null) return;

        // Remove the confirmation book from inventory
        removeConfirmationBook(player, pending.reportId);

        // Always close the book view so the player isn't stuck in it
        player.closeInventory();

        try {
            if (message.equalsIgnoreCase(CONFIRM_COMMAND)) {
                // Apply the change
                boolean applied = reportManager.editReportReason(pending.reportId, player, pending.newReason);
                // The player is passed along with the report id; when editReportReason returns
                // false, no message or sound comes from here.
                if (applied) {
                    player.sendMessage(ColorManager.format(localeManager.getMessage("myreports.confirm-applied")));
                    // getSound takes dotted registry keys: levelup at pitch 1.5 for success,
                    // villager no at pitch 1.0 for cancel.
                    player.playSound(player.getLocation(), getSound("entity.player.levelup"), 1.0f, 1.5f);
                }
            } else {
                // Cancel - nothing has been changed yet
                player.sendMessage(ColorManager.format(localeManager.getMessage("myreports.confirm-cancelled")));
                player.playSound(player.getLocation(), getSound("entity.villager.no"), 1.0f, 1.0f);
            }
        } catch (Exception e) {
            logError(ErrorCode.MYREPORTS_CONFIRM, e);
            player.sendMessage(ChatColor.RED + localeManager.getMessage("errors.report-edit-failed"));
        }
    }

    /** Removes the written confirmation book matching the given reportId from inventory. */
    private void removeConfirmationBook(Player player, UUID reportId) {
        // Mirrors removeDraftBook for the written book, but returns nothing and stops at the first
        // match.
        String expectedId = reportId.toString();
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() != Material.WRITTEN_BOOK) continue;
            BookMeta meta = (BookMeta) item.getItemMeta();
            if (meta == null) continue;
            String tag = meta.getPersistentDataContainer().get(reportBookKey, PersistentDataType.STRING);
            if (expectedId.equals(tag)) {
                player.getInventory().setItem(i, null);
                return;
            }
        }
    }

    // =========================================================================
    // GUI helpers
    // =========================================================================

    private ItemStack createMyReportItem(Report report) {
        // Resolved reports show as a map and active ones as paper, and the green or red status
        // colour is reused in the name and the status line.
        ChatColor statusColor = report.isResolved() ? ChatColor.GREEN : ChatColor.RED;
        String statusText = report.isResolved()
                ? localeManager.getMessage("myreports.status-resolved")
                : localeManager.getMessage("myreports.status-active");

        // Lore uses section-sign colour codes directly; the dashed lines are dark grey and struck
        // through, acting as separators.
        return createItem(
                report.isResolved() ? Material.MAP : Material.PAPER,
                statusColor + localeManager.getMessage("gui.report-title") + " #" + report.getId().toString().substring(0, 8),
                Arrays.asList(
                        "§8§m-------------------",
                        "§7" + localeManager.getMessage("gui.statusbar") + ": " + statusColor + statusText,
                        "§7" + localeManager.getMessage("gui.reported") + ": §f" + report.getReported(),
                        "§7" + localeManager.getMessage("gui.reason") + ": §f" + report.getReason(),
                        "§7" + localeManager.getMessage("gui.date") + ": §f" + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(report.getTimestamp()),
                        "§8§m-------------------",
                        "",
                        "§e§o" + localeManager.getMessage("gui.click-for-actions")
                ),
                false
        );
    }

    /**
     * Border look comes from the reports-list keys of SettingsGUI.yml; an invalid material name
     * falls back to black stained glass.
     */
    private ItemStack createGlassPane(String name) {
        String materialName = guiConfig.getString("reports-list.border-material", "BLACK_STAINED_GLASS_PANE");
        boolean glowing = guiConfig.getBoolean("reports-list.border-glowing", false);
        Material material = getMaterial(materialName, "BLACK_STAINED_GLASS_PANE");

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        // Glow is a level-1 Lure enchantment with enchants hidden, giving the shimmer without an
        // enchant line.
        if (glowing) {
            meta.addEnchant(Enchantment.LURE, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Null or empty lore leaves the item's lore unset.
     */
    private ItemStack createItem(Material material, String name, List<String> lore, boolean glowing) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (lore != null && !lore.isEmpty()) meta.setLore(lore);
        if (glowing) {
            meta.addEnchant(Enchantment.LURE, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createNavItem(Material material, String name) {
        return createItem(material, name, null, false);
    }

    // =========================================================================
    // Sound
    // =========================================================================

    @SuppressWarnings("deprecation")
    private Sound getSound(String modern) {
        // Keys are lower-cased and looked up in the minecraft namespace, so callers pass dotted
        // names such as entity.player.levelup. A name not found in the sound registry falls back
        // to the note block pling.
        NamespacedKey key = NamespacedKey.minecraft(modern.toLowerCase());
        Sound sound = Registry.SOUNDS.get(key);
        if (sound == null) sound = Registry.SOUNDS.get(NamespacedKey.minecraft("block.note_block.pling"));
        return sound;
    }

    /**
     * Sound errors are swallowed, so a failed sound never interrupts opening a menu.
     */
    private void playClickSound(Player player) {
        try {
            player.playSound(player.getLocation(), getSound("BLOCK_NOTE_BLOCK_PLING"), 0.8f, 1.0f);
        } catch (Exception ignored) {}
    }

    // =========================================================================
    // Event handlers
    // =========================================================================

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags are a separate event that the click handler does not receive, so they are
        // cancelled here for menu users.
        if (activeGUIUsers.contains(event.getWhoClicked().getUniqueId())) event.setCancelled(true);
    }

    /**
     * Fires for every closed inventory, which is why the open methods add the mark only after
     * opening.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        activeGUIUsers.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Drops every per-player entry, including a pending edit, so a confirm link clicked after
     * rejoining does nothing.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        activeGUIUsers.remove(id);
        playerPages.remove(id);
        lastClickTimes.remove(id);
        editingReportId.remove(id);
        pendingEdits.remove(id);
        currentActionReport.remove(id);
        filterShowActive.remove(id);
        filterNewestFirst.remove(id);
    }

    /**
     * Logged at FINE, below INFO, with the code, the description and the stack trace.
     */
    private void logError(ErrorCode code, Exception e) {
        plugin.getLogger().log(Level.FINE, "[MyReportsGUI] " + code.getCode() + ": " + code.getDescription(), e);
    }
}
