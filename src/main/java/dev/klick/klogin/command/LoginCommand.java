/*
 * Logs a registered player in with a password given as the first argument. onCommand rejects
 * non-players, players already authenticated, unregistered players and a missing argument.
 * handleLogin then verifies the password against the stored hash on an async task and returns to
 * the main thread to act on the result. Success authenticates the player, clears failed attempts
 * and saves a session for their IP. Failure shows the attempt count, records the failure with the
 * ban manager and reopens the login dialog only when the returned action is NONE.
 */
package dev.klick.klogin.command;

import dev.klick.klogin.KLoginPlugin;
import dev.klick.klogin.manager.BanManager;
import dev.klick.klogin.util.MessageUtil;
import dev.klick.klogin.util.PasswordUtil;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor {

    private final KLoginPlugin plugin;

    public LoginCommand(KLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        // Use the original args captured by the command filter, if any
        String[] realArgs = plugin.getCommandFilter().consumeOriginalArgs(player.getUniqueId());
        if (realArgs != null) {
            args = realArgs;
        }

        // This check comes before the registration and argument checks, so a logged-in player gets
        // already-logged-in whatever they typed.
        if (plugin.getAuthManager().isAuthenticated(player.getUniqueId())) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("already-logged-in"),
                "{prefix}", getPrefix()));
            return true;
        }

        if (!plugin.getStorage().isRegistered(player.getUniqueId())) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("not-registered"),
                "{prefix}", getPrefix()));
            return true;
        }

        if (args.length < 1) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("usage-login"),
                "{prefix}", getPrefix()));
            return true;
        }

        String password = args[0];
        handleLogin(player, password);
        return true;
    }

    /**
     * Being public, this method can be reached without onCommand's checks; it does not check
     * whether the player is already authenticated. Verification runs against the hash read here.
     */
    public void handleLogin(Player player, String password) {
        UUID uuid = player.getUniqueId();
        String storedHash = plugin.getStorage().getPasswordHash(uuid);
        if (storedHash == null) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("not-registered"),
                "{prefix}", getPrefix()));
            return;
        }

        // Verify password off-main-thread
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean valid = PasswordUtil.verify(password, storedHash);

            // Return to main thread for sync operations
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The player may have left while the password was being verified; in that case the
                // result is dropped.
                if (!player.isOnline()) return;

                if (valid) {
                    onLoginSuccess(player);
                } else {
                    onLoginFailure(player);
                }
            });
        });
    }

    private void onLoginSuccess(Player player) {
        UUID uuid = player.getUniqueId();

        // Authenticate
        plugin.getAuthManager().authenticatePlayer(player);

        // Reset failed attempts
        plugin.getBanManager().clearAttempts(uuid);

        // Save session
        String ip = getPlayerIp(player);
        // Without a known address no session is saved, but the player stays authenticated.
        if (ip != null) {
            plugin.getSessionManager().saveSession(uuid, ip);
        }

        player.sendMessage(MessageUtil.parse(
            plugin.getLang().getString("login-success"),
            "{prefix}", getPrefix()));
    }

    private void onLoginFailure(Player player) {
        UUID uuid = player.getUniqueId();
        // The count shown includes this failure because it is read before recordFailedAttempt
        // runs: with two earlier failures and a maximum of 5, {attempts} is 3 and {max} is 5.
        int attempts = plugin.getBanManager().getSessionAttempts(uuid) + 1;
        int maxAttempts = plugin.getBanManager().getMaxAttempts();

        player.sendMessage(MessageUtil.parse(
            plugin.getLang().getString("wrong-password"),
            "{prefix}", getPrefix(),
            "{attempts}", String.valueOf(attempts),
            "{max}", String.valueOf(maxAttempts)));

        BanManager.FailAction action = plugin.getBanManager().recordFailedAttempt(player);
        // Any action other than NONE leaves the dialog closed, so no new prompt follows the ban
        // manager's handling of that case.
        if (action == BanManager.FailAction.NONE) {
            // Reopen dialog after wrong password
            plugin.getDialogManager().showLoginDialog(player);
        }
    }

    private String getPrefix() {
        return plugin.getLang().getString("prefix", "");
    }

    private String getPlayerIp(Player player) {
        InetSocketAddress addr = player.getAddress();
        // getHostAddress gives the IP as text without the port, and a null address yields null so
        // callers skip their IP-based steps.
        return addr != null ? addr.getAddress().getHostAddress() : null;
    }
}
