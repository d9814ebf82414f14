/*
 * Starts the plugin. It writes the default config if none exists and makes sure the folders for
 * the banner file and players.yml exist. Then it registers one RollCommand object as the executor,
 * tab completer and event listener for the rollmaster command.
 */
package brireria.rollMaster;

import java.io.File;

import brireria.rollMaster.commands.RollCommand;

import org.bukkit.plugin.java.JavaPlugin;

public class RollMaster extends JavaPlugin {

    @Override
    public void onEnable() {
        saveDefaultConfig();
        File bannersFile = new File(getDataFolder(), getConfig().getString("gacha_settings.banners_data_file", "banners.yml"));
        bannersFile.getParentFile().mkdirs();
        new File(getDataFolder(), "players.yml").getParentFile().mkdirs();
        // RollCommand's constructor creates and loads both YAML data files, so it must run after
        // their folders exist.
        RollCommand rollCommand = new RollCommand(this);
        getCommand("rollmaster").setExecutor(rollCommand);
        getCommand("rollmaster").setTabCompleter(rollCommand);
        getServer().getPluginManager().registerEvents(rollCommand, this);
        getLogger().info("RollMaster has been enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("RollMaster has been disabled.");
    }
}
