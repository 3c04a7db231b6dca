/*
 * Builds and shows the three password dialogs (login, register and change password), each with
 * text inputs and a single submit button. Every visible string is read from the plugin's language
 * file, with a built-in fallback, and passed through MessageUtil.parse to become a component. The
 * submit button sends a custom click under one of the action keys below with no payload. The click
 * listener matches that key and reads the typed values back by the input keys, so the keys
 * declared here and the listener must stay in step. The login and register dialogs also show how
 * many seconds remain, taken from AuthManager when the dialog is built.
 */
package dev.klick.klogin.dialog;

import dev.klick.klogin.KLoginPlugin;
import dev.klick.klogin.util.MessageUtil;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import net.kyori.adventure.key.Key;

import org.bukkit.entity.Player;

/**
 * Manages GUI dialogs for login, register, and changepass.
 */
public class DialogManager {

    // Custom action keys for dialog button payloads
    public static final Key LOGIN_ACTION = Key.key("klogin", "login_submit");
    /**
     * The three action keys must stay distinct, because the response listener picks its handler by
     * comparing the clicked key against each of them in turn.
     */
    public static final Key REGISTER_ACTION = Key.key("klogin", "register_submit");
    public static final Key CHANGEPASS_ACTION = Key.key("klogin", "changepass_submit");

    // Input keys for retrieving values from dialog responses
    public static final String PASSWORD_KEY = "password";
    /**
     * Each input key names one text field; the listener reads a field's value with the same
     * string, so a field and its reader stay matched only while both use these constants.
     */
    public static final String CONFIRM_PASSWORD_KEY = "confirm_password";
    public static final String OLD_PASSWORD_KEY = "old_password";
    public static final String NEW_PASSWORD_KEY = "new_password";

    /**
     * Used only to read language strings and, for the login and register dialogs, the remaining
     * authentication time; no dialog state is kept between calls.
     */
    private final KLoginPlugin plugin;

    public DialogManager(KLoginPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Shows a login dialog to the player.
     */
    public void showLoginDialog(Player player) {
        // The second argument of each getString is the fallback used when the language file has no
        // entry for that key.
        String title = plugin.getLang().getString("dialog-login-title", "&#7C4DFF&lkLogin");
        String body = plugin.getLang().getString("dialog-login-body",
                "&#AAAAAAEnter your password to continue.");
        String pwLabel = plugin.getLang().getString("dialog-login-password-label", "Password");
        String submitLabel = plugin.getLang().getString("dialog-login-submit", "&#55FF55Log In");

        // Get remaining time for timer display
        int remaining = plugin.getAuthManager().getRemainingTime(player.getUniqueId());

        // Password is visible while typing in the dialog — warn the player
        String visibilityNote = "\n&#777777⚠️ Note: Password characters are visible while typing.";
        // The seconds figure is fixed when the dialog is built and does not count down while it is
        // open; with a 60 second timeout and a player who joined 12 seconds earlier, the text
        // reads 48s. If AuthManager has no join time for the player, it reports the full timeout.
        String timeWarning = "\n\n&#FF5555⏳ You have " + remaining + "s remaining to authenticate.";

        // A notice-type dialog carries exactly one button. CLOSE as the after-action shuts the
        // dialog once that button is clicked, so a retry needs a fresh call to this method; the
        // response listener makes that call when the field is left blank. The field accepts up to
        // 64 characters.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MessageUtil.parse(title))
                        .body(List.of(DialogBody.plainMessage(
                                MessageUtil.parse(body + visibilityNote + timeWarning))))
                        .inputs(List.of(
                                DialogInput.text(PASSWORD_KEY, MessageUtil.parse(pwLabel))
                                        .labelVisible(true)
                                        .width(200)
                                        .maxLength(64)
                                        .build()
                        ))
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .build())
                .type(DialogType.notice(
                        ActionButton.builder(MessageUtil.parse(submitLabel))
                                .width(200)
                                .action(DialogAction.customClick(LOGIN_ACTION, null))
                                .build()
                ))
        );

        // A new Dialog is built on every call rather than cached, so the timer text reflects the
        // moment it is opened.
        player.showDialog(dialog);
    }

    /**
     * Shows a registration dialog to the player.
     */
    public void showRegisterDialog(Player player) {
        // Same layout as the login dialog, plus a second field for repeating the password. This
        // dialog does not compare the two fields; both are passed on as typed.
        String title = plugin.getLang().getString("dialog-register-title",
                "&#7C4DFF&lkLogin — Register");
        String body = plugin.getLang().getString("dialog-register-body",
                "&#AAAAAACreate a password to secure your account.");
        String pwLabel = plugin.getLang().getString("dialog-register-password-label", "Password");
        String confirmLabel = plugin.getLang().getString("dialog-register-confirm-label",
                "Confirm Password");
        String submitLabel = plugin.getLang().getString("dialog-register-submit",
                "&#55FF55Register");

        // Get remaining time for timer display
        int remaining = plugin.getAuthManager().getRemainingTime(player.getUniqueId());

        // Password is visible while typing in the dialog — warn the player
        String visibilityNote = "\n&#777777⚠️ Note: Password characters are visible while typing.";
        // Built the same way as in the login dialog, so both dialogs show the same deadline for
        // the same player.
        String timeWarning = "\n\n&#FF5555⏳ You have " + remaining + "s remaining to authenticate.";

        // Both inputs share the same width and 64-character limit, and their order in the list is
        // the order in which the player sees them.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MessageUtil.parse(title))
                        .body(List.of(DialogBody.plainMessage(
                                MessageUtil.parse(body + visibilityNote + timeWarning))))
                        .inputs(List.of(
                                DialogInput.text(PASSWORD_KEY, MessageUtil.parse(pwLabel))
                                        .labelVisible(true)
                                        .width(200)
                                        .maxLength(64)
                                        .build(),
                                DialogInput.text(CONFIRM_PASSWORD_KEY, MessageUtil.parse(confirmLabel))
                                        .labelVisible(true)
                                        .width(200)
                                        .maxLength(64)
                                        .build()
                        ))
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .build())
                .type(DialogType.notice(
                        ActionButton.builder(MessageUtil.parse(submitLabel))
                                .width(200)
                                .action(DialogAction.customClick(REGISTER_ACTION, null))
                                .build()
                ))
        );

        player.showDialog(dialog);
    }

    /**
     * Shows a change password dialog to the player.
     */
    public void showChangePassDialog(Player player) {
        // Unlike the other two dialogs, no timer or visibility note is appended here, so the body
        // is the language string alone.
        String title = plugin.getLang().getString("dialog-changepass-title",
                "&#7C4DFF&lChange Password");
        String body = plugin.getLang().getString("dialog-changepass-body",
                "&#AAAAAAEnter your current and new password.");
        String oldLabel = plugin.getLang().getString("dialog-changepass-old-label",
                "Current Password");
        String newLabel = plugin.getLang().getString("dialog-changepass-new-label",
                "New Password");
        String submitLabel = plugin.getLang().getString("dialog-changepass-submit",
                "&#55FF55Change Password");

        // The old and new values come back under OLD_PASSWORD_KEY and NEW_PASSWORD_KEY; there is
        // no field for repeating the new password.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(MessageUtil.parse(title))
                        .body(List.of(DialogBody.plainMessage(MessageUtil.parse(body))))
                        .inputs(List.of(
                                DialogInput.text(OLD_PASSWORD_KEY, MessageUtil.parse(oldLabel))
                                        .labelVisible(true)
                                        .width(200)
                                        .maxLength(64)
                                        .build(),
                                DialogInput.text(NEW_PASSWORD_KEY, MessageUtil.parse(newLabel))
                                        .labelVisible(true)
                                        .width(200)
                                        .maxLength(64)
                                        .build()
                        ))
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .build())
                .type(DialogType.notice(
                        ActionButton.builder(MessageUtil.parse(submitLabel))
                                .width(200)
                                .action(DialogAction.customClick(CHANGEPASS_ACTION, null))
                                .build()
                ))
        );

        player.showDialog(dialog);
    }
}
