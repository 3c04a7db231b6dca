/*
 * Turns a click on one of the dialog submit buttons into a call to the matching command handler.
 * Each click is first checked for a dialog response and a game connection. It is then routed by
 * its action key to a handler that reads the typed text using the DialogManager input keys. A
 * blank or missing field reopens the same dialog instead of calling the command, so the player
 * sees the form again.
 */
package dev.klick.klogin.listener;

import dev.klick.klogin.KLoginPlugin;
import dev.klick.klogin.dialog.DialogManager;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import net.kyori.adventure.key.Key;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Listens for dialog button click events and routes them to the appropriate
 * auth command handler.
 */
public class DialogResponseListener implements Listener {

    private final KLoginPlugin plugin;

    public DialogResponseListener(KLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDialogSubmit(PlayerCustomClickEvent event) {
        Key identifier = event.getIdentifier();
        DialogResponseView view = event.getDialogResponseView();

        // A click without a dialog response has no fields to read and is ignored.
        if (view == null) {
            return;
        }

        PlayerCommonConnection connection = event.getCommonConnection();
        // Only a game connection yields a Player here; clicks arriving on any other connection
        // kind are dropped.
        if (!(connection instanceof PlayerGameConnection gameConn)) {
            return;
        }
        Player player = gameConn.getPlayer();

        // Keys that match none of the three actions fall through and nothing is done.
        if (identifier.equals(DialogManager.LOGIN_ACTION)) {
            handleLoginResponse(player, view);
        } else if (identifier.equals(DialogManager.REGISTER_ACTION)) {
            handleRegisterResponse(player, view);
        } else if (identifier.equals(DialogManager.CHANGEPASS_ACTION)) {
            handleChangePassResponse(player, view);
        }
    }

    private void handleLoginResponse(Player player, DialogResponseView view) {
        String password = view.getText(DialogManager.PASSWORD_KEY);
        // Reopening the dialog on a blank value means an empty submit never reaches the login
        // handler.
        if (password == null || password.isBlank()) {
            plugin.getDialogManager().showLoginDialog(player);
            return;
        }

        plugin.getLoginCommand().handleLogin(player, password);
    }

    private void handleRegisterResponse(Player player, DialogResponseView view) {
        String password = view.getText(DialogManager.PASSWORD_KEY);
        String confirm = view.getText(DialogManager.CONFIRM_PASSWORD_KEY);

        // Both fields must be filled in; if either is blank, a fresh register dialog is shown and
        // neither value is passed on.
        if (password == null || password.isBlank()
                || confirm == null || confirm.isBlank()) {
            plugin.getDialogManager().showRegisterDialog(player);
            return;
        }

        plugin.getRegisterCommand().handleRegister(player, password, confirm);
    }

    private void handleChangePassResponse(Player player, DialogResponseView view) {
        String oldPass = view.getText(DialogManager.OLD_PASSWORD_KEY);
        String newPass = view.getText(DialogManager.NEW_PASSWORD_KEY);

        // Same rule as for registering: both the current and the new password must be non-blank
        // before the change handler runs.
        if (oldPass == null || oldPass.isBlank()
                || newPass == null || newPass.isBlank()) {
            plugin.getDialogManager().showChangePassDialog(player);
            return;
        }

        plugin.getChangePassCommand().handleChangePass(player, oldPass, newPass);
    }
}
