// Stand-in for Paper's InventoryDragEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryInteractEvent {
    /**
     * Takes an inventory, not Paper's view.
     */
    public InventoryDragEvent(Inventory inventory, HumanEntity who) {
        super(inventory, who);
    }
}
