// Stand-in of Vault's Economy: a balance per player; the server provides it.
package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

public interface Economy {

    double getBalance(Player player);

    void withdrawPlayer(Player player, double amount);

    void depositPlayer(Player player, double amount);
}
