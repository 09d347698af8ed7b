// Stand-in for Paper's Server: the members that Bukkit hands on.
package org.bukkit;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    OfflinePlayer getOfflinePlayer(String name);

    Inventory createInventory(InventoryHolder owner, int size);
}
