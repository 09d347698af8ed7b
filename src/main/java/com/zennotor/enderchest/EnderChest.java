/*
 * Starts the plug-in: it makes sure config.yml exists, builds one ChestLogger, loads its settings
 * and gives that same logger to the event listener and to the /enderchest executor; on disable it
 * shuts that logger down. The storage getters read config.yml with fixed fallbacks for missing
 * keys, and getSQLConnection turns them into a MySQL JDBC connection.
 */
package com.zennotor.enderchest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: starts the ChestLogger and wires the listener and the command to it.
 */
public final class EnderChest extends JavaPlugin {

    private ChestLogger chestLogger;

    @Override
    public void onEnable() {
        // Runs before anything reads the config, so that on a first start the default file is on
        // disk when it is read.
        saveDefaultConfig();
        chestLogger = new ChestLogger(this);
        chestLogger.reload();
        Bukkit.getPluginManager().registerEvents(new ChestListener(chestLogger), this);
        getCommand("enderchest").setExecutor(new EnderChestCommand(this, chestLogger));
    }

    @Override
    public void onDisable() {
        // Entries still queued are written before the server goes down.
        if (chestLogger != null) {
            chestLogger.shutdown();
        }
    }

    String getStorageTypeName() {
        return getConfig().getString("storage.type", "file");
    }

    String getTableName() {
        return getConfig().getString("storage.table", "enderchest");
    }

    /** A new connection each call; the caller closes it. */
    Connection getSQLConnection() throws SQLException {
        FileConfiguration config = getConfig();
        return DriverManager.getConnection("jdbc:mysql://" + config.getString("storage.host", "localhost") + ":"
                        + config.getInt("storage.port", 3306) + "/" + config.getString("storage.database", "enderchest"),
                config.getString("storage.user", "enderchest"), config.getString("storage.password", ""));
    }
}
