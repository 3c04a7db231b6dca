// Stand-in for a Paper server's player: prints what the player is shown. Not Paper's code.
package standin;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.NoticeType;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private volatile boolean online;
    Location location;
    DialogRegistryEntry dialog;

    StandInPlayer(StandInServer server, String name, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = address;
        this.location = location;
        this.online = address != null;
    }

    private void show(String kind, Object text) {
        server.out.println("[" + name + " " + kind + "] " + text);
    }

    void leave() {
        if (online) {
            online = false;
            // Delisted and marked offline before the quit event; Paper fires it while the player
            // is still online.
            server.players.remove(name.toLowerCase());
            server.out.println(name + " left the game");
            server.call(new PlayerQuitEvent(this));
        }
    }

    @Override
    public void sendMessage(String message) {
        show("chat", message);
    }

    @Override
    public void sendMessage(Component message) {
        show("chat", StandInServer.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("actionbar", StandInServer.plain(message));
    }

    @Override
    public void showDialog(DialogLike dialogLike) {
        // Handles only notice dialogs with plain-message bodies and text inputs; other kinds make
        // a cast throw; Paper shows every kind.
        dialog = (DialogRegistryEntry) dialogLike;
        DialogBase base = dialog.base();
        StringBuilder text = new StringBuilder(StandInServer.plain(base.title()));
        for (DialogBody body : base.body()) {
            text.append(" | ").append(StandInServer.plain(((PlainMessageDialogBody) body).contents()));
        }
        for (DialogInput input : base.inputs()) {
            text.append(" | [").append(StandInServer.plain(((TextDialogInput) input).label())).append("]");
        }
        text.append(" | <").append(StandInServer.plain(((NoticeType) dialog.type()).action().label())).append(">");
        show("dialog", text.toString().replace('\n', ' '));
    }

    @Override
    public void kick(Component message) {
        show("kick", StandInServer.plain(message));
        leave();
    }

    @Override
    public boolean teleport(Location target) {
        // Always succeeds; Paper fires a teleport event and returns false if it is cancelled.
        location = target;
        show("teleport", target.getWorld().getName() + " " + target.getX() + " " + target.getY() + " " + target.getZ());
        return true;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        show("effect", "+" + effect.getType());
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        show("effect", "-" + type);
    }

    /**
     * No range check on walk or fly speed; Paper rejects speeds outside -1 to 1.
     */
    @Override
    public void setWalkSpeed(float value) {
        show("walk speed", value);
    }

    @Override
    public void setFlySpeed(float value) {
        show("fly speed", value);
    }

    @Override
    public void closeInventory() {
        show("inventory", "closed");
    }

    @Override
    public void updateInventory() {
        // Nothing to send: the stand-in has no inventories.
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.played.contains(name.toLowerCase());
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ops get every permission, others none; Paper uses permission defaults.
        return server.ops.contains(name.toLowerCase());
    }
}
