/*
 * Starts the plugin, dispatches its six commands and their tab completion, and rebuilds its
 * components on reload. On enable it checks the server version and creates the data folder. It
 * then loads config and locales, constructs the component objects, prunes old JSON reports and
 * backups, registers the commands, and starts the auto-save timer and the update checker.
 * Configuration must load before initializeComponents, because the cleanup and auto-save steps
 * read config values, and ReportGUI and MyReportsGUI receive localeManager. reloadPlugin repeats
 * that tail on a live server, and the isReloading flag keeps onDisable from shutting the report
 * manager down a second time.
 */
package com.mitetec.ReportCheckView;

import com.mitetec.ReportCheckView.DiscordBotModule.DiscordBotManager;
import com.mitetec.ReportCheckView.TGmodule.TelegramBotManager;
import com.mitetec.ReportCheckView.gui.MyReportsGUI;
import com.mitetec.ReportCheckView.gui.ReportGUI;
import com.mitetec.ReportCheckView.stats.StatsManager;
import com.mitetec.ReportCheckView.storage.StorageType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements TabCompleter {

    /**
     * Created in initializeComponents, so this field and the other component fields below stay
     * null until configuration has loaded, and each reload replaces them with new objects.
     */
    private ReportManager reportManager;
    /**
     * Built once in onEnable and kept across reloads; reloadPlugin only calls loadLocales on this
     * same instance again.
     */
    private LocaleManager localeManager;
    /**
     * Like the locale manager, created once and only reloaded in place, so getConfigManager
     * returns the same object before and after a reload.
     */
    private ConfigManager configManager;
    private ReportGUI reportGUI;
    private MyReportsGUI myReportsGUI;
    private PlayerCheck playerCheck;
    private UpdateChecker updateChecker;
    private StatsManager statsManager;
    private TelegramBotManager telegramBotManager;
    private DiscordBotManager discordBotManager;
    /**
     * Handle to the repeating auto-save task, kept so startAutoSave can cancel the previous timer
     * before it schedules a new one.
     */
    private SchedulerCompat.TaskHandle autoSaveTask;

    /**
     * Set only for the span of reloadPlugin, where the finally block clears it; onDisable reads it
     * to skip reportManager.shutdown while a reload is in progress.
     */
    private boolean isReloading = false;

    /**
     * Any failed step sets the plugin disabled and returns at once, so later steps such as command
     * registration or auto-save never run on a half-built plugin. An exception thrown by any step,
     * including the IllegalStateException from initializeComponents, is logged and also disables
     * the plugin.
     */
    @Override
    public void onEnable() {
        // The version check comes first, so an unsupported server gets no data folder, no config
        // load and no registered commands.
        if (isUnsupportedVersion()) {
            getLogger().severe("================ REPORTCHECKVIEW ================");
            getLogger().severe("This server version is not supported!");
            getLogger().severe("Supported: 1.16.X - 1.21.X  or  26.1.1+");
            getLogger().severe("=================================================");
            org.bukkit.Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        try {
            printBanner();
            getLogger().info("Initializing ReportCheckView v" + getDescription().getVersion());
            getLogger().info("Java version: " + System.getProperty("java.version"));
            getLogger().info("Server implementation: " + Bukkit.getServer().getClass().getName());

            // mkdirs also creates missing parent folders; only its failure, and not an existing
            // folder, stops the enable.
            if (!getDataFolder().exists()) {
                if (!getDataFolder().mkdirs()) {
                    getLogger().severe("Failed to create plugin folder!");
                    setEnabled(false);
                    return;
                }
            }

            // Only the managers are constructed here; their files are read in loadConfigurations
            // just below.
            configManager = new ConfigManager(this);
            localeManager = new LocaleManager(this);

            if (!loadConfigurations()) {
                setEnabled(false);
                return;
            }

            initializeComponents();
            cleanupOldData();
            registerCommands();
            startAutoSave();
            startUpdateChecker();
            getLogger().info("Plugin successfully enabled");

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Critical error during enable:", e);
            setEnabled(false);
        }
    }

    /**
     * Returns true only when a version was parsed and falls outside the accepted ranges. An
     * undetectable version or any parse exception returns false, which lets the plugin run. For
     * example, "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4", so first is 1 and minor is 20, which is
     * supported. "1.22.1" gives minor 22, which is unsupported. "26.1.1" passes at the first
     * check.
     */
    private boolean isUnsupportedVersion() {
        try {
            String bukkitVersion = Bukkit.getBukkitVersion();
            getLogger().info("Bukkit version: " + bukkitVersion);

            if (bukkitVersion != null) {
                // Drops the build suffix after the first hyphen, so only the dotted release number
                // is parsed.
                String versionPart = bukkitVersion.split("-")[0];
                String[] parts = versionPart.split("\\.");

                if (parts.length >= 2) {
                    int first = Integer.parseInt(parts[0]);

                    // A leading number of 26 or more is accepted without looking at the rest, so
                    // any later major line passes this check too.
                    if (first >= 26) {
                        getLogger().info("Detected new Mojang version format: " + versionPart);
                        return false;
                    }

                    int minor = Integer.parseInt(parts[1]);
                    // Accepts only major 1 with minor from 16 through 21. For example, "2.0" and
                    // "1.15.2" are both rejected.
                    boolean unsupported = (first != 1) || (minor < 16) || (minor >= 22);
                    if (unsupported) {
                        getLogger().info("Detected old version format: " + versionPart + " — unsupported range");
                    }
                    return unsupported;
                }
            }

            // Fall back to the CraftBukkit package name, e.g. org.bukkit.craftbukkit.v1_20_R3
            String versionPackage = Bukkit.getServer().getClass().getPackage().getName();
            getLogger().info("Server package: " + versionPackage);
            String[] packageParts = versionPackage.split("\\.");

            // The fourth package segment carries the version. For example, "v1_20_R3" minus its
            // leading character splits on underscores into 1 and 20, which the same 1.16 to 1.21
            // range then checks.
            if (packageParts.length > 3) {
                String version = packageParts[3];
                String[] versionParts = version.substring(1).split("_");
                int major = Integer.parseInt(versionParts[0]);
                int minor = Integer.parseInt(versionParts[1]);
                return (major != 1) || (minor < 16) || (minor >= 22);
            }

            getLogger().warning("Could not detect server version, allowing plugin to run");
            return false;

        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Version detection error", e);
            return false;
        }
    }

    /**
     * Config is loaded before locales, and a failure in either one is reported as false without an
     * exception. Both onEnable and reloadPlugin treat that false as a stop.
     */
    private boolean loadConfigurations() {
        if (!configManager.loadConfigs()) {
            getLogger().severe("Error loading config.yml!");
            return false;
        }

        if (!localeManager.loadLocales()) {
            getLogger().severe("Error loading locale files!");
            return false;
        }

        return true;
    }

    /**
     * Constructs every component in a fixed order: playerCheck exists before ReportGUI receives
     * it, and reportManager exists before both GUIs. The null check after the constructors throws,
     * which makes onEnable and reloadPlugin fall into their catch blocks and not continue.
     */
    private void initializeComponents() {
        reportManager = new ReportManager(this);
        playerCheck = new PlayerCheck(this);
        reportGUI = new ReportGUI(this, reportManager, localeManager, playerCheck);
        myReportsGUI = new MyReportsGUI(this, reportManager, localeManager);
        updateChecker = new UpdateChecker(this);
        statsManager = new StatsManager(this);
        telegramBotManager = new TelegramBotManager(this);
        discordBotManager = new DiscordBotManager(this);

        if (reportManager == null || reportGUI == null || playerCheck == null) {
            getLogger().severe("Failed to initialize plugin components!");
            getLogger().severe("ReportManager: " + (reportManager != null));
            getLogger().severe("PlayerCheck: " + (playerCheck != null));
            getLogger().severe("ReportGUI: " + (reportGUI != null));
            throw new IllegalStateException("Failed to initialize plugin components");
        }
    }

    /**
     * Both pruning passes run only for JSON storage. An exception in either pass is logged as a
     * warning and does not stop the enable.
     */
    private void cleanupOldData() {
        try {
            if (reportManager != null && reportManager.getStorage().getType() == StorageType.JSON) {
                // A value of zero or below disables pruning. The default of 30 days gives a cutoff
                // of 30 × 86,400,000 = 2,592,000,000 ms before now.
                int daysToKeepResolved = configManager.getConfig().getInt("storage.keep-resolved-days", 30);

                if (daysToKeepResolved > 0) {
                    // The 24L literal forces long arithmetic, so large day counts do not overflow
                    // int before the subtraction.
                    long cutoff = System.currentTimeMillis() - (daysToKeepResolved * 24L * 60 * 60 * 1000);
                    int deletedCount = reportManager.cleanupOldResolvedReports(cutoff);
                    getLogger().info("Cleaned up " + deletedCount + " old resolved reports");
                }
            }

            if (reportManager != null && reportManager.getStorage().getType() == StorageType.JSON) {
                // A backups-to-keep value of zero or below skips the pass, so it never deletes
                // every backup.
                boolean backupsEnabled = configManager.getConfig().getBoolean("storage.backups-enabled", true);
                if (backupsEnabled) {
                    int backupsToKeep = configManager.getConfig().getInt("storage.backups-to-keep", 10);
                    if (backupsToKeep > 0) {
                        File backupsDir = new File(getDataFolder(), "backups");
                        if (backupsDir.exists()) {
                            int deletedBackups = cleanupOldBackups(backupsDir, backupsToKeep);
                            getLogger().info("Deleted " + deletedBackups + " old backup files");
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Error during data cleanup", e);
        }
    }

    /**
     * Returns how many files were actually deleted, and 0 when the folder cannot be listed or
     * holds no more than the allowed count. For example, with 12 matching backups and
     * backupsToKeep 10, the files at sorted positions 10 and 11, the two oldest by modification
     * time, are removed. A failed delete is logged and not counted.
     */
    private int cleanupOldBackups(File backupsDir, int backupsToKeep) {
        // Only files named reports_backup_*.json are counted or deleted; other files in the folder
        // are left alone.
        final File[] backupFiles = backupsDir.listFiles((dir, name) ->
                name.startsWith("reports_backup_") && name.endsWith(".json"));

        if (backupFiles != null && backupFiles.length > backupsToKeep) {
            // Newest first, so everything past backupsToKeep is deleted
            Arrays.sort(backupFiles, (f1, f2) ->
                    Long.compare(f2.lastModified(), f1.lastModified()));

            int deleted = 0;
            for (int i = backupsToKeep; i < backupFiles.length; i++) {
                if (backupFiles[i].delete()) {
                    deleted++;
                    getLogger().info("Deleted old backup: " + backupFiles[i].getName());
                } else {
                    getLogger().warning("Failed to delete backup: " + backupFiles[i].getName());
                }
            }
            return deleted;
        }
        return 0;
    }

    /**
     * Every command routes to this class's onCommand. requireNonNull turns a command missing from
     * the plugin descriptor into an exception, which the catch only logs. Commands before the
     * missing one stay registered and the rest are skipped. myreports gets an executor and a
     * permission but no tab completer, so it falls to the server's default completion.
     */
    private void registerCommands() {
        try {
            Objects.requireNonNull(getCommand("reports")).setExecutor(this);
            Objects.requireNonNull(getCommand("check")).setExecutor(this);
            Objects.requireNonNull(getCommand("report")).setExecutor(this);
            Objects.requireNonNull(getCommand("rcv")).setExecutor(this);
            Objects.requireNonNull(getCommand("checkend")).setExecutor(this);
            Objects.requireNonNull(getCommand("myreports")).setExecutor(this);

            getCommand("reports").setPermission("reportcheckview.moderate");
            getCommand("check").setPermission("reportcheckview.check");
            getCommand("report").setPermission("reportcheckview.report");
            getCommand("rcv").setPermission("reportcheckview.admin");
            getCommand("checkend").setPermission("reportcheckview.check");
            getCommand("myreports").setPermission("reportcheckview.report");

            getCommand("rcv").setTabCompleter(this);
            getCommand("report").setTabCompleter(this);
            getCommand("reports").setTabCompleter(this);
            getCommand("check").setTabCompleter(this);
            getCommand("checkend").setTabCompleter(this);
        } catch (Exception e) {
            getLogger().severe("Command registration error: " + e.getMessage());
        }
    }

    /**
     * Cancelling the previous task first keeps a reload from leaving two timers running. When
     * auto-save is disabled or the interval is zero or below, the old task is still cancelled and
     * no new one is started.
     */
    private void startAutoSave() {
        if (autoSaveTask != null) autoSaveTask.cancel();
        boolean enabled = configManager.getConfig().getBoolean("storage.auto-save.enabled", true);
        int interval = configManager.getConfig().getInt("storage.auto-save.interval", 15);

        if (enabled && interval > 0) {
            // interval is in minutes; 1200 ticks per minute
            final long ticks = 1200L * interval;
            autoSaveTask = SchedulerCompat.runAsyncTimer(this, () -> {
                // Runs off the main thread, and the success line is logged only when saveReports
                // returns true.
                if (reportManager != null && reportManager.saveReports()) {
                    getLogger().info("Auto-saved reports");
                }
            }, ticks, ticks);
        }
    }

    private void startUpdateChecker() {
        if (updateChecker != null) updateChecker.start();
    }

    /**
     * Listeners registered by this plugin are removed with HandlerList.unregisterAll. Exceptions
     * are logged so the disable sequence itself does not throw.
     */
    @Override
    public void onDisable() {
        try {
            if (!isReloading && reportManager != null) {
                reportManager.shutdown();
            }
            if (updateChecker != null) updateChecker.stop();
            HandlerList.unregisterAll(this);
            getLogger().info("Plugin disabled and data saved");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error during disable", e);
        }
    }

    /**
     * Saves and shuts down the old report manager and bot managers, stops the update checker, and
     * unregisters all of this plugin's listeners before it rebuilds. A failed config load returns
     * false with those components already shut down. Because initializeComponents creates new
     * objects, every component except the config and locale managers is replaced. Only the report
     * GUI is re-registered as a listener. Online admins are told on success, and the finally block
     * clears isReloading on every path.
     */
    public boolean reloadPlugin() {
        isReloading = true;
        try {
            if (reportManager != null) {
                reportManager.saveReports();
                reportManager.shutdown();
            }
            if (telegramBotManager != null) {
                telegramBotManager.shutdown();
            }
            if (discordBotManager != null) {
                discordBotManager.shutdown();
            }
            if (updateChecker != null) {
                updateChecker.stop();
            }
            HandlerList.unregisterAll(this);

            if (!loadConfigurations()) {
                getLogger().severe("Reload failed: error loading configurations!");
                return false;
            }
            initializeComponents();
            // Needed because unregisterAll above removed every listener this plugin had
            // registered, including the old GUI's.
            Bukkit.getPluginManager().registerEvents(reportGUI, this);
            startAutoSave();
            startUpdateChecker();
            // Commands are re-bound after the new components exist, so their executors run against
            // the rebuilt managers.
            registerCommands();

            getLogger().info("Plugin reloaded successfully by reload command");

            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("reportcheckview.admin"))
                    .forEach(p -> p.sendMessage(ChatColor.GREEN + "[ReportCheckView] Plugin reloaded successfully"));
            return true;

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error during reload", e);
            return false;
        } finally {
            isReloading = false;
        }
    }

    /**
     * Routes by the command's registered name, not the typed label, so aliases reach the same
     * handler. A handler exception is logged and the sender gets a generic error. The method then
     * returns true, so the server does not also print the usage line.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        try {
            if (sender == null || cmd == null) return false;

            switch (cmd.getName().toLowerCase()) {
                case "reports": return handleReportsCommand(sender, args);
                case "check": return handleCheckCommand(sender, args);
                case "report": return handleReportCommand(sender, args);
                case "rcv": return handleRcvCommand(sender, args);
                case "checkend": return handleCheckEndCommand(sender, args);
                case "myreports": return handleMyReportsCommand(sender, args);
                default: return false;
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Command error " + cmd.getName(), e);
            if (sender != null) sender.sendMessage(ChatColor.RED + "Command execution error");
            return true;
        }
    }

    /**
     * With an argument, a player gets the GUI list for that name on page 1, while the console gets
     * the text summary from handleReportsPlayerCommand. Without an argument, only a player can
     * open the main menu.
     */
    private boolean handleReportsCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("reportcheckview.moderate")) {
            sender.sendMessage(ChatColor.RED + getLocale("no-permission"));
            return true;
        }

        if (args.length >= 1) {
            if (sender instanceof Player) {
                reportGUI.openReportsListForPlayer((Player) sender, args[0], 1);
                return true;
            }
            return handleReportsPlayerCommand(sender, args[0]);
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(getLocale("only-players"));
            return true;
        }
        reportGUI.openMainMenu(player);
        return true;
    }

    /**
     * The sender type is checked before the permission, so the console always gets the
     * only-players message.
     */
    private boolean handleMyReportsCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(getLocale("only-players"));
            return true;
        }
        if (!sender.hasPermission("reportcheckview.report")) {
            sender.sendMessage(ChatColor.RED + getLocale("no-permission"));
            return true;
        }
        Player player = (Player) sender;
        myReportsGUI.openMyReportsList(player, 1);
        return true;
    }

    /**
     * Lists only unresolved reports against the named player, at most five, and then a count of
     * the rest. For example, seven active reports print five lines followed by "... 2" and the
     * locale suffix. Each line shows the first eight characters of the report id's string form and
     * a timestamp formatted as dd.MM.yy HH:mm.
     */
    private boolean handleReportsPlayerCommand(CommandSender sender, String targetName) {
        List<Report> allReports = reportManager.getReportsByReportedPlayer(targetName);
        List<Report> active = new ArrayList<>();
        for (Report r : allReports) if (!r.isResolved()) active.add(r);

        String prefix = configManager.getConfig().getString("settings.chat-prefix", "&8[&cRCV&8] &7");
        // Turns the ampersand color codes of the configured prefix into chat color codes.
        String p = org.bukkit.ChatColor.translateAlternateColorCodes('&', prefix);

        if (active.isEmpty()) {
            sender.sendMessage(p + ChatColor.YELLOW + getLocale("reports.player-no-reports").replace("%player%", targetName));
            return true;
        }

        // A new formatter is built on each call, so no formatter instance is shared between calls.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");

        sender.sendMessage(p + org.bukkit.ChatColor.GOLD + "━━━━━━ " + org.bukkit.ChatColor.WHITE + targetName +
                org.bukkit.ChatColor.GOLD + " ━━━━━━");

        sender.sendMessage(p + org.bukkit.ChatColor.GREEN +
                getLocale("reports.player-active-count").replace("%count%", String.valueOf(active.size())));

        int shown = 0;
        for (Report r : active) {
            // The post-increment lets reports 0 through 4 print. On the sixth pass the summary
            // line is sent and the loop ends.
            if (shown++ >= 5) {
                sender.sendMessage(p + org.bukkit.ChatColor.GRAY + "  ... " + (active.size() - 5) +
                        " " + getLocale("reports.player-more"));
                break;
            }
            sender.sendMessage(p + org.bukkit.ChatColor.GRAY + "#" + r.getId().toString().substring(0, 8) + " " +
                    org.bukkit.ChatColor.YELLOW + getLocale("gui.reporter") + ": " + org.bukkit.ChatColor.WHITE + r.getReporterName() + "  " +
                    org.bukkit.ChatColor.YELLOW + getLocale("gui.reason") + ": " + org.bukkit.ChatColor.WHITE + r.getReason() + "  " +
                    org.bukkit.ChatColor.DARK_GRAY + "[" + sdf.format(r.getTimestamp()) + "]");
        }

        sender.sendMessage(p + org.bukkit.ChatColor.GOLD + "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        return true;
    }

    /**
     * The target must be online at lookup time; otherwise only the player-offline message is sent
     * and no check starts.
     */
    private boolean handleCheckCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(getLocale("only-players"));
            return true;
        }
        if (!sender.hasPermission("reportcheckview.check")) {
            sender.sendMessage(ChatColor.RED + getLocale("no-permission"));
            return true;
        }

        Player moderator = (Player) sender;
        if (args.length == 0) {
            moderator.sendMessage(getLocale("check.usage"));
            return true;
        }

        // Bukkit.getPlayer looks up only online players by name, so an offline player comes back
        // null and takes the branch below.
        Player target = Bukkit.getPlayer(args[0]);
        if (target != null && target.isOnline()) {
            playerCheck.startCheck(moderator, target);
            return true;
        }

        moderator.sendMessage(getLocale("player-offline"));
        return true;
    }

    /**
     * With a name argument, endCheck receives that target, and an unknown name gets the
     * player-not-found message. Without an argument, the single-argument endCheck is called with
     * only the moderator. A sender without the check permission gets true back and no message.
     */
    private boolean handleCheckEndCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(getLocale("only-players"));
            return true;
        }
        if (!sender.hasPermission("reportcheckview.check")) {
            return true;
        }

        Player moderator = (Player) sender;
        if (args.length > 0) {
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                moderator.sendMessage(getLocale("player-not-found"));
                return true;
            }
            playerCheck.endCheck(moderator, target);
            return true;
        }
        playerCheck.endCheck(moderator);
        return true;
    }

    /**
     * Needs at least a target and one reason word, and the reason must not be blank after
     * trimming. The world is always the reporter's current world, even when explicit coordinates
     * are given. Only a successful createReport sends the confirmation.
     */
    private boolean handleReportCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(getLocale("only-players"));
            return true;
        }
        Player player = (Player) sender;

        if (args.length < 2) {
            player.sendMessage(getLocale("report-usage"));
            return true;
        }

        String targetName = args[0];
        if (targetName.trim().isEmpty()) {
            player.sendMessage(ChatColor.RED + getLocale("errors.invalid-report-data"));
            return true;
        }

        double locX = 0, locY = 0, locZ = 0;
        String reason = "";
        boolean coordsParsed = false;

        // Trailing "x y z" arguments override the reporter's own location
        if (args.length >= 5) {
            try {
                double px = Double.parseDouble(args[args.length - 3]);
                double py = Double.parseDouble(args[args.length - 2]);
                double pz = Double.parseDouble(args[args.length - 1]);
                // The three values are assigned only after all of them parse, so a failure on the
                // last one leaves no partly set coordinates.
                locX = px; locY = py; locZ = pz;
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length - 3));
                coordsParsed = true;
            } catch (NumberFormatException ignored) {}
        }

        // This is also the path for exactly three or four arguments, where trailing numbers stay
        // part of the reason text.
        if (!coordsParsed) {
            Location loc = player.getLocation();
            locX = loc.getX();
            locY = loc.getY();
            locZ = loc.getZ();
            reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        final String world = player.getWorld().getName();
        if (reason == null || reason.trim().isEmpty()) {
            player.sendMessage(getLocale("report-usage"));
            return true;
        }

        if (reportManager.createReport(player, targetName, reason, locX, locY, locZ, world)) {
            player.sendMessage(ChatColor.GREEN + getLocale("report-created"));
        }
        return true;
    }

    /**
     * The usage list, the switch and the unknown-subcommand hint each show a sender only the
     * subcommands its permissions allow. stats runs for moderate or admin, although the usage text
     * and the hint list it only when the sender has the moderate permission.
     */
    private boolean handleRcvCommand(CommandSender sender, String[] args) {
        boolean hasAdmin    = sender.hasPermission("reportcheckview.admin");
        boolean hasUpdate   = sender.hasPermission("reportcheckview.update");
        boolean hasModerate = sender.hasPermission("reportcheckview.moderate");

        if (!hasAdmin && !hasUpdate && !hasModerate) {
            sender.sendMessage(ChatColor.RED + getLocale("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "[ReportCheckView] Usage:");
            if (hasAdmin)    sender.sendMessage(ChatColor.AQUA + "  /rcv reload" + ChatColor.GRAY + " — reload configuration");
            if (hasUpdate)   sender.sendMessage(ChatColor.AQUA + "  /rcv update" + ChatColor.GRAY + " — check for updates");
            if (hasModerate) sender.sendMessage(ChatColor.AQUA + "  /rcv stats"  + ChatColor.GRAY + " — show plugin statistics");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload":
                if (!hasAdmin) { sender.sendMessage(ChatColor.RED + getLocale("no-permission")); return true; }
                return handleReloadCommand(sender);
            case "update":
                if (!hasUpdate) { sender.sendMessage(ChatColor.RED + getLocale("no-permission")); return true; }
                return handleUpdateCommand(sender);
            case "stats":
                if (!hasModerate && !hasAdmin) { sender.sendMessage(ChatColor.RED + getLocale("no-permission")); return true; }
                return handleStatsCommand(sender);
            default:
                sender.sendMessage(ChatColor.RED + "[ReportCheckView] Unknown subcommand: " + args[0]);
                sender.sendMessage(ChatColor.YELLOW + "Available: " +
                        (hasAdmin ? "reload " : "") +
                        (hasUpdate ? "update " : "") +
                        (hasModerate ? "stats" : ""));
                return true;
        }
    }

    /**
     * resolved is derived as total minus active rather than read from storage. For example, 40
     * reports with 12 still active report 28 resolved. Check counts fall back to 0 when
     * playerCheck is null.
     */
    private boolean handleStatsCommand(CommandSender sender) {
        String prefix = configManager.getConfig().getString("settings.chat-prefix", "&8[&cRCV&8] &7");
        String p = org.bukkit.ChatColor.translateAlternateColorCodes('&', prefix);

        int total    = reportManager.getReportCount();
        int active   = reportManager.getActiveReportCount();
        int resolved = total - active;
        int today    = reportManager.getResolvedTodayCount();
        int checks   = playerCheck != null ? playerCheck.getActiveChecksCount() : 0;
        int totalChecks = playerCheck != null ? playerCheck.getTotalChecksCount() : 0;

        sender.sendMessage(p + org.bukkit.ChatColor.GOLD + "━━━━━━ ReportCheckView Stats ━━━━━━");
        sender.sendMessage(p + org.bukkit.ChatColor.GRAY + getLocale("stats.total-reports")  + " " + org.bukkit.ChatColor.WHITE + total);
        sender.sendMessage(p + org.bukkit.ChatColor.GREEN + getLocale("stats.active-reports") + " " + org.bukkit.ChatColor.WHITE + active);
        sender.sendMessage(p + org.bukkit.ChatColor.RED + getLocale("stats.resolved-reports") + " " + org.bukkit.ChatColor.WHITE + resolved);
        sender.sendMessage(p + org.bukkit.ChatColor.YELLOW + getLocale("stats.resolved-today") + " " + org.bukkit.ChatColor.WHITE + today);
        sender.sendMessage(p + org.bukkit.ChatColor.AQUA + getLocale("stats.active-checks")  + " " + org.bukkit.ChatColor.WHITE + checks);
        sender.sendMessage(p + org.bukkit.ChatColor.AQUA + getLocale("stats.total-checks")   + " " + org.bukkit.ChatColor.WHITE + totalChecks);
        sender.sendMessage(p + org.bukkit.ChatColor.GOLD + "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        return true;
    }

    private boolean handleReloadCommand(CommandSender sender) {
        // Online admins already got the broadcast from reloadPlugin, so only a non-player sender
        // gets its own message here when the reload succeeds.
        if (!reloadPlugin()) {
            sender.sendMessage(ChatColor.RED + "[ReportCheckView] Reload failed, see the console.");
        } else if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.GREEN + "[ReportCheckView] Plugin reloaded successfully.");
        }
        return true;
    }

    /**
     * The update check and any reply to the sender are left entirely to
     * UpdateChecker.runUpdateCheck.
     */
    private boolean handleUpdateCommand(CommandSender sender) {
        if (updateChecker == null) {
            sender.sendMessage(ChatColor.RED + "[ReportCheckView] UpdateChecker is not initialized.");
            return true;
        }
        updateChecker.runUpdateCheck(sender);
        return true;
    }

    /**
     * Suggestions are limited to the first argument, except for /report, which can also suggest
     * coordinates. Every list goes through filterStartsWith with the word being typed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        switch (cmd.getName().toLowerCase()) {
            case "rcv":
                if (args.length == 1) {
                    List<String> subs = new ArrayList<>();
                    if (sender.hasPermission("reportcheckview.admin"))    subs.add("reload");
                    if (sender.hasPermission("reportcheckview.update"))   subs.add("update");
                    if (sender.hasPermission("reportcheckview.moderate")) subs.add("stats");
                    return filterStartsWith(subs, args[0]);
                }
                return Collections.emptyList();

            // For later /report arguments, the typed word is treated as a coordinate slot. If the
            // two words before it are both numbers, the sender's Z is offered. If only the word
            // right before it is a number, Y is offered. For example, after "Steve fly 10 64"
            // comes the block Z, and after "Steve fly 10" comes the block Y, both truncated to
            // int.
            case "report":
                if (args.length == 1) {
                    return filterStartsWith(getOnlinePlayerNames(), args[0]);
                }
                // Suggest the sender's own Z or Y coordinate after numeric arguments
                if (sender instanceof Player && args.length >= 3) {
                    Player p = (Player) sender;
                    Location loc = p.getLocation();
                    try {
                        Double.parseDouble(args[args.length - 2]);
                        Double.parseDouble(args[args.length - 3]);
                        return filterStartsWith(Collections.singletonList(String.valueOf((int) loc.getZ())), args[args.length - 1]);
                    } catch (NumberFormatException ignored) {
                        try {
                            Double.parseDouble(args[args.length - 2]);
                            return filterStartsWith(Collections.singletonList(String.valueOf((int) loc.getY())), args[args.length - 1]);
                        } catch (NumberFormatException ignored2) {
                        }
                    }
                }
                return Collections.emptyList();

            // Offers online names first, followed by every distinct reported name found in stored
            // reports, resolved ones included. The contains checks keep duplicates out while
            // preserving that order.
            case "reports":
                if (args.length == 1) {

                    List<String> reportedNames = new ArrayList<>();
                    for (Report r : reportManager.getReports().values()) {
                        String name = r.getReported();
                        if (name != null && !reportedNames.contains(name)) {
                            reportedNames.add(name);
                        }
                    }

                    List<String> combined = new ArrayList<>(getOnlinePlayerNames());
                    for (String n : reportedNames) {
                        if (!combined.contains(n)) combined.add(n);
                    }

                    return filterStartsWith(combined, args[0]);
                }
                return Collections.emptyList();

            case "check":
                if (args.length == 1) {
                    return filterStartsWith(getOnlinePlayerNames(), args[0]);
                }
                return Collections.emptyList();

            case "checkend":
                if (args.length == 1) {
                    return filterStartsWith(getOnlinePlayerNames(), args[0]);
                }
                return Collections.emptyList();

            default:
                return Collections.emptyList();
        }
    }

    /**
     * Built fresh on each call in the server's iteration order.
     */
    private List<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
        return names;
    }

    /**
     * Matching ignores case but returns the original spelling. An empty prefix returns the given
     * list itself, not a filtered copy.
     */
    private List<String> filterStartsWith(List<String> list, String prefix) {
        if (prefix.isEmpty()) return list;
        List<String> result = new ArrayList<>();
        for (String s : list) if (s.toLowerCase().startsWith(prefix.toLowerCase())) result.add(s);
        return result;
    }

    /**
     * Falls back to a red error string when the locale manager is missing or throws, so callers
     * always get a non-null text to send.
     */
    private String getLocale(String key) {
        try {
            return localeManager != null ? localeManager.getMessage(key) : "§c[Locale error]";
        } catch (Exception e) {
            return "§c[Locale error]";
        }
    }

    /**
     * After reloadPlugin, these return the new instances, except the config and locale managers,
     * which stay the same objects. A reference fetched earlier still points to the pre-reload
     * component.
     */
    public ReportManager getReportManager() { return reportManager; }
    public LocaleManager getLocaleManager() { return localeManager; }
    public ConfigManager getConfigManager() { return configManager; }
    public PlayerCheck  getPlayerCheck()  { return playerCheck; }
    public TelegramBotManager getTelegramBotManager() { return telegramBotManager; }
    public DiscordBotManager getDiscordBotManager() { return discordBotManager; }

    /**
     * Writes each banner line through the plugin logger at info level, with the descriptor version
     * added to the last art line.
     */
    private void printBanner() {
        final String version = getDescription().getVersion();
        final String[] lines = {
                " ",
                "  ██████╗   ██████╗  ██╗   ██╗",
                "  ██╔══██╗ ██╔════╝  ██║   ██║",
                "  ██████╔╝ ██║       ██║   ██║",
                "  ██╔══██╗ ██║       ╚██╗ ██╔╝",
                "  ██║  ██║ ╚██████╗   ╚████╔╝ ",
                "  ╚═╝  ╚═╝  ╚═════╝    ╚═══╝   ReportCheckView v" + version,
                " ",
                "  [ Storage | Locale | Update Checker | Telegram ]",
                "  Author: SampleDev | t.me/SampleChannel",
                " "
        };
        for (String line : lines) getLogger().info(line);
    }
}
