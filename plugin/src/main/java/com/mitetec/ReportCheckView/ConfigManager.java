/*
 * Creates config.yml in the plugin data folder from the bundled copy when it is absent, loads it,
 * and checks it for required keys and allowed values. Both loadConfigs and reloadConfig read the
 * file into the shared config field and then run validateConfig, which logs every problem it finds
 * instead of stopping at the first. getConfig returns null until one of them has loaded the file.
 */
package com.mitetec.ReportCheckView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    private final JavaPlugin plugin;
    private YamlConfiguration config;
    private File configFile;

    /**
     * Paths that must be present; validateConfig logs a separate error for each one that is
     * missing.
     */
    private final List<String> REQUIRED_SETTINGS = Arrays.asList(
            "settings.locale",
            "storage.auto-save.enabled",
            "storage.auto-save.interval",
            "gui.items-per-page",
            "check.notify-staff"
    );

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin cannot be null");
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }

    /**
     * Returns false when the bundled resource is absent, when validation fails, or on any
     * exception. The config field is assigned before validation, so a file that fails the checks
     * is still what getConfig returns.
     */
    public boolean loadConfigs() {
        try {
            if (!configFile.exists()) {
                try (InputStream in = plugin.getResource("config.yml")) {
                    if (in != null) {
                        Files.copy(in, configFile.toPath());
                        plugin.getLogger().info("\u0421The new config.yml was created");
                    } else {
                        plugin.getLogger().severe("Not found config.yml In the resources of the plugin!");
                        return false;
                    }
                }
            }

            config = YamlConfiguration.loadConfiguration(configFile);
            return validateConfig();

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, " loading error config.yml", e);
            return false;
        }
    }

    private boolean validateConfig() {
        // A flag is used instead of returning early, so one pass reports every missing or bad
        // setting.
        boolean isValid = true;

        for (String path : REQUIRED_SETTINGS) {
            if (!config.contains(path)) {
                plugin.getLogger().severe("Missing mandatory setting: " + path);
                isValid = false;
            }
        }

        // The value is only checked when the key exists, because a missing key was already
        // reported above; for example "de" is rejected.
        if (config.contains("settings.locale")) {
            String locale = config.getString("settings.locale");
            if (!Arrays.asList("ru", "en", "uk", "pl").contains(locale)) {
                plugin.getLogger().severe("Invalid language: " + locale + ". Acceptable: ru, en, uk pl");
                isValid = false;
            }
        }

        if (config.contains("storage.auto-save.interval")) {
            // A value such as 0 or -5 fails the check and makes the whole config invalid.
            int interval = config.getInt("storage.auto-save.interval");
            if (interval <= 0) {
                plugin.getLogger().severe("The autosave interval should be\n\n > 0 (indicated: " + interval + ")");
                isValid = false;
            }
        }

        return isValid;
    }

    public YamlConfiguration getConfig() {
        return config;
    }

    /**
     * Unlike loadConfigs, this does not recreate a missing file and returns no result. The newly
     * read config replaces the old one even when validation fails.
     */
    public void reloadConfig() {
        try {
            this.config = YamlConfiguration.loadConfiguration(configFile);
            if (validateConfig()) {
                plugin.getLogger().info("Configuration has been reloaded.");
            } else {
                plugin.getLogger().severe("The config contains errors! Correct config.yml");
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error reloading config", e);
        }
    }
}
