// Stand-in for the Paper API.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    World getWorld(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}
