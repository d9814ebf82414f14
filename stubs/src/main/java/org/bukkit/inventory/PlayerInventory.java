// Stand-in of the Bukkit API's PlayerInventory: a player's own 36 slots.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {

    public PlayerInventory(String owner) {
        super(36, owner);
    }

    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            for (int slot = 0; slot < getSize(); slot++) {
                if (getItem(slot) == null) {
                    setItem(slot, item);
                    break;
                }
            }
        }
    }
}
