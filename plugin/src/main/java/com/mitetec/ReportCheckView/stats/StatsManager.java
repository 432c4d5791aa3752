package com.mitetec.ReportCheckView.stats;

import com.mitetec.ReportCheckView.Main;

/**
 * Holds the plugin for statistics; /rcv stats reads its figures from ReportManager and
 * PlayerCheck.
 */
public class StatsManager {

    private final Main plugin;

    public StatsManager(Main plugin) {
        this.plugin = plugin;
    }
}
