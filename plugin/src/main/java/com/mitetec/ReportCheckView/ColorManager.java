package com.mitetec.ReportCheckView;

import org.bukkit.ChatColor;

/**
 * Turns the '&' colour codes of locale and config texts into section codes.
 */
public final class ColorManager {

    private ColorManager() {
    }

    public static String format(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }
}
