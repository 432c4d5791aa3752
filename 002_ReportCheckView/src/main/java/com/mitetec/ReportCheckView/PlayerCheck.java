package com.mitetec.ReportCheckView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tracks live checks. checkedPlayers maps target to moderator and moderators maps moderator to
 * target. Both maps must change together, so each player is in at most one check on either side.
 */
public class PlayerCheck implements Listener {
    private final Main plugin;
    private final Map<UUID, UUID> checkedPlayers = new HashMap<>();
    private final Map<UUID, UUID> moderators = new HashMap<>();
    private final Map<UUID, BukkitTask> titleTasks = new HashMap<>();
    private final Map<UUID, BukkitTask> endTitleTasks = new HashMap<>();

    public PlayerCheck(Main plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * The enum constant name differs between server versions, so the older name is tried first. If
     * neither name exists, the second valueOf throws.
     */
    private Sound getTitleSound() {
        try {
            return Sound.valueOf("BLOCK_NOTE_PLING");
        } catch (IllegalArgumentException e) {
            return Sound.valueOf("BLOCK_NOTE_BLOCK_PLING");
        }
    }

    public boolean startCheck(Player moderator, Player target) {
        if (moderator.equals(target)) {
            moderator.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("check.self-check"));
            return false;
        }

        if (checkedPlayers.containsKey(target.getUniqueId())) {
            UUID existingModerator = checkedPlayers.get(target.getUniqueId());
            String msg = plugin.getLocaleManager().getMessage("check.already-checked")
                    .replace("%target%", target.getName())
                    .replace("%moderator%", Bukkit.getOfflinePlayer(existingModerator).getName());
            moderator.sendMessage(ChatColor.RED + msg);
            return false;
        }

        if (moderators.containsKey(moderator.getUniqueId())) {
            UUID existingTarget = moderators.get(moderator.getUniqueId());
            String msg = plugin.getLocaleManager().getMessage("check.already-checking")
                    .replace("%target%", Bukkit.getOfflinePlayer(existingTarget).getName());
            moderator.sendMessage(ChatColor.RED + msg);
            return false;
        }

        target.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("check.chat-warning")
                .replace("%moderator%", moderator.getName()));

        // Seconds to ticks: the default of 5 gives 100 ticks between title refreshes. The first
        // title is sent at once (delay 0).
        long interval = plugin.getConfigManager().getConfig().getInt("check.title-update-interval", 5) * 20L;

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            sendTitles(target, moderator);
        }, 0L, interval);

        // The maps are filled only after every rejection above, so a refused start leaves no state
        // or task behind.
        checkedPlayers.put(target.getUniqueId(), moderator.getUniqueId());
        moderators.put(moderator.getUniqueId(), target.getUniqueId());
        titleTasks.put(target.getUniqueId(), task);

        notifyStaff(moderator, target);

        moderator.sendMessage(ChatColor.GREEN + plugin.getLocaleManager().getMessage("check.started")
                .replace("%target%", target.getName()));

        return true;
    }

    private void sendTitles(Player target, Player moderator) {
        // Uses fadeIn 0, stay 80 and fadeOut 0 ticks, so each title shows for 4 seconds.
        target.sendTitle(ChatColor.RED + plugin.getLocaleManager().getMessage("check.target-title"),
                ChatColor.YELLOW + plugin.getLocaleManager().getMessage("check.target-subtitle")
                        .replace("%moderator%", moderator.getName()),
                0, 80, 0);
    }

    public boolean endCheck(Player moderator) {
        UUID targetId = moderators.get(moderator.getUniqueId());
        if (targetId == null) {
            moderator.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("check.not-checking"));
            return false;
        }

        return endCheckInternal(moderator, targetId);
    }

    public boolean endCheck(Player moderator, Player target) {
        UUID targetId = target.getUniqueId();
        UUID moderatorId = checkedPlayers.get(targetId);

        if (moderatorId == null || !moderatorId.equals(moderator.getUniqueId())) {
            moderator.sendMessage(ChatColor.RED +
                    plugin.getLocaleManager().getMessage("check.not-checked")
                            .replace("%target%", target.getName()));
            return false;
        }

        return endCheckInternal(moderator, targetId);
    }

    private boolean endCheckInternal(Player moderator, UUID targetId) {
        // Stop the repeating title first so it cannot overwrite the end title shown below.
        cancelTasks(targetId);

        // The target may be offline. In that case only the maps are cleared, and the moderator
        // still gets the ended message.
        Player target = Bukkit.getPlayer(targetId);
        if (target != null) {
            target.sendMessage(ChatColor.GREEN + plugin.getLocaleManager().getMessage("check.end-chat-message"));

            target.sendTitle(ChatColor.GREEN + plugin.getLocaleManager().getMessage("check.end-title"),
                    ChatColor.YELLOW + plugin.getLocaleManager().getMessage("check.end-subtitle"),
                    0, 80, 0);

            // Clear the end title after a short delay
            BukkitTask endTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // An empty title with a 1-tick stay replaces the end title 100 ticks (5 seconds)
                // after it appeared.
                target.sendTitle("", "", 0, 1, 0);
                endTitleTasks.remove(targetId);
            }, 100L);

            endTitleTasks.put(targetId, endTask);
        }

        checkedPlayers.remove(targetId);
        moderators.remove(moderator.getUniqueId());

        moderator.sendMessage(ChatColor.GREEN + plugin.getLocaleManager().getMessage("check.ended")
                .replace("%target%", Bukkit.getOfflinePlayer(targetId).getName()));

        return true;
    }

    private void cancelTasks(UUID targetId) {
        BukkitTask titleTask = titleTasks.remove(targetId);
        if (titleTask != null) {
            titleTask.cancel();
        }

        BukkitTask endTask = endTitleTasks.remove(targetId);
        if (endTask != null) {
            endTask.cancel();
        }
    }

    private void notifyStaff(Player moderator, Player target) {
        String message = ChatColor.GOLD + plugin.getLocaleManager().getMessage("check.moderator-message")
                .replace("%moderator%", moderator.getName())
                .replace("%target%", target.getName());

        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("reportcheckview.moderate"))
                .forEach(p -> p.sendMessage(message));
    }

    // Players under check may only use private messaging commands
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (checkedPlayers.containsKey(player.getUniqueId())) {
            // Only the first word is compared, lowercased and as an exact match. Other aliases and
            // namespaced forms such as "/minecraft:msg" are blocked too.
            String command = event.getMessage().split(" ")[0].toLowerCase();
            if (!command.equals("/msg") && !command.equals("/tell") && !command.equals("/r")) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + plugin.getLocaleManager().getMessage("check.warning"));
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Runs for every player who leaves, so a pending end-title task for a former target is
        // dropped as well.
        cancelTasks(playerId);

        if (checkedPlayers.containsKey(playerId)) {
            UUID moderatorId = checkedPlayers.remove(playerId);
            if (moderatorId != null) {
                moderators.remove(moderatorId);

                Player moderator = Bukkit.getPlayer(moderatorId);
                if (moderator != null) {
                    moderator.sendMessage(ChatColor.YELLOW + plugin.getLocaleManager().getMessage("check.player-left")
                            .replace("%target%", player.getName()));
                }
            }
        } else if (moderators.containsKey(playerId)) {
            // When the moderator leaves, the target is released and its title task cancelled. No
            // message is sent to the target.
            UUID targetId = moderators.remove(playerId);
            if (targetId != null) {
                cancelTasks(targetId);
                checkedPlayers.remove(targetId);
            }
        }
    }

    public boolean isBeingChecked(UUID playerId) {
        return checkedPlayers.containsKey(playerId);
    }

    public UUID getModeratorForTarget(UUID targetId) {
        return checkedPlayers.get(targetId);
    }
}
