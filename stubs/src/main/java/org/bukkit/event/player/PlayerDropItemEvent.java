// Stand-in for the Paper API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {

    public PlayerDropItemEvent(Player who) {
        super(who);
    }
}
