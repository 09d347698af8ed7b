// Stand-in for Paper's InventoryInteractEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

/**
 * Unlike Paper, not cancellable: no setCancelled here.
 */
public abstract class InventoryInteractEvent extends InventoryEvent {
    private final HumanEntity who;

    protected InventoryInteractEvent(Inventory inventory, HumanEntity who) {
        super(inventory);
        this.who = who;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }
}
