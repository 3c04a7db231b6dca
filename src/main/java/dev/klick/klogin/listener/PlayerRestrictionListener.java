package dev.klick.klogin.listener;

import dev.klick.klogin.KLoginPlugin;
import dev.klick.klogin.util.MessageUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Cancels what a player who is not authenticated may not do: moving, chatting, commands other than
 * /login and /register, interacting, breaking blocks, dropping items and inventory clicks.
 */
public class PlayerRestrictionListener implements Listener {

    private final KLoginPlugin plugin;

    public PlayerRestrictionListener(KLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Turning the head stays allowed; only a change of position is cancelled.
        if (event.hasChangedPosition() && isLocked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        if (isLocked(event.getPlayer())) {
            event.setCancelled(true);
            sendMustAuthenticate(event.getPlayer());
        }
    }

    /**
     * Runs after CommandFilterListener, so it sees the masked message and reads only the command
     * name.
     */
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String name = event.getMessage().toLowerCase().split(" ")[0];
        if (isLocked(player) && !name.equals("/login") && !name.equals("/register")) {
            event.setCancelled(true);
            // A blocked /changepass never reaches its executor, so the arguments it left are dropped.
            plugin.getCommandFilter().consumeOriginalArgs(player.getUniqueId());
            sendMustAuthenticate(player);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (isLocked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (isLocked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (isLocked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player && isLocked(player)) {
            event.setCancelled(true);
        }
    }

    private boolean isLocked(Player player) {
        return !plugin.getAuthManager().isAuthenticated(player.getUniqueId());
    }

    private void sendMustAuthenticate(Player player) {
        player.sendMessage(MessageUtil.parse(
            plugin.getLang().getString("must-authenticate"),
            "{prefix}", plugin.getLang().getString("prefix", "")));
    }
}
