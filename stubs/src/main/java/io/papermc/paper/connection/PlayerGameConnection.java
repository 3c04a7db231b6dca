// Stand-in for the Paper API.
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

public interface PlayerGameConnection extends PlayerCommonConnection {

    Player getPlayer();
}
