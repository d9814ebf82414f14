// Stand-in of the Bukkit API's Player; the server implements it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {

    UUID getUniqueId();
}
