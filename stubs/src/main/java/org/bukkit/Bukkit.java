// Stand-in of the Bukkit API's Bukkit: only what RollMaster calls.
package org.bukkit;

import org.bukkit.inventory.Inventory;

public final class Bukkit {

    private Bukkit() {
    }

    public static Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(size, title);
    }
}
