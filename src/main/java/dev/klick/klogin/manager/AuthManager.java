/*
 * Tracks which players have logged in and holds each unauthenticated player in a locked state with
 * a kick deadline. lockPlayer blinds and freezes a player. startTimeoutCountdown records the join
 * time and starts a once-per-second task that shows the remaining seconds and kicks at zero.
 * authenticatePlayer undoes the lock and cancels that task. The three maps are keyed by player
 * UUID and are emptied per player by cleanup or all at once by cleanupAll. getRemainingTime reads
 * the recorded join time, so dialogs show the same deadline as the action bar.
 */
package dev.klick.klogin.manager;

import dev.klick.klogin.KLoginPlugin;
import dev.klick.klogin.util.MessageUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class AuthManager {

    private final KLoginPlugin plugin;
    /**
     * A missing entry counts as not authenticated, so a player stays locked out until explicitly
     * marked true.
     */
    private final Map<UUID, Boolean> authenticated = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> timeoutTasks = new ConcurrentHashMap<>();
    private final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();

    public AuthManager(KLoginPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isAuthenticated(UUID uuid) {
        return authenticated.getOrDefault(uuid, false);
    }

    public void setAuthenticated(UUID uuid, boolean value) {
        authenticated.put(uuid, value);
    }

    /**
     * Locks a player in place: marks them unauthenticated, blinds them,
     * stops their movement and closes their inventory.
     */
    public void lockPlayer(Player player) {
        setAuthenticated(player.getUniqueId(), false);
        // A duration of -1 makes the blindness last until it is removed; the three false flags
        // turn off the ambient effect, the particles and the icon.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, -1, 0, false, false, false));
        player.setWalkSpeed(0.0f);
        player.setFlySpeed(0.0f);
        player.closeInventory();
    }

    public void authenticatePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        setAuthenticated(uuid, true);
        joinTimes.remove(uuid);

        player.removePotionEffect(PotionEffectType.BLINDNESS);
        // 0.2 and 0.1 are the game's default walk and fly speeds, restoring what lockPlayer set to
        // zero.
        player.setWalkSpeed(0.2f);
        player.setFlySpeed(0.1f);

        // The timer would also stop on its next run, since it checks isAuthenticated, but
        // cancelling here ends it at once and drops it from the map.
        BukkitTask task = timeoutTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }

        player.sendActionBar(Component.empty());
        player.updateInventory();
    }

    public void startTimeoutCountdown(Player player) {
        UUID uuid = player.getUniqueId();
        joinTimes.put(uuid, System.currentTimeMillis());
        final int timeoutSeconds = plugin.getConfig().getInt("auth-timeout-seconds", 60);
        String timerFormat = plugin.getLang().getString("actionbar-timer",
                "&#FF5555⏳ &#FFAAAAAuthenticate within &#FFFFFF{time}s");
        String kickMsg = plugin.getLang().getString("kicked-timeout",
                "&#FF5555You were kicked for not authenticating in time.");

        BukkitTask task = new BukkitRunnable() {
            // The counter lives inside the task, starting at the configured timeout and dropping
            // by one on each run.
            int remaining = timeoutSeconds;

            @Override
            public void run() {
                Player p = Bukkit.getPlayer(uuid);
                // If the player has left or logged in, the task ends without a kick.
                if (p == null || !p.isOnline() || isAuthenticated(uuid)) {
                    cancel();
                    timeoutTasks.remove(uuid);
                    return;
                }

                // The period of 20 ticks gives one run per second. With a 60 second timeout the
                // bar shows 60 down to 1 over the first 60 runs, and the 61st run, about 60
                // seconds after the start, kicks the player.
                if (remaining <= 0) {
                    p.kick(MessageUtil.parse(kickMsg));
                    cancel();
                    timeoutTasks.remove(uuid);
                    return;
                }

                // Show the countdown in the action bar
                p.sendActionBar(MessageUtil.parse(timerFormat, "{time}", String.valueOf(remaining)));
                remaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);

        timeoutTasks.put(uuid, task);
    }

    public void cleanup(UUID uuid) {
        authenticated.remove(uuid);
        joinTimes.remove(uuid);
        BukkitTask task = timeoutTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    public void cleanupAll() {
        timeoutTasks.values().forEach(BukkitTask::cancel);
        timeoutTasks.clear();
        authenticated.clear();
        joinTimes.clear();
    }

    /**
     * Gets the remaining time in seconds before the player is kicked for not authenticating.
     */
    public int getRemainingTime(UUID uuid) {
        Long joinTime = joinTimes.get(uuid);
        if (joinTime == null) {
            // With no recorded join time, for instance after authenticatePlayer removed it, the
            // full configured timeout is reported.
            return plugin.getConfig().getInt("auth-timeout-seconds", 60);
        }
        int timeout = plugin.getConfig().getInt("auth-timeout-seconds", 60);
        // Elapsed time is truncated to whole seconds and the result is clamped at 0; a player 12.5
        // seconds in with a 60 second timeout gets 48.
        long elapsedSeconds = (System.currentTimeMillis() - joinTime) / 1000;
        return Math.max(0, timeout - (int) elapsedSeconds);
    }
}
