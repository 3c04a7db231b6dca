/*
 * Lets a logged-in player change their password, either from two arguments or through a dialog
 * when none are given. onCommand checks the sender, authentication and argument count, then hands
 * off to handleChangePass. That method reads the stored hash, verifies the old password on an
 * async task, and returns to the main thread for the policy check. It then hashes the new password
 * asynchronously and writes it back on the main thread. Each return to the main thread rechecks
 * that the player is still online.
 */
package dev.klick.klogin.command;

import dev.klick.klogin.KLoginPlugin;
import dev.klick.klogin.util.MessageUtil;
import dev.klick.klogin.util.PasswordUtil;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class ChangePassCommand implements CommandExecutor {

    private final KLoginPlugin plugin;

    public ChangePassCommand(KLoginPlugin plugin) {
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

        // Authentication is checked before the argument count, so a player who is not logged in
        // gets this message even with no arguments, instead of the dialog.
        if (!plugin.getAuthManager().isAuthenticated(player.getUniqueId())) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("changepass-not-authenticated"),
                "{prefix}", getPrefix()));
            return true;
        }

        // With no arguments the change-password dialog opens instead.
        if (args.length == 0) {
            plugin.getDialogManager().showChangePassDialog(player);
            return true;
        }

        // Reached only with exactly one argument; with two or more, only the first two are used
        // and the rest are ignored.
        if (args.length < 2) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("usage-changepass"),
                "{prefix}", getPrefix()));
            return true;
        }

        String oldPassword = args[0];
        String newPassword = args[1];
        handleChangePass(player, oldPassword, newPassword);
        return true;
    }

    /**
     * Callers must make sure the player is authenticated, because this method only checks that a
     * stored hash exists. The hash is read on the calling thread before the async task, so
     * verification runs against that snapshot.
     */
    public void handleChangePass(Player player, String oldPassword, String newPassword) {
        UUID uuid = player.getUniqueId();
        String storedHash = plugin.getStorage().getPasswordHash(uuid);
        if (storedHash == null) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("not-registered"),
                "{prefix}", getPrefix()));
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean oldValid = PasswordUtil.verify(oldPassword, storedHash);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;

                if (!oldValid) {
                    player.sendMessage(MessageUtil.parse(
                        plugin.getLang().getString("changepass-wrong-old"),
                        "{prefix}", getPrefix()));
                    return;
                }

                // Validate new password policy
                ConfigurationSection pwSection = plugin.getConfig().getConfigurationSection("password");
                if (pwSection != null) {
                    String violation = PasswordUtil.validatePolicy(newPassword, pwSection);
                    if (violation != null) {
                        // validatePolicy returns a lang key naming the violation, and a key absent
                        // from the language file gives an empty message. Here 6 and 64 are display
                        // fallbacks, so a config without min-length shows {min} as 6.
                        String msg = plugin.getLang().getString(violation, "");
                        player.sendMessage(MessageUtil.parse(msg,
                            "{prefix}", getPrefix(),
                            "{min}", String.valueOf(pwSection.getInt("min-length", 6)),
                            "{max}", String.valueOf(pwSection.getInt("max-length", 64))));
                        return;
                    }
                }

                // Hash new password off-main-thread, then update
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    String newHash = PasswordUtil.hash(newPassword);
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (!player.isOnline()) return;
                        // The old password is not checked again here, so the update relies on the
                        // verification result from the first async task.
                        plugin.getStorage().updatePassword(uuid, newHash);
                        player.sendMessage(MessageUtil.parse(
                            plugin.getLang().getString("password-changed"),
                            "{prefix}", getPrefix()));
                    });
                });
            });
        });
    }

    private String getPrefix() {
        return plugin.getLang().getString("prefix", "");
    }
}
