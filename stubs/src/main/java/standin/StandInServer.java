// Stand-in of a Minecraft server running Bukkit plug-ins: it loads one plug-in, provides "Vault" and an economy,
// and lets a person play the players' and the console's part, one line of standard input at a time.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads one plug-in jar and drives it from typed lines: load reads plugin.yml, records its
 * commands and its permissions that default to true, builds the main class and enables it; handle
 * turns each line into joins, commands, tab completions, inventory clicks or balance changes, and
 * the economy registered in the constructor shares its balance map with the money and inv lines.
 */
public class StandInServer extends Server {

    private static final String VERBS = "join NAME [op] | NAME /rollmaster ARGS | console /rollmaster ARGS | tab NAME /rollmaster ARGS"
            + " | put NAME SLOT MATERIAL [AMOUNT] [NAME] | click NAME SLOT | close NAME | money NAME AMOUNT | inv NAME | stop";

    private final File folder;
    private final PrintStream out;
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<String, Double> balances = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final Map<String, Command> commands = new HashMap<>();
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "console";
        }

        public void sendMessage(String message) {
            out.println("[to console] " + message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        getPluginManager().addPlugin("Vault", new JavaPlugin());
        getServicesManager().register(Economy.class, new Economy() {
            public double getBalance(Player player) {
                return balances.getOrDefault(player.getName(), 0.0);
            }

            public void withdrawPlayer(Player player, double amount) {
                balances.put(player.getName(), getBalance(player) - amount);
            }

            public void depositPlayer(Player player, double amount) {
                balances.put(player.getName(), getBalance(player) + amount);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        System.out.println("Ready. Type: " + VERBS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
        }
        server.stop();
    }

    /** Reads plugin.yml through the loader, creates the plug-in's main class and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, values) -> {
            // Only a boolean true default counts here, so permissions whose default is op or not
            // op are never granted by default, unlike Bukkit, which grants those to operators or
            // non-operators.
            if (Boolean.TRUE.equals(values.get("default"))) {
                defaultPermissions.add(permission);
            }
        });
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet().forEach(command -> commands.put(command, new Command()));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), logger, commands);
        getPluginManager().addPlugin(name, plugin);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Carries out one line typed at the console; false for stop. */
    public boolean handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    return false;
                }
                case "join" -> players.put(words[1], new StandInPlayer(words[1], words.length > 2 && words[2].equals("op")));
                case "tab" -> dispatch(player(words[1]), line.substring(line.indexOf('/') + 1), true);
                case "put" -> {
                    ItemStack item = new ItemStack(Material.valueOf(words[3].toUpperCase()), words.length > 4 ? Integer.parseInt(words[4]) : 1);
                    if (words.length > 5) {
                        ItemMeta meta = item.getItemMeta();
                        meta.setDisplayName(String.join(" ", Arrays.copyOfRange(words, 5, words.length)));
                        item.setItemMeta(meta);
                    }
                    StandInPlayer player = player(words[1]);
                    int slot = Integer.parseInt(words[2]);
                    if (!player.click(slot).isCancelled()) {
                        player.view.getTopInventory().setItem(slot, item);
                    }
                }
                case "click" -> player(words[1]).click(Integer.parseInt(words[2]));
                case "close" -> player(words[1]).closeInventory();
                case "money" -> balances.put(words[1], Double.parseDouble(words[2]));
                case "inv" -> {
                    print(words[1] + "'s inventory, balance " + balances.getOrDefault(words[1], 0.0), player(words[1]).getInventory());
                }
                default -> {
                    if (words.length < 2 || !words[1].startsWith("/")) {
                        out.println("Unknown input. Type: " + VERBS);
                    } else {
                        dispatch(words[0].equals("console") ? console : player(words[0]), line.substring(line.indexOf('/') + 1), false);
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String typed, boolean tab) {
        String[] parts = typed.split(" ", tab ? -1 : 0);
        Command command = commands.get(parts[0].toLowerCase());
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (command == null) {
            out.println("Unknown command: /" + parts[0]);
        } else if (tab) {
            out.println("[tab] " + command.tabComplete(sender, parts[0], args));
        } else {
            command.execute(sender, parts[0], args);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " has joined");
        }
        return player;
    }

    private void print(String heading, Inventory inventory) {
        out.println(heading);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                out.println("  " + slot + ": " + inventory.getItem(slot));
            }
        }
    }

    private class StandInPlayer implements Player {

        private final String name;
        private final boolean op;
        private final PlayerInventory inventory;
        private InventoryView view;

        StandInPlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
            this.inventory = new PlayerInventory(name);
        }

        public String getName() {
            return name;
        }

        /** The UUID an offline-mode server derives from the name, so that data stays the player's across restarts. */
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }

        public boolean hasPermission(String permission) {
            // An operator gets every permission here, even one whose default is false, which
            // Bukkit denies an operator unless it is granted otherwise.
            return op || defaultPermissions.contains(permission);
        }

        public PlayerInventory getInventory() {
            return inventory;
        }

        /**
         * No InventoryOpenEvent is fired before the view opens, so a listener cannot cancel the
         * opening as it can on a Bukkit server.
         */
        public void openInventory(Inventory top) {
            closeInventory();
            view = new InventoryView(this, top);
            print(name + " sees \"" + view.getTitle() + "\"", top);
        }

        void closeInventory() {
            if (view != null) {
                InventoryView closed = view;
                view = null;
                getPluginManager().callEvent(new InventoryCloseEvent(closed));
            }
        }

        InventoryClickEvent click(int slot) {
            if (view == null) {
                throw new IllegalStateException(name + " has no inventory open");
            }
            InventoryClickEvent event = new InventoryClickEvent(view, slot);
            getPluginManager().callEvent(event);
            return event;
        }
    }
}
