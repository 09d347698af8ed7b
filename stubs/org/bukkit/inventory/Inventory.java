// Stand-in for Paper's Inventory.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Inventory {
    InventoryHolder getHolder();

    ItemStack[] getContents();

    List<HumanEntity> getViewers();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    void clear();
}
