// Stand-in for Paper's JavaPlugin: the data folder, config, logger and commands that the host gives.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private File dataFolder;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    /** Called by the stand-in server before onEnable, with the commands of plugin.yml. */
    public final void init(File dataFolder, Iterable<String> commandNames) {
        this.dataFolder = dataFolder;
        commandNames.forEach(name -> commands.put(name, new PluginCommand()));
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return Logger.getLogger(dataFolder.getName());
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Copies config.yml from the plug-in's resources when the data folder has none. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Read once and cached; unlike Paper, no defaults from the jar's config.yml stand behind
     * missing keys.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            try (Reader in = Files.newBufferedReader(new File(dataFolder, "config.yml").toPath())) {
                config = new FileConfiguration(new Yaml().load(in));
            } catch (IOException e) {
                config = new FileConfiguration(null);
            }
        }
        return config;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
