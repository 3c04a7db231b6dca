/*
 * Applies the session settings from the config around storage calls that remember a player's IP
 * and check whether a session from that IP is still valid.
 */
package dev.klick.klogin.manager;

import dev.klick.klogin.KLoginPlugin;

import java.util.UUID;

public class SessionManager {

    private final KLoginPlugin plugin;

    public SessionManager(KLoginPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean hasValidSession(UUID uuid, String ip) {
        // When sessions are disabled, no session is valid and none is saved, although recordIp
        // still stores the IP. At 24 hours, the maximum age is 86,400,000 ms.
        if (!plugin.getConfig().getBoolean("session-enabled", true)) return false;
        long sessionHours = plugin.getConfig().getLong("session-duration-hours", 24);
        long maxAgeMillis = sessionHours * 60L * 60L * 1000L;
        return plugin.getStorage().hasValidSession(uuid, ip, maxAgeMillis);
    }

    public void saveSession(UUID uuid, String ip) {
        if (!plugin.getConfig().getBoolean("session-enabled", true)) return;
        plugin.getStorage().saveSession(uuid, ip);
    }

    public void recordIp(UUID uuid, String ip) {
        plugin.getStorage().recordIp(uuid, ip);
    }
}
