// Stand-in for the Paper API.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /**
     * Called by the stand-in server before onEnable.
     */
    public final void init(Server server, File dataFolder, String name) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {}

    public void onDisable() {}

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File file = new File(dataFolder, resourcePath);
        // An existing file is kept silently; Bukkit logs a warning.
        if (file.exists() && !replace) {
            return;
        }
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            InputStream defaults = getResource("config.yml");
            if (defaults != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public void registerCommand(String label, String description, BasicCommand basicCommand) {
        ((StandInServer) server).registerCommand(label, basicCommand);
    }
}
