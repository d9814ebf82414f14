// Stand-in of the Bukkit API's Material: the names that RollMaster and its config use, and a few reward items.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ARROW, PAPER, FILLED_MAP, WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, DIAMOND_SWORD;

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
