// Stand-in of the Bukkit API's ItemStack: a type, an amount and a meta (none for AIR).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * No equals or hashCode here, so stacks compare by identity; Bukkit's ItemStack compares type,
 * amount and meta.
 */
public class ItemStack {

    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        this.meta = type == Material.AIR ? null : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public String toString() {
        String text = type + " x" + amount;
        if (meta != null && meta.hasDisplayName()) {
            text += " \"" + meta.getDisplayName() + "\"";
        }
        return meta == null || meta.getLore() == null ? text : text + " " + meta.getLore();
    }
}
