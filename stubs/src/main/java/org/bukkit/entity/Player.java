// Stand-in for the Paper API.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {

    InetSocketAddress getAddress();

    void kick(Component message);

    void setWalkSpeed(float value);

    void setFlySpeed(float value);

    void updateInventory();
}
