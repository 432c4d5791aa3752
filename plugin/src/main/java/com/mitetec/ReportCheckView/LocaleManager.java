/*
 * Loads the message file for the language set in config.yml and returns message text by key. On
 * first use, loadLocales copies the bundled messages/<lang>.yml into the data folder. It then
 * fills the shared locale, localeFile and currentLanguage fields that getMessage and later reloads
 * rely on. Before any load the locale field is null, and getMessage then falls into its catch and
 * returns the generic error text.
 */
package com.mitetec.ReportCheckView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class LocaleManager {
    private final JavaPlugin plugin;
    private YamlConfiguration locale;
    private File localeFile;
    private String currentLanguage;

    public LocaleManager(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin cannot be null");
    }

    public boolean loadLocales() {
        try {
            // The language is read through JavaPlugin.getConfig(), not through ConfigManager, after
            // rereading config.yml so a reload picks up a changed language. When the key is absent
            // it falls back to "en".
            plugin.reloadConfig();
            String lang = plugin.getConfig().getString("settings.locale", "en");
            this.currentLanguage = lang;

            // For a language value of "pl" this resolves to messages/pl.yml inside the data
            // folder. The value is not checked here against the list ConfigManager allows.
            localeFile = new File(plugin.getDataFolder(), "messages/" + lang + ".yml");

            File messagesDir = localeFile.getParentFile();
            // mkdirs also creates a missing data folder, so the later Files.copy has a parent
            // directory to write into.
            if (!messagesDir.exists()) {
                messagesDir.mkdirs();
            }

            if (!localeFile.exists()) {
                try (InputStream in = plugin.getResource("messages/" + lang + ".yml")) {
                    if (in != null) {
                        Files.copy(in, localeFile.toPath());
                        plugin.getLogger().info("New language file created: " + lang + ".yml");
                    } else {
                        plugin.getLogger().severe("Language file not found in resources: " + lang + ".yml");
                        return false;
                    }
                }
            }

            // The locale field is set before the key check, so a file that fails the check below
            // still serves the keys it does contain.
            locale = YamlConfiguration.loadConfiguration(localeFile);

            String[] requiredKeys = {
                    "report-usage", "no-permission", "only-players",
                    "player-not-found", "report-created", "new-report"
            };

            // Only these six keys are checked. The first missing one is logged and ends the load
            // with false, so any further missing keys go unreported.
            for (String key : requiredKeys) {
                if (!locale.contains(key)) {
                    plugin.getLogger().warning("The language file is missing a key: " + key);
                    return false;
                }
            }

            return true;

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error loading language file", e);
            return false;
        }
    }

    /**
     * A missing key yields a visible red placeholder such as "§c[Missing locale: foo]" instead of
     * null, so callers can send the result directly.
     */
    public String getMessage(String key) {
        try {
            String message = locale.getString(key);
            if (message != null) {
                return message;
            } else {
                plugin.getLogger().warning("Localization key not found: " + key);
                return "§c[Missing locale: " + key + "]";
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting localization for key: " + key, e);
            return "§c[Locale error]";
        }
    }

    public void reloadLocales() {
        // The boolean from loadLocales is discarded, so a failed reload shows up only in the log.
        loadLocales();
    }
}
