// Stand-in for Paper's ItemStack: material, amount and display name.
package org.bukkit.inventory;

import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private Component displayName;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** Stacks of the same kind, whatever their amounts. */
    public boolean isSimilar(ItemStack stack) {
        // Compares only type and display name; Paper's isSimilar compares the whole item meta.
        return stack != null && type == stack.type && Objects.equals(displayName, stack.displayName);
    }

    /** A copy: changes reach the stack through setItemMeta. */
    public ItemMeta getItemMeta() {
        Meta meta = new Meta();
        meta.name = displayName;
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        displayName = meta.displayName();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Meta implements ItemMeta {
        private Component name;

        @Override
        public boolean hasDisplayName() {
            return name != null;
        }

        @Override
        public Component displayName() {
            return name;
        }

        @Override
        public void displayName(Component displayName) {
            name = displayName;
        }
    }
}
