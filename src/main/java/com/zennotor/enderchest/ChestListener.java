/*
 * Adapts three inventory events to the logger's two entry points: clicks and drags both count as
 * an interaction and a close counts as leaving, each passing the player and the event's inventory.
 * Any HumanEntity that is not a Player is dropped here, before the logger sees it.
 */
package com.zennotor.enderchest;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Hands clicks, drags and closes to the ChestLogger, which ignores inventories that are no chest
 * page.
 */
final class ChestListener implements Listener {

    private final ChestLogger chestLogger;

    ChestListener(ChestLogger chestLogger) {
        this.chestLogger = chestLogger;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            chestLogger.onInteract(player, event.getInventory());
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            chestLogger.onInteract(player, event.getInventory());
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // A close event names its player through getPlayer, not getWhoClicked.
        if (event.getPlayer() instanceof Player player) {
            chestLogger.onLeave(player, event.getInventory());
        }
    }
}
