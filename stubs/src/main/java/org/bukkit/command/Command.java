// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.command;

import java.util.List;

/** A command: its name, usage text, aliases and the permission it requires (null for none). */
public abstract class Command {

    private final String name;
    private final String usage;
    private final List<String> aliases;
    private String permission;

    protected Command(String name, String usage, List<String> aliases) {
        this.name = name;
        this.usage = usage;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
