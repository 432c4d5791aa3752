/*
 * Runs moderator checks of players: each check pairs one moderator with one target through two
 * mirror maps, and startCheck refuses a target already under check or a moderator already running
 * one. startCheck validates and records the pair, starts a repeating title task on the target, and
 * notifies the pair, staff with the moderate permission and the enabled Telegram and Discord
 * managers. endCheck and the quit listener undo that same state. While a pair is active, the chat
 * listener turns both players' public chat into a private exchange, and the command listener
 * blocks the target's commands except /msg, /tell and /r. Work that touches players is handed to
 * SchedulerCompat.
 */
package com.mitetec.ReportCheckView;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerCheck implements Listener {

    private final Main plugin;
    /**
     * Kept in step with moderators: startCheck adds to both maps, and endCheckInternal and
     * onPlayerQuit remove from both. Concurrent maps are used because onPlayerChat reads them from
     * the async chat thread.
     */
    private final Map<UUID, UUID> checkedPlayers = new ConcurrentHashMap<>();  // target -> moderator
    private final Map<UUID, UUID> moderators = new ConcurrentHashMap<>();  // moderator -> target
    /**
     * Repeating title tasks keyed by target UUID. An entry exists only while its task should run,
     * and cancelTasks both removes and cancels it.
     */
    private final Map<UUID, SchedulerCompat.TaskHandle> titleTasks = new ConcurrentHashMap<>();
    /**
     * Counts accepted starts since this instance was built. Ending a check never lowers it, unlike
     * getActiveChecksCount.
     */
    private int totalChecks = 0;

    public PlayerCheck(Main plugin) {
        this.plugin = plugin;
        // Registration happens in the constructor, so the event handlers below are live as soon as
        // an instance exists.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public int getTotalChecksCount() {
        return totalChecks;
    }

    public int getActiveChecksCount() {
        // Each active check holds exactly one checkedPlayers entry, so this equals the number of
        // running pairs.
        return checkedPlayers.size();
    }

    /**
     * The guards run in order (self-check, target already checked, moderator already busy), and
     * each sends its own message and returns false before any state changes. Names of the other
     * party come from the offline-player record and fall back to "Unknown" when that name is null.
     */
    public boolean startCheck(Player moderator, Player target) {
        if (moderator.equals(target)) {
            moderator.sendMessage(ColorManager.format(plugin.getLocaleManager().getMessage("check.self-check")));
            return false;
        }

        if (checkedPlayers.containsKey(target.getUniqueId())) {
            UUID existingModerator = checkedPlayers.get(target.getUniqueId());
            String existingModeratorName = Bukkit.getOfflinePlayer(existingModerator).getName();
            if (existingModeratorName == null) existingModeratorName = "Unknown";
            String msg = plugin.getLocaleManager().getMessage("check.already-checked")
                .replace("%target%", target.getName())
                .replace("%moderator%", existingModeratorName);
            moderator.sendMessage(ColorManager.format(msg));
            return false;
        }

        if (moderators.containsKey(moderator.getUniqueId())) {
            UUID existingTarget = moderators.get(moderator.getUniqueId());
            String existingTargetName = Bukkit.getOfflinePlayer(existingTarget).getName();
            if (existingTargetName == null) existingTargetName = "Unknown";
            String msg = plugin.getLocaleManager().getMessage("check.already-checking")
                .replace("%target%", existingTargetName);
            moderator.sendMessage(ColorManager.format(msg));
            return false;
        }

        // Counted only after every guard has passed, so rejected attempts never count.
        totalChecks++;

        String chatWarning = plugin.getLocaleManager().getMessage("check.chat-warning")
            .replace("%moderator%", moderator.getName());
        target.sendMessage(ColorManager.format(chatWarning));

        // Notify about private chat
        String privateChatEnabled = plugin.getLocaleManager().getMessage("check.private-chat-enabled");
        target.sendMessage(ColorManager.format(privateChatEnabled));

        // The config value is in seconds and is turned into ticks at 20 per second, so the default
        // 5 gives a period of 100 ticks.
        long interval = plugin.getConfigManager().getConfig().getInt("check.title-update-interval", 5) * 20L;
        UUID targetId = target.getUniqueId();
        
        // FOLIA: Use entity scheduler for player-specific task
        SchedulerCompat.TaskHandle task = SchedulerCompat.runForEntityTimer(plugin, target, () -> {
            Player currentTarget = Bukkit.getPlayer(targetId);
            if (currentTarget != null && currentTarget.isOnline()) {
                sendTitles(currentTarget, moderator);
            } else {
                cancelTasks(targetId);
            }
        }, 0L, interval);

        // Both directions of the pair are recorded together, so lookups by target (commands, chat)
        // and by moderator (endCheck) agree.
        checkedPlayers.put(targetId, moderator.getUniqueId());
        moderators.put(moderator.getUniqueId(), targetId);
        titleTasks.put(targetId, task);
        
        // The broadcast goes to every online holder of reportcheckview.moderate, which can include
        // the moderator.
        notifyStaff(moderator, target);
        
        String startedMsg = plugin.getLocaleManager().getMessage("check.started")
            .replace("%target%", target.getName());
        moderator.sendMessage(ColorManager.format(startedMsg));
        moderator.sendMessage(ColorManager.format(privateChatEnabled));
        
        if (plugin.getTelegramBotManager().isEnabled()) {
            plugin.getTelegramBotManager().sendCheckStartNotification(moderator.getName(), target.getName());
        }
        
        // The Discord manager can be null, so it is null-checked before isEnabled.
        if (plugin.getDiscordBotManager() != null && plugin.getDiscordBotManager().isEnabled()) {
            plugin.getDiscordBotManager().sendCheckStartNotification(moderator.getName(), target.getName());
        }
        
        return true;
    }

    /**
     * Title and subtitle are rebuilt on every run from the locale. The timing is 0 fade-in, 80
     * ticks shown and 0 fade-out, so with the default 100-tick period the title is gone for 20
     * ticks before the next run.
     */
    private void sendTitles(Player target, Player moderator) {
        String title = plugin.getLocaleManager().getMessage("check.target-title");
        String subtitle = plugin.getLocaleManager().getMessage("check.target-subtitle")
                .replace("%moderator%", moderator.getName());

        String formattedTitle = ColorManager.format(title);
        String formattedSubtitle = ColorManager.format(subtitle);
        
        target.sendTitle(formattedTitle, formattedSubtitle, 0, 80, 0);
    }

    /**
     * Ends whatever check this moderator is running, found through the moderator-to-target map.
     */
    public boolean endCheck(Player moderator) {
        UUID targetId = moderators.get(moderator.getUniqueId());
        if (targetId == null) {
            moderator.sendMessage(ColorManager.format(plugin.getLocaleManager().getMessage("check.not-checking")));
            return false;
        }

        return endCheckInternal(moderator, targetId);
    }

    /**
     * Succeeds only when this moderator owns the target's check. Otherwise, including when the
     * target is not checked at all, the not-checked message is sent.
     */
    public boolean endCheck(Player moderator, Player target) {
        UUID targetId = target.getUniqueId();
        UUID moderatorId = checkedPlayers.get(targetId);

        if (moderatorId == null || !moderatorId.equals(moderator.getUniqueId())) {
            String msg = plugin.getLocaleManager().getMessage("check.not-checked")
                    .replace("%target%", target.getName());
            moderator.sendMessage(ColorManager.format(msg));
            return false;
        }

        return endCheckInternal(moderator, targetId);
    }

    private boolean endCheckInternal(Player moderator, UUID targetId) {
        // The repeating task is cancelled first so a later run cannot replace the end title sent
        // below.
        cancelTasks(targetId);

        Player target = Bukkit.getPlayer(targetId);
        // Messages and titles for the target are sent only if the target is online, but the pair
        // is still removed below either way.
        if (target != null && target.isOnline()) {
            String endChatMsg = plugin.getLocaleManager().getMessage("check.end-chat-message");
            target.sendMessage(ColorManager.format(endChatMsg));
            
            String privateChatDisabled = plugin.getLocaleManager().getMessage("check.private-chat-disabled");
            target.sendMessage(ColorManager.format(privateChatDisabled));
            
            String endTitle = ColorManager.format(plugin.getLocaleManager().getMessage("check.end-title"));
            String endSubtitle = ColorManager.format(plugin.getLocaleManager().getMessage("check.end-subtitle"));

            target.sendTitle(endTitle, endSubtitle, 0, 80, 0);
            // FOLIA: Use entity scheduler for delayed clear
            SchedulerCompat.runForEntity(plugin, target, () -> {
                if (target.isOnline()) {
                    target.sendTitle("", "", 0, 1, 0);
                }
            }, 100L);
        }

        checkedPlayers.remove(targetId);
        moderators.remove(moderator.getUniqueId());

        // The name comes from the offline-player record so the ended message still works after the
        // target has left.
        String targetName = Bukkit.getOfflinePlayer(targetId).getName();
        if (targetName == null) targetName = "Unknown";

        String endedMsg = plugin.getLocaleManager().getMessage("check.ended")
                .replace("%target%", targetName);
        moderator.sendMessage(ColorManager.format(endedMsg));
        moderator.sendMessage(ColorManager.format(plugin.getLocaleManager().getMessage("check.private-chat-disabled")));
        
        if (plugin.getTelegramBotManager().isEnabled()) {
            plugin.getTelegramBotManager().sendCheckEndNotification(moderator.getName(), targetName);
        }
        
        if (plugin.getDiscordBotManager() != null && plugin.getDiscordBotManager().isEnabled()) {
            plugin.getDiscordBotManager().sendCheckEndNotification(moderator.getName(), targetName);
        }
        return true;
    }

    private void cancelTasks(UUID targetId) {
        // The entry is removed before it is cancelled, so a second call for the same UUID finds
        // nothing and does nothing. This lets the task itself, endCheckInternal and onPlayerQuit
        // all call it.
        SchedulerCompat.TaskHandle task = titleTasks.remove(targetId);
        if (task != null) {
            task.cancel();
        }
    }

    private void notifyStaff(Player moderator, Player target) {
        String message = plugin.getLocaleManager().getMessage("check.moderator-message")
                .replace("%moderator%", moderator.getName())
                .replace("%target%", target.getName());

        String formattedMessage = ColorManager.format(message);
        
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("reportcheckview.moderate"))
                .forEach(p -> p.sendMessage(formattedMessage));
    }

    /**
     * Applies only to targets; moderators' commands pass untouched.
     */
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (checkedPlayers.containsKey(player.getUniqueId())) {
            // Only the first word, lowercased, is compared. For example "/MSG name hi" becomes
            // "/msg" and is allowed, while "/minecraft:msg" does not match and is cancelled.
            String command = event.getMessage().split(" ")[0].toLowerCase();
            if (!command.equals("/msg") && !command.equals("/tell") && !command.equals("/r")) {
                event.setCancelled(true);
                player.sendMessage(ColorManager.format(plugin.getLocaleManager().getMessage("check.warning")));
            }
        }
    }

    /**
     * The target branch is tested first, so a player who is both a target and a moderator has
     * their chat sent only to their own moderator.
     */
    @EventHandler
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        if (checkedPlayers.containsKey(playerId)) {
            // Cancelling keeps the message out of public chat. Delivery then happens only through
            // the scheduled sends below.
            event.setCancelled(true);
            UUID moderatorId = checkedPlayers.get(playerId);
            // Serialising to plain text drops any formatting the sender used before the message
            // enters the format.
            String message = PlainTextComponentSerializer.plainText().serialize(event.message());

            String privateChatFormat = plugin.getConfigManager().getConfig().getString("check.private-chat-format", "&7[Private] %player%: %message%");
            // Colour codes are translated in the format before the message is inserted, so '&'
            // codes the player types stay literal. With the default format and message "hi", the
            // result is "§7[Private] <sender name>: hi".
            String formattedMessage = ChatColor.translateAlternateColorCodes('&', privateChatFormat)
                    .replace("%player%", player.getName())
                    .replace("%message%", message);

            Component formattedComponent = LegacyComponentSerializer.legacySection().deserialize(formattedMessage);

            // FOLIA: Use entity scheduler for player messages
            SchedulerCompat.runForEntity(plugin, player, () -> player.sendMessage(formattedComponent), 0L);
            
            // FOLIA: Use global scheduler for cross-player operations
            SchedulerCompat.runGlobal(plugin, () -> {
                // When the moderator is offline, the sender is told instead. The pair itself is
                // left in place.
                Player moderator = Bukkit.getPlayer(moderatorId);
                if (moderator != null && moderator.isOnline()) {
                    SchedulerCompat.runForEntity(plugin, moderator, () -> moderator.sendMessage(formattedComponent), 0L);
                } else {
                    SchedulerCompat.runForEntity(plugin, player, () -> player.sendMessage(ColorManager.format(
                            plugin.getLocaleManager().getMessage("check.moderator-offline"))), 0L);
                }
            }, 0L);
        } else if (moderators.containsKey(playerId)) {
            // Mirror of the target branch: the moderator's chat goes only to their target, with
            // the same format and echo.
            event.setCancelled(true);
            UUID targetId = moderators.get(playerId);
            String message = PlainTextComponentSerializer.plainText().serialize(event.message());

            String privateChatFormat = plugin.getConfigManager().getConfig().getString("check.private-chat-format", "&7[Private] %player%: %message%");
            String formattedMessage = ChatColor.translateAlternateColorCodes('&', privateChatFormat)
                    .replace("%player%", player.getName())
                    .replace("%message%", message);

            Component formattedComponent = LegacyComponentSerializer.legacySection().deserialize(formattedMessage);

            // FOLIA: Use entity scheduler for player messages
            SchedulerCompat.runForEntity(plugin, player, () -> player.sendMessage(formattedComponent), 0L);
            
            // FOLIA: Use global scheduler for cross-player operations
            SchedulerCompat.runGlobal(plugin, () -> {
                // When the target is offline, the moderator is told instead, and the pair is kept.
                Player target = Bukkit.getPlayer(targetId);
                if (target != null && target.isOnline()) {
                    SchedulerCompat.runForEntity(plugin, target, () -> target.sendMessage(formattedComponent), 0L);
                } else {
                    SchedulerCompat.runForEntity(plugin, player, () -> player.sendMessage(ColorManager.format(
                            plugin.getLocaleManager().getMessage("check.target-offline"))), 0L);
                }
            }, 0L);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Cancels the title task keyed by the quitting player's UUID, which exists only if that
        // player is a target.
        cancelTasks(playerId);

        if (checkedPlayers.containsKey(playerId)) {
            // The value returned by remove is used, and checked for null, in case the entry was
            // removed between containsKey and remove.
            UUID moderatorId = checkedPlayers.remove(playerId);
            if (moderatorId != null) {
                moderators.remove(moderatorId);
                // The moderator may already be offline. In that case the name for the
                // notifications comes from the offline-player record, or "Unknown".
                Player moderator = Bukkit.getPlayer(moderatorId);
                String targetName = player.getName();

                if (moderator != null && moderator.isOnline()) {
                    String playerLeftMsg = plugin.getLocaleManager().getMessage("check.player-left")
                            .replace("%target%", targetName);
                    moderator.sendMessage(ColorManager.format(playerLeftMsg));

                    String autoEndedMsg = plugin.getLocaleManager().getMessage("check.auto-ended");
                    moderator.sendMessage(ColorManager.format(autoEndedMsg));
                    moderator.sendMessage(ColorManager.format(plugin.getLocaleManager().getMessage("check.private-chat-disabled")));
                }

                if (plugin.getTelegramBotManager() != null && plugin.getTelegramBotManager().isEnabled()) {
                    String modName = moderator != null ? moderator.getName() : Bukkit.getOfflinePlayer(moderatorId).getName();
                    if (modName == null) modName = "Unknown";
                    plugin.getTelegramBotManager().sendCheckEndNotification(modName, targetName);
                }

                if (plugin.getDiscordBotManager() != null && plugin.getDiscordBotManager().isEnabled()) {
                    String modName = moderator != null ? moderator.getName() : Bukkit.getOfflinePlayer(moderatorId).getName();
                    if (modName == null) modName = "Unknown";
                    // Discord gets a separate player-left notification, while Telegram receives
                    // the ordinary end notification.
                    plugin.getDiscordBotManager().sendPlayerLeftCheckNotification(modName, targetName);
                }
                
                // The configured quit action runs only when a target leaves.
                handleQuitDuringCheck(targetName);
            }
        }
        if (moderators.containsKey(playerId)) {
            // When the moderator quits, the pair and the target's title task are removed, and no
            // quit action is run. A moderator who was also being checked ends both checks.
            UUID targetId = moderators.remove(playerId);
            if (targetId != null) {
                checkedPlayers.remove(targetId);
                cancelTasks(targetId);

                Player target = Bukkit.getPlayer(targetId);
                if (target != null && target.isOnline()) {
                    target.sendMessage(ColorManager.format(plugin.getLocaleManager().getMessage("check.moderator-left")));
                    String autoEndedMsg = plugin.getLocaleManager().getMessage("check.auto-ended");
                    target.sendMessage(ColorManager.format(autoEndedMsg));
                    target.sendMessage(ColorManager.format(plugin.getLocaleManager().getMessage("check.private-chat-disabled")));
                }
            }
        }
    }

    private void handleQuitDuringCheck(String targetName) {
        // The action is lowercased and trimmed, so " BAN " matches "ban". Any unknown value falls
        // through to doing nothing.
        String action = plugin.getConfigManager().getConfig().getString("check.quit-action", "nothing").toLowerCase().trim();

        switch (action) {
            case "tempban":
            // "tempban" and "ban" both run the same configured command. Only the %player%
            // placeholder is filled, with the target's name.
            case "ban":
                String command = plugin.getConfigManager().getConfig()
                        .getString("check.quit-command", "ban %player% Left during check")
                        .replace("%player%", targetName);
                // FOLIA: Use global scheduler for console commands
                SchedulerCompat.runGlobal(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command), 0L);
                plugin.getLogger().info("[PlayerCheck] Quit-action executed for " + targetName + ": " + command);
                break;
            case "nothing":
            default:
                break;
        }
    }

    public boolean isBeingChecked(UUID playerId) {
        return checkedPlayers.containsKey(playerId);
    }

    public UUID getModeratorForTarget(UUID targetId) {
        // Returns null when the player is not under check.
        return checkedPlayers.get(targetId);
    }
}
