// Stand-in for Paper's ItemMeta: the display name alone.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);
}
