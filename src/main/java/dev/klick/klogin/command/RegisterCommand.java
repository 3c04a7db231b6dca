/*
 * Creates an account from a password and its confirmation, then logs the player in at once.
 * onCommand and handleRegister both refuse players who are already registered. handleRegister then
 * requires the two passwords to match and meet the configured policy, and reopens the register
 * dialog if either check fails. Hashing runs on an async task. The main-thread continuation stores
 * the account and authenticates the player, then saves a session and records the IP when an
 * address is known.
 */
package dev.klick.klogin.command;

import dev.klick.klogin.KLoginPlugin;
import dev.klick.klogin.util.MessageUtil;
import dev.klick.klogin.util.PasswordUtil;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor {

    private final KLoginPlugin plugin;

    public RegisterCommand(KLoginPlugin plugin) {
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

        // Registration is checked before the arguments, so a registered player gets
        // already-registered even when no arguments are given.
        if (plugin.getStorage().isRegistered(player.getUniqueId())) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("already-registered"),
                "{prefix}", getPrefix()));
            return true;
        }

        // With fewer than two arguments the usage message is shown and no dialog opens; arguments
        // after the confirmation are ignored.
        if (args.length < 2) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("usage-register"),
                "{prefix}", getPrefix()));
            return true;
        }

        String password = args[0];
        String confirm = args[1];
        handleRegister(player, password, confirm);
        return true;
    }

    /**
     * Being public, this method can be reached without onCommand's checks, so it repeats the
     * registration check itself.
     */
    public void handleRegister(Player player, String password, String confirm) {
        UUID uuid = player.getUniqueId();

        // Re-check registration
        if (plugin.getStorage().isRegistered(uuid)) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("already-registered"),
                "{prefix}", getPrefix()));
            return;
        }

        // Check password match
        if (!password.equals(confirm)) {
            // equals is case-sensitive, so Secret and secret count as a mismatch; reopening the
            // dialog lets the player try again.
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("password-mismatch"),
                "{prefix}", getPrefix()));
            plugin.getDialogManager().showRegisterDialog(player);
            return;
        }

        // Validate password policy
        ConfigurationSection pwSection = plugin.getConfig().getConfigurationSection("password");
        // With no password section in config, any matching pair is accepted regardless of length.
        if (pwSection != null) {
            String violation = PasswordUtil.validatePolicy(password, pwSection);
            if (violation != null) {
                String msg = plugin.getLang().getString(violation, "");
                player.sendMessage(MessageUtil.parse(msg,
                    "{prefix}", getPrefix(),
                    "{min}", String.valueOf(pwSection.getInt("min-length", 6)),
                    "{max}", String.valueOf(pwSection.getInt("max-length", 64))));
                plugin.getDialogManager().showRegisterDialog(player);
                return;
            }
        }

        // Hash and store off-main-thread
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            String hash = PasswordUtil.hash(password);

            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;
                // A second registration sent before the first was stored is refused here.
                if (plugin.getStorage().isRegistered(uuid)) {
                    player.sendMessage(MessageUtil.parse(
                        plugin.getLang().getString("already-registered"),
                        "{prefix}", getPrefix()));
                    return;
                }

                // The username is stored as it is at this moment, together with the hash computed
                // on the async task.
                plugin.getStorage().registerPlayer(uuid, player.getName(), hash);

                // Auto-login after registration
                plugin.getAuthManager().authenticatePlayer(player);

                // Save session and record IP
                String ip = getPlayerIp(player);
                if (ip != null) {
                    plugin.getSessionManager().saveSession(uuid, ip);
                    // In this document only registration records the IP, and both calls are
                    // skipped when the address is unknown.
                    plugin.getSessionManager().recordIp(uuid, ip);
                }

                player.sendMessage(MessageUtil.parse(
                    plugin.getLang().getString("register-success"),
                    "{prefix}", getPrefix()));
            });
        });
    }

    private String getPrefix() {
        return plugin.getLang().getString("prefix", "");
    }

    private String getPlayerIp(Player player) {
        InetSocketAddress addr = player.getAddress();
        return addr != null ? addr.getAddress().getHostAddress() : null;
    }
}
