// Stand-in for the Paper API.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;

import org.bukkit.event.Event;

public abstract class PlayerCustomClickEvent extends Event {

    private final Key identifier;
    private final PlayerCommonConnection commonConnection;

    protected PlayerCustomClickEvent(Key identifier, PlayerCommonConnection commonConnection) {
        this.identifier = identifier;
        this.commonConnection = commonConnection;
    }

    public final Key getIdentifier() {
        return identifier;
    }

    public abstract DialogResponseView getDialogResponseView();

    public final PlayerCommonConnection getCommonConnection() {
        return commonConnection;
    }
}
