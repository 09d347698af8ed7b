// Stand-in for Paper's InventoryEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    private final Inventory inventory;

    protected InventoryEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Paper returns the view's top inventory here.
     */
    public Inventory getInventory() {
        return inventory;
    }
}
