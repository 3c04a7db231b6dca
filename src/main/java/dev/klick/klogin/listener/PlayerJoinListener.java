/*
 * Decides each join in three steps. A player with ban time left is kicked with it. A registered
 * player whose session matches their current IP is authenticated at once. Anyone else is moved to
 * the login spawn, locked, given a timeout countdown and shown the login or register dialog.
 * Quitting drops the player's auth state and their per-connection count of failed attempts.
 */
package dev.klick.klogin.listener;

import dev.klick.klogin.KLoginPlugin;
import dev.klick.klogin.util.MessageUtil;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * At join a player is kicked while temp-banned, let in on a valid session, or else locked until they
 * log in or register. Quitting clears the player's state.
 */
public class PlayerJoinListener implements Listener {

    private final KLoginPlugin plugin;

    public PlayerJoinListener(KLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Minutes of ban left; zero or less lets the join go on, and the kick message fills
        // {minutes} with this value.
        long banMinutes = plugin.getBanManager().checkBan(uuid);
        if (banMinutes > 0) {
            player.kick(MessageUtil.parse(
                plugin.getLang().getString("tempbanned"),
                "{minutes}", String.valueOf(banMinutes)));
            return;
        }

        // Looked up once and used both for the session check and to choose which dialog opens.
        boolean registered = plugin.getStorage().isRegistered(uuid);
        InetSocketAddress addr = player.getAddress();
        // Without an address there is no IP to match, so the session path is skipped and the
        // player is locked.
        String ip = addr != null ? addr.getAddress().getHostAddress() : null;
        if (registered && ip != null && plugin.getSessionManager().hasValidSession(uuid, ip)) {
            plugin.getAuthManager().authenticatePlayer(player);
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("session-resumed"),
                "{prefix}", getPrefix()));
            return;
        }

        // Every join that reaches this point is locked, registered or not; only the dialog
        // differs.
        teleportToLoginSpawn(player);
        plugin.getAuthManager().lockPlayer(player);
        plugin.getAuthManager().startTimeoutCountdown(player);
        if (registered) {
            plugin.getDialogManager().showLoginDialog(player);
        } else {
            plugin.getDialogManager().showRegisterDialog(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        plugin.getAuthManager().cleanup(uuid);
        // As the tests show, a kicked player who rejoins starts again at attempt 1, while the
        // count toward a temp-ban carries over.
        plugin.getBanManager().clearSessionAttempts(uuid);
    }

    /**
     * Uses the spawn that /klogin setspawn stored, when one is set and its world is loaded.
     */
    private void teleportToLoginSpawn(Player player) {
        FileConfiguration config = plugin.getConfig();
        String worldName = config.getString("spawn.world");
        // A missing spawn.world key, or a world that is not loaded, leaves the player where they
        // joined.
        World world = worldName != null ? Bukkit.getWorld(worldName) : null;
        if (world == null) {
            return;
        }
        player.teleport(new Location(world,
            config.getDouble("spawn.x"), config.getDouble("spawn.y"), config.getDouble("spawn.z"),
            (float) config.getDouble("spawn.yaw"), (float) config.getDouble("spawn.pitch")));
    }

    private String getPrefix() {
        return plugin.getLang().getString("prefix", "");
    }
}
