package com.mitetec.ReportCheckView;

import com.mitetec.ReportCheckView.gui.ReportGUI;

import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry point. It loads config and locale, builds the components and routes all five
 * commands through onCommand.
 */
public class Main extends JavaPlugin {
    private ReportManager reportManager;
    private LocaleManager localeManager;
    private ConfigManager configManager;
    private ReportGUI reportGUI;
    private PlayerCheck playerCheck;
    private BukkitTask autoSaveTask;
    private boolean isReloading = false;

    @Override
    public void onEnable() {
        // Runs before anything else is created, so an unsupported server leaves every field unset.
        if (isUnsupportedVersion()) {
            getLogger().severe("=============== REPORTCHECKVIEW ===============");
            getLogger().severe("This plugin does not support Minecraft 1.17 and above!");
            getLogger().severe("Please use version 1.12-1.16.5");
            getLogger().severe("===============================================");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        try {
            getLogger().info("=== Initializing ReportCheckView v" + getDescription().getVersion() + " ===");

            if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
                getLogger().severe("Failed to create plugin folder!");
                setEnabled(false);
                return;
            }

            this.configManager = new ConfigManager(this);
            this.localeManager = new LocaleManager(this);

            if (!loadConfigurations()) {
                setEnabled(false);
                return;
            }

            initializeComponents();

            registerCommands();

            startAutoSave();

            getLogger().info("Plugin successfully enabled");

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Critical error during enable:", e);
            setEnabled(false);
        }
    }

    /**
     * Reads the version from the server implementation package name. For
     * "org.bukkit.craftbukkit.v1_16_R3", segment 3 is "v1_16_R3", which gives major 1 and minor
     * 16, so this returns false. Any parse failure counts as unsupported and disables the plugin.
     */
    private boolean isUnsupportedVersion() {
        try {
            String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
            String[] parts = version.substring(1).split("_");
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);

            return major > 1 || (major == 1 && minor >= 17);
        } catch (Exception e) {
            getLogger().warning("Failed to detect server version!");
            return true;
        }
    }

    private boolean loadConfigurations() {
        // Config must load first, because LocaleManager picks its language from settings.locale.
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

    private void initializeComponents() {
        // Built only after locales load, because ReportGUI receives localeManager and PlayerCheck
        // reads messages from it. PlayerCheck registers itself as a listener in its constructor.
        this.reportManager = new ReportManager(this);
        this.reportGUI = new ReportGUI(this, reportManager, localeManager);
        this.playerCheck = new PlayerCheck(this);

        if (reportManager == null || reportGUI == null || playerCheck == null) {
            throw new IllegalStateException("Failed to initialize plugin components");
        }
    }

    private void registerCommands() {
        try {
            // getCommand returns null for a command not declared in plugin.yml. The resulting
            // exception is logged, and the commands after it stay unregistered.
            Objects.requireNonNull(getCommand("reports")).setExecutor(this);
            Objects.requireNonNull(getCommand("check")).setExecutor(this);
            Objects.requireNonNull(getCommand("report")).setExecutor(this);
            Objects.requireNonNull(getCommand("rcv-reload")).setExecutor(this);
            Objects.requireNonNull(getCommand("checkend")).setExecutor(this);
        } catch (Exception e) {
            getLogger().severe("Command registration error: " + e.getMessage());
        }
    }

    private void startAutoSave() {
        // Cancel any previous timer so a reload never leaves two auto-save tasks running.
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }

        int interval = configManager.getConfig().getInt("storage.auto-save.interval", 15);
        if (interval > 0) {
            // There are 20 ticks per second, so the default of 15 minutes gives 20 * 60 * 15 =
            // 18000 ticks. The first save comes one full interval after start. A value of 0 or
            // less schedules nothing.
            long ticks = 20L * 60 * interval;
            autoSaveTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
                if (reportManager != null) {
                    reportManager.saveReports();
                    getLogger().info("Auto-saved reports");
                }
            }, ticks, ticks);
        }
    }

    @Override
    public void onDisable() {
        try {
            // Skip the save while reloadPlugin runs, since reloadPlugin has already saved.
            if (!isReloading && reportManager != null) {
                reportManager.saveReports();
            }
            HandlerList.unregisterAll(this);
            getLogger().info("Plugin disabled and data saved");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error during disable", e);
        }
    }

    public void reloadPlugin() {
        // Cleared in finally, so the flag is true only while this method runs, even when it
        // throws.
        isReloading = true;
        try {
            if (reportManager != null) {
                reportManager.saveReports();
            }

            // Removes every listener of this plugin, including the old PlayerCheck.
            // initializeComponents then creates a new PlayerCheck with empty maps, so checks in
            // progress are not carried over. If loading fails below, the method returns before the
            // components are rebuilt.
            HandlerList.unregisterAll(this);

            if (!loadConfigurations()) {
                return;
            }

            initializeComponents();
            startAutoSave();

            getLogger().info("Configs reloaded successfully");
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("reportcheckview.admin"))
                    .forEach(p -> p.sendMessage(ChatColor.GREEN + "[ReportCheckView] Plugin reloaded"));

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error during reload", e);
        } finally {
            isReloading = false;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        try {
            if (sender == null || cmd == null) return false;

            switch (cmd.getName().toLowerCase()) {
                case "reports":
                    return handleReportsCommand(sender);
                case "check":
                    return handleCheckCommand(sender, args);
                case "report":
                    return handleReportCommand(sender, args);
                case "rcv-reload":
                    return handleReloadCommand(sender);
                case "checkend":
                    return handleCheckEndCommand(sender, args);
                default:
                    return false;
            }
        } catch (Exception e) {
            // Returning true keeps Bukkit from also sending the usage text from plugin.yml.
            getLogger().log(Level.SEVERE, "Command error " + cmd.getName(), e);
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + "Command execution error");
            }
            return true;
        }
    }

    private boolean handleReportsCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(getLocale("only-players"));
            return true;
        }

        if (!sender.hasPermission("reportcheckview.moderate")) {
            sender.sendMessage(ChatColor.RED + getLocale("no-permission"));
            return true;
        }

        Player player = (Player) sender;
        reportGUI.openReportsList(player, 1);
        return true;
    }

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

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            moderator.sendMessage(getLocale("player-offline"));
            return true;
        }

        return playerCheck.startCheck(moderator, target);
    }

    private boolean handleCheckEndCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(getLocale("only-players"));
            return true;
        }

        if (!sender.hasPermission("reportcheckview.check")) {
            sender.sendMessage(ChatColor.RED + getLocale("no-permission"));
            return true;
        }

        Player moderator = (Player) sender;

        // With a name, only a check this moderator started is ended. Without one, the moderator's
        // own check is ended.
        if (args.length > 0) {
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                moderator.sendMessage(getLocale("player-not-found"));
                return true;
            }
            return playerCheck.endCheck(moderator, target);
        }

        return playerCheck.endCheck(moderator);
    }

    private boolean handleReportCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(getLocale("only-players"));
            return true;
        }

        Player player = (Player) sender;
        // Needs a target name plus at least one word of reason. "/report Steve fly hack" gives the
        // reason "fly hack".
        if (args.length < 2) {
            player.sendMessage(getLocale("report-usage"));
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(getLocale("player-not-found"));
            return true;
        }

        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        reportManager.createReport(player, target, reason);
        player.sendMessage(ChatColor.GREEN + getLocale("report-created"));
        return true;
    }

    private boolean handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("reportcheckview.admin")) {
            sender.sendMessage(ChatColor.RED + getLocale("no-permission"));
            return true;
        }

        reloadPlugin();
        sender.sendMessage(ChatColor.GREEN + "ReportCheckView reloaded");
        return true;
    }

    private String getLocale(String key) {
        try {
            // Falls back to a fixed string when a command arrives before the locale manager
            // exists.
            return localeManager != null ? localeManager.getMessage(key) : "§c[Locale error]";
        } catch (Exception e) {
            return "§c[Locale error]";
        }
    }

    public ReportManager getReportManager() { return reportManager; }
    public LocaleManager getLocaleManager() { return localeManager; }
    public ConfigManager getConfigManager() { return configManager; }
}
