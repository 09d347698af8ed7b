/*
 * Tags a backup inventory with the screen it shows; getType reports that screen and getInventory
 * returns whatever inventory setInventory stored.
 */
package com.zennotor.enderchest;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Holder for the backup inventories; tells which screen is shown.
 */
final class BackupGuiHolder implements InventoryHolder {

    enum Type { MAIN, RESTORE_LIST, DELETE_LIST, RESTORE_MODE }

    private final Type type;
    /**
     * Not final, because it is stored after construction; null until setInventory is called.
     */
    private Inventory inventory;

    BackupGuiHolder(Type type) {
        this.type = type;
    }

    Type getType() {
        return type;
    }

    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
