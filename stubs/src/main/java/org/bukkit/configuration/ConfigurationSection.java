// Stand-in for the Paper API.
package org.bukkit.configuration;

public interface ConfigurationSection {

    Object get(String path);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    ConfigurationSection getConfigurationSection(String path);
}
