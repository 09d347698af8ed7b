// Stand-in for Paper's InventoryView.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
