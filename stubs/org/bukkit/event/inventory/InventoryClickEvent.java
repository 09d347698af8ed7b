// Stand-in for Paper's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryInteractEvent {
    /**
     * Takes an inventory, not Paper's view.
     */
    public InventoryClickEvent(Inventory inventory, HumanEntity who) {
        super(inventory, who);
    }
}
