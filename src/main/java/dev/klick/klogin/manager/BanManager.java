/*
 * Counts failed login attempts per player and decides whether a failure should lead to a kick or a
 * temporary ban. Two counts are kept. One is a per-session count that resets only on a kick or an
 * explicit clear. The other is a list of failure timestamps that keeps only those inside the
 * configured window and survives kicks. The windowed count is checked first, so a ban wins over a
 * kick when both limits are reached.
 */
package dev.klick.klogin.manager;

import dev.klick.klogin.KLoginPlugin;
import dev.klick.klogin.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class BanManager {

    private final KLoginPlugin plugin;
    private final Map<UUID, List<Long>> failedAttempts = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> sessionAttempts = new ConcurrentHashMap<>();

    public BanManager(KLoginPlugin plugin) {
        this.plugin = plugin;
    }

    public FailAction recordFailedAttempt(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // merge starts the session count at 1 and adds 1 on each later failure.
        int session = sessionAttempts.merge(uuid, 1, Integer::sum);

        List<Long> timestamps = failedAttempts.computeIfAbsent(uuid, k -> new ArrayList<>());
        timestamps.add(now);

        int windowMinutes = plugin.getConfig().getInt("attempt-window-minutes", 5);
        long windowMillis = windowMinutes * 60L * 1000L;
        // Old entries are pruned after the new one is added, so the current failure always counts
        // toward the window.
        timestamps.removeIf(t -> now - t > windowMillis);

        int maxBeforeBan = plugin.getConfig().getInt("max-attempts-before-ban", 5);
        int maxBeforeKick = plugin.getConfig().getInt("max-login-attempts", 3);

        // With the defaults, three failures cause a kick. After rejoining, two more failures
        // within five minutes bring the window to five and trigger a 30 minute ban, while the
        // session count has restarted from zero.
        if (timestamps.size() >= maxBeforeBan) {
            long banMinutes = plugin.getConfig().getLong("tempban-duration-minutes", 30);
            long banUntil = now + (banMinutes * 60L * 1000L);
            plugin.getStorage().setBan(uuid, banUntil, "Too many failed login attempts");
            String msg = plugin.getLang().getString("tempbanned",
                    "&#FF5555You are temporarily banned for {minutes} minute(s).");
            player.kick(MessageUtil.parse(msg, "{minutes}", String.valueOf(banMinutes)));
            clearAttempts(uuid);
            return FailAction.TEMPBAN;
        } else if (session >= maxBeforeKick) {
            String msg = plugin.getLang().getString("kicked-attempts",
                    "&#FF5555Too many failed login attempts.");
            player.kick(MessageUtil.parse(msg));
            sessionAttempts.remove(uuid);
            return FailAction.KICK;
        }

        return FailAction.NONE;
    }

    public int getSessionAttempts(UUID uuid) {
        return sessionAttempts.getOrDefault(uuid, 0);
    }

    public int getMaxAttempts() {
        return plugin.getConfig().getInt("max-login-attempts", 3);
    }

    public long checkBan(UUID uuid) {
        long expiry = plugin.getStorage().getBanExpiry(uuid);
        if (expiry < 0) return -1;
        // Minutes left are truncated and then one is added, so 90 seconds remaining reports 2; a
        // negative expiry from storage is reported as -1, meaning no ban.
        return (expiry - System.currentTimeMillis()) / 1000 / 60 + 1;
    }

    public void clearAttempts(UUID uuid) {
        failedAttempts.remove(uuid);
        sessionAttempts.remove(uuid);
    }

    public void clearSessionAttempts(UUID uuid) {
        sessionAttempts.remove(uuid);
    }

    public enum FailAction {
        NONE, KICK, TEMPBAN
    }
}
