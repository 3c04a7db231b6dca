// Stand-in for the Paper API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Cancelling only sets a flag, not Bukkit's block and item use results.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    public PlayerInteractEvent(Player who) {
        super(who);
    }
}
