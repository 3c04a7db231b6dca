// Stand-in for the Paper API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.Configuration;

public abstract class FileConfiguration implements Configuration {

    /**
     * Abstract here, while Bukkit's save writes the file itself.
     */
    public abstract void save(File file) throws IOException;
}
