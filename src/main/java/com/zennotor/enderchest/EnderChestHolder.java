/*
 * Ties an owner UUID and a page number to an inventory and to a ChestLogger.Tracker created with
 * the holder, so the tracker lives exactly as long as that page's holder.
 */
package com.zennotor.enderchest;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Holder for one page of a player's chest. There is one per owner and page, so every viewer of a
 * page shares its inventory and its log tracker.
 */
final class EnderChestHolder implements InventoryHolder {

    private final UUID ownerId;
    private final int page;
    private final ChestLogger.Tracker logTracker = new ChestLogger.Tracker();
    private Inventory inventory;

    EnderChestHolder(UUID ownerId, int page) {
        this.ownerId = ownerId;
        this.page = page;
    }

    UUID getOwnerId() {
        return ownerId;
    }

    int getPage() {
        return page;
    }

    ChestLogger.Tracker getLogTracker() {
        return logTracker;
    }

    /**
     * Set right after construction, because the inventory is created with this holder as its
     * owner; until then getInventory returns null.
     */
    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
