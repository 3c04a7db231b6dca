/*
 * Boots the authentication plugin: it writes the default config and language files, opens SQLite
 * storage, builds the auth, session, ban and dialog managers, then registers four commands and
 * four listeners. Other classes reach these shared objects through the getters at the end of the
 * class. The commands are written as Bukkit CommandExecutors but registered through Paper's
 * BasicCommand API. A small adapter forwards execution and tab completion between the two.
 * onDisable undoes the enable steps by clearing auth state and closing storage.
 */
package dev.klick.klogin;

import dev.klick.klogin.command.ChangePassCommand;
import dev.klick.klogin.command.KLoginCommand;
import dev.klick.klogin.command.LoginCommand;
import dev.klick.klogin.command.RegisterCommand;
import dev.klick.klogin.dialog.DialogManager;
import dev.klick.klogin.listener.CommandFilterListener;
import dev.klick.klogin.listener.DialogResponseListener;
import dev.klick.klogin.listener.PlayerJoinListener;
import dev.klick.klogin.listener.PlayerRestrictionListener;
import dev.klick.klogin.manager.AuthManager;
import dev.klick.klogin.manager.BanManager;
import dev.klick.klogin.manager.SessionManager;
import dev.klick.klogin.storage.SQLiteStorage;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class KLoginPlugin extends JavaPlugin {

    private SQLiteStorage storage;
    private AuthManager authManager;
    private SessionManager sessionManager;
    private BanManager banManager;
    private DialogManager dialogManager;
    private CommandFilterListener commandFilter;
    private FileConfiguration langConfig;

    private LoginCommand loginCommand;
    private RegisterCommand registerCommand;
    private ChangePassCommand changePassCommand;

    @Override
    public void onEnable() {
        // Save default configs
        saveDefaultConfig();
        // The language file must exist on disk before loadLangConfig reads it, and the bundled
        // copy is written only when no file exists, so an edited lang.yml is kept.
        saveLangConfig();

        // Load lang
        loadLangConfig();

        // Initialize storage
        storage = new SQLiteStorage(this);
        // Storage is opened before the managers and commands are constructed, and onDisable closes
        // it last.
        storage.initialize();

        // Initialize managers
        authManager = new AuthManager(this);
        sessionManager = new SessionManager(this);
        banManager = new BanManager(this);
        dialogManager = new DialogManager(this);

        // Register commands and listeners
        registerCommands();
        // Commands are registered before listeners, but the commands read commandFilter only when
        // they run, and by then registerListeners has assigned it.
        registerListeners();

        getLogger().info("kLogin enabled — authentication system active.");
    }

    @Override
    public void onDisable() {
        // Cleanup all authentication states. The managers are missing when onEnable failed early.
        if (authManager != null) {
            authManager.cleanupAll();
        }

        // Close storage
        if (storage != null) {
            storage.close();
        }

        getLogger().info("kLogin disabled.");
    }

    private void saveLangConfig() {
        File langFile = new File(getDataFolder(), "lang.yml");
        if (!langFile.exists()) {
            saveResource("lang.yml", false);
        }
    }

    private void loadLangConfig() {
        File langFile = new File(getDataFolder(), "lang.yml");
        // loadConfiguration yields an empty configuration when the file is missing or unreadable,
        // and in that case the defaults attached below supply every key.
        langConfig = YamlConfiguration.loadConfiguration(langFile);

        // Load defaults from jar
        InputStream defaultStream = getResource("lang.yml");
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // With defaults attached, getString on a key missing from the user's file returns the
            // jar's value instead of null, so a lang.yml lacking login-success still shows the
            // bundled text.
            langConfig.setDefaults(defaults);
        }
    }

    public FileConfiguration getLang() {
        return langConfig;
    }

    private void registerCommands() {
        // The three player commands are kept in fields and exposed by getters, while the admin
        // command object is held only by its adapter.
        loginCommand = new LoginCommand(this);
        registerCommand = new RegisterCommand(this);
        changePassCommand = new ChangePassCommand(this);

        // Register with Paper's command registry
        registerBukkitCommand("login", "Log in to your account", loginCommand);
        registerBukkitCommand("register", "Register a new account", registerCommand);
        registerBukkitCommand("changepass", "Change your password", changePassCommand);
        registerBukkitCommand("klogin", "kLogin admin commands", new KLoginCommand(this));
    }

    @SuppressWarnings("UnstableApiUsage")
    private void registerBukkitCommand(String label, String description, CommandExecutor executor) {
        BasicCommand basicCmd = new BasicCommand() {
            @Override
            public void execute(CommandSourceStack stack, String[] args) {
                executor.onCommand(stack.getSender(), null, label, args);
            }

            @Override
            public Collection<String> suggest(CommandSourceStack stack, String[] args) {
                // Only executors that also implement TabCompleter offer suggestions; every other
                // executor gets an empty list.
                if (executor instanceof TabCompleter completer) {
                    Collection<String> suggestions = completer.onTabComplete(
                        stack.getSender(), null, label, args);
                    // A null result asks for player names: KLoginCommand returns null for the
                    // second argument of alts, and this branch turns that into the names of all
                    // online players.
                    if (suggestions == null) {
                        // Fall back to online player names
                        return Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .toList();
                    }
                    return suggestions;
                }
                return Collections.emptyList();
            }
        };

        // This calls the plugin's Paper registration method, not the field named registerCommand,
        // which holds the RegisterCommand instance.
        registerCommand(label, description, basicCmd);
    }

    private void registerListeners() {
        // The filter is kept in a field because the login, register and changepass commands fetch
        // the typed arguments from it through getCommandFilter.
        commandFilter = new CommandFilterListener();

        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerRestrictionListener(this), this);
        getServer().getPluginManager().registerEvents(new DialogResponseListener(this), this);
        getServer().getPluginManager().registerEvents(commandFilter, this);
    }

    // === Getters for sub-systems ===

    public SQLiteStorage getStorage() { return storage; }
    public AuthManager getAuthManager() { return authManager; }
    public SessionManager getSessionManager() { return sessionManager; }
    public BanManager getBanManager() { return banManager; }
    public DialogManager getDialogManager() { return dialogManager; }
    public CommandFilterListener getCommandFilter() { return commandFilter; }
    public LoginCommand getLoginCommand() { return loginCommand; }
    public RegisterCommand getRegisterCommand() { return registerCommand; }
    public ChangePassCommand getChangePassCommand() { return changePassCommand; }
}
