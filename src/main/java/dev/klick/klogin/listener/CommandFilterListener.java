package dev.klick.klogin.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Prevents sensitive command arguments (passwords) from appearing in server logs.
 * Passwords are hidden as "****" in console, but processed with real values internally.
 */
public class CommandFilterListener implements Listener {

    /**
     * Holds the real arguments keyed by player until the executor takes them. A newer command from
     * the same player overwrites any entry not yet taken.
     */
    private final Map<UUID, String[]> pendingArgs = new ConcurrentHashMap<>();

    /**
     * LOWEST runs before every other handler, so later listeners and the command itself only ever
     * see the masked text.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        String lower = message.toLowerCase().trim();

        // Only matches when at least one argument follows, because the space after the command
        // name is part of the test.
        if (lower.startsWith("/login ") || lower.startsWith("/register ")
                || lower.startsWith("/changepass ")) {
            // Parse command to store original args
            String[] parts = message.split("\\s+");
            // Kept as typed, so the redacted message still resolves to the same command.
            String commandName = parts[0]; // "/login", "/register", "/changepass"

            // Build args array (everything after the command name)
            String[] originalArgs = new String[parts.length - 1];
            // For "/login abc def" this gives ["abc", "def"].
            System.arraycopy(parts, 1, originalArgs, 0, originalArgs.length);

            // Store the original args for the command executor to retrieve
            pendingArgs.put(event.getPlayer().getUniqueId(), originalArgs);

            // Set hidden version: command name + masked args
            StringBuilder redacted = new StringBuilder(commandName);
            // One "****" per argument keeps the argument count, so usage checks on the masked
            // command still behave the same.
            for (int i = 1; i < parts.length; i++) {
                redacted.append(" ****");
            }
            event.setMessage(redacted.toString());
        }
    }

    /**
     * Retrieves and removes the original (unfiltered) command arguments for a player.
     */
    public String[] consumeOriginalArgs(UUID playerUuid) {
        // Returns null when nothing was stored. Each stored set can be taken once only.
        return pendingArgs.remove(playerUuid);
    }

    /**
     * Checks if there are pending args for the player (used by executor to know
     * if this command was intercepted).
     */
    public boolean hasPendingArgs(UUID playerUuid) {
        return pendingArgs.containsKey(playerUuid);
    }
}
