// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.plugin;

import java.util.Map;

/** The name, main class and version read from a plugin.yml. */
public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;

    public PluginDescriptionFile(Map<?, ?> yml) {
        this.name = String.valueOf(yml.get("name"));
        this.main = String.valueOf(yml.get("main"));
        this.version = String.valueOf(yml.get("version"));
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }
}
