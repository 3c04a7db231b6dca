// Stand-in for the Paper API.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /**
     * Bukkit throws on a second call; this stub replaces the server.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }
}
