// Stand-in for the Paper API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface HumanEntity extends CommandSender {

    Location getLocation();

    boolean teleport(Location location);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    void closeInventory();
}
