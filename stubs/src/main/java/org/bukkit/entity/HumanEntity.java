// Stand-in of the Bukkit API's HumanEntity: who clicks in and closes an inventory.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity {

    PlayerInventory getInventory();

    void openInventory(Inventory inventory);
}
