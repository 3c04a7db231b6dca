/*
 * Implements the admin command, which has two subcommands. setspawn saves the sender's current
 * position as the spawn in config.yml. alts lists the accounts that storage links to a named
 * player, with the stored strings for each account. onCommand lowercases the first argument and
 * dispatches on it, and shows the usage message for no argument or an unknown subcommand. Each
 * subcommand checks its own permission, and tab completion offers only the subcommands the sender
 * may use.
 */
package dev.klick.klogin.command;

import dev.klick.klogin.KLoginPlugin;
import dev.klick.klogin.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class KLoginCommand implements CommandExecutor, TabCompleter {

    private final KLoginPlugin plugin;

    public KLoginCommand(KLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("usage-klogin"),
                "{prefix}", getPrefix()));
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so SetSpawn and SETSPAWN both reach
        // handleSetSpawn.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "setspawn" -> handleSetSpawn(sender);
            case "alts" -> handleAlts(sender, args);
            default -> sender.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("usage-klogin"),
                "{prefix}", getPrefix()));
        }
        return true;
    }

    private void handleSetSpawn(CommandSender sender) {
        // setspawn needs a location to save, so console senders are refused before the permission
        // check.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return;
        }

        if (!player.hasPermission("klogin.setspawn")) {
            player.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("no-permission"),
                "{prefix}", getPrefix()));
            return;
        }

        Location loc = player.getLocation();
        // The spawn is stored as six separate keys under spawn, with yaw and pitch widened to
        // double so all six are saved as numbers of the same type.
        plugin.getConfig().set("spawn.world", loc.getWorld().getName());
        plugin.getConfig().set("spawn.x", loc.getX());
        plugin.getConfig().set("spawn.y", loc.getY());
        plugin.getConfig().set("spawn.z", loc.getZ());
        plugin.getConfig().set("spawn.yaw", (double) loc.getYaw());
        plugin.getConfig().set("spawn.pitch", (double) loc.getPitch());
        // saveConfig writes the in-memory config to config.yml so that the spawn survives a
        // restart.
        plugin.saveConfig();

        player.sendMessage(MessageUtil.parse(
            plugin.getLang().getString("spawn-set"),
            "{prefix}", getPrefix()));
    }

    private void handleAlts(CommandSender sender, String[] args) {
        // Unlike setspawn, alts also works from the console, since only the permission is checked.
        if (!sender.hasPermission("klogin.alts")) {
            sender.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("no-permission"),
                "{prefix}", getPrefix()));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("usage-klogin"),
                "{prefix}", getPrefix()));
            return;
        }

        String targetName = args[1];

        // Try online first, then offline via Bukkit
        Player onlineTarget = Bukkit.getPlayerExact(targetName);
        UUID targetUuid;
        if (onlineTarget != null) {
            targetUuid = onlineTarget.getUniqueId();
        } else {
            // Look up offline player
            targetUuid = resolveOfflineUuid(targetName);
            // A name that has never joined gets the same alts-none message as a player with no
            // linked accounts.
            if (targetUuid == null) {
                sender.sendMessage(MessageUtil.parse(
                    plugin.getLang().getString("alts-none"),
                    "{prefix}", getPrefix()));
                return;
            }
        }

        // The map is keyed by linked account UUID, with a set of strings per account that is
        // printed as that account's {ip}; an empty map leads to alts-none.
        Map<UUID, Set<String>> alts = plugin.getStorage().getAltsForPlayer(targetUuid);
        if (alts.isEmpty()) {
            sender.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("alts-none"),
                "{prefix}", getPrefix()));
            return;
        }

        sender.sendMessage(MessageUtil.parse(
            plugin.getLang().getString("alts-header"),
            "{prefix}", getPrefix(), "{player}", targetName));

        for (Map.Entry<UUID, Set<String>> entry : alts.entrySet()) {
            String altName = plugin.getStorage().getUsername(entry.getKey());
            // Several values are joined into one line, so a set holding a and b prints as "a, b".
            String ips = String.join(", ", entry.getValue());
            sender.sendMessage(MessageUtil.parse(
                plugin.getLang().getString("alts-entry"),
                "{alt}", altName, "{ip}", ips));
        }
    }

    /**
     * Bukkit returns an OfflinePlayer for any name, so hasPlayedBefore is what separates known
     * players from unknown names, which yield null.
     */
    private UUID resolveOfflineUuid(String name) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(name);
        if (offlinePlayer.hasPlayedBefore()) {
            return offlinePlayer.getUniqueId();
        }
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // For the first argument, the subcommands the sender may use are filtered by the typed
        // prefix: "se" gives setspawn, and an empty argument gives both.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            if (sender.hasPermission("klogin.setspawn")) {
                completions.add("setspawn");
            }
            if (sender.hasPermission("klogin.alts")) {
                completions.add("alts");
            }
            return completions.stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("alts")) {
            // Only senders with the alts permission get player names for the second argument;
            // others fall through to the empty list below.
            if (sender.hasPermission("klogin.alts")) {
                // Return online player names (null triggers default)
                return null;
            }
        }
        return List.of();
    }

    private String getPrefix() {
        return plugin.getLang().getString("prefix", "");
    }
}
