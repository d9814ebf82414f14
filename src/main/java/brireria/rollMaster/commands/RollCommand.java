/*
 * Runs a gacha-style banner system. Players open a paged chest menu of banners and click one to
 * pay through Vault and get a weighted random item, while admins build banners in a 36-slot editor
 * that is saved when it closes. Banners live in a YAML file keyed by name, each with a price, an
 * active flag and numbered rows that hold a chance and an item list; per-player roll counters live
 * in players.yml under uuid.bannerName. The command handler, the inventory listeners and the tab
 * completer share these two loaded configurations, and editorMap and priceMap carry a pending
 * banner from the create command to the editor's close event.
 */
package brireria.rollMaster.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class RollCommand implements CommandExecutor, Listener, TabCompleter {

    private final JavaPlugin plugin;
    /**
     * Resolved from the config once, at construction; reload rereads this file but never
     * recomputes the path.
     */
    private File bannersFile;
    /**
     * Reread from disk when the menu opens, on pity and on reload, so edits to the file show up;
     * toggle and editor close change it and save it at once.
     */
    private FileConfiguration bannersData;
    private final File playerDataFile;
    /**
     * Read from disk only at construction and on reload; every counter change is saved straight
     * away through savePlayerData.
     */
    private FileConfiguration playerData;
    /**
     * Keyed by player UUID; an entry exists from a valid create command until that player closes
     * an inventory whose title matches the editor for that banner.
     */
    private final Map<UUID, String> editorMap = new HashMap<>();
    /**
     * Holds the price given to the create command, paired with editorMap through the same UUID.
     */
    private final Map<UUID, Double> priceMap = new HashMap<>();

    private String prefix;
    /**
     * Counter value at which a roll draws from the chance-1 rows instead of the weighted pool;
     * defaults to 75.
     */
    private int guaranteeRolls;

    /**
     * Creates each data file if it is missing, printing any I/O error instead of rethrowing it,
     * then loads both into memory.
     */
    public RollCommand(JavaPlugin plugin) {
        this.plugin = plugin;
        loadConfigValues();

        this.bannersFile = new File(plugin.getDataFolder(), plugin.getConfig().getString("gacha_settings.banners_data_file", "banners.yml"));
        if (!bannersFile.exists()) {
            try { bannersFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
        this.bannersData = YamlConfiguration.loadConfiguration(bannersFile);

        this.playerDataFile = new File(plugin.getDataFolder(), "players.yml");
        if (!playerDataFile.exists()) {
            try { playerDataFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
        this.playerData = YamlConfiguration.loadConfiguration(playerDataFile);
    }

    /**
     * Caches values taken from the config; reload calls this again so they follow config changes.
     */
    private void loadConfigValues() {
        this.prefix = format(plugin.getConfig().getString("messages_prefix"));
        this.guaranteeRolls = plugin.getConfig().getInt("gacha_settings.guarantee_roll_count", 75);
    }

    /**
     * With no arguments, a player who has rollmaster.use gets page 1 of the banner menu; otherwise
     * the first argument picks a subcommand. Every path returns true, so Bukkit never prints the
     * command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("rollmaster.use")) {
                    player.sendMessage(prefix + format(plugin.getConfig().getString("messages.no_permission")));
                    return true;
                }
                openBannerInventory(player, 1);
                return true;
            }
            sender.sendMessage(format(plugin.getConfig().getString("messages.must_be_player")));
            return true;
        }
        // Lowercased so that "Reload" and "RELOAD" match the same case.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "reload" -> {
                if (!sender.hasPermission("rollmaster.reload")) {
                    sender.sendMessage(prefix + format(plugin.getConfig().getString("messages.no_permission")));
                    return true;
                }
                // Order matters: the config comes first, then the values cached from it, then both
                // data files from disk.
                plugin.reloadConfig();
                loadConfigValues();
                this.bannersData = YamlConfiguration.loadConfiguration(bannersFile);
                this.playerData = YamlConfiguration.loadConfiguration(playerDataFile);
                sender.sendMessage(prefix + format(plugin.getConfig().getString("messages.config_reloaded")));
            }
            case "create" -> {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("rollmaster.create")) {
                        player.sendMessage(prefix + format(plugin.getConfig().getString("messages.no_permission")));
                        return true;
                    }
                    handleCreateCommand(player, args);
                } else {
                    sender.sendMessage(format(plugin.getConfig().getString("messages.must_be_player")));
                    return true;
                }
            }
            case "pity" -> {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("rollmaster.pity")) {
                        player.sendMessage(prefix + format(plugin.getConfig().getString("messages.no_permission")));
                        return true;
                    }
                    handlePityCommand(player);
                } else {
                    sender.sendMessage(format(plugin.getConfig().getString("messages.must_be_player")));
                    return true;
                }
            }
            // Unlike create and pity, toggle also works from the console, since it needs only a
            // permission check.
            case "toggle" -> {
                if (!sender.hasPermission("rollmaster.toggle")) {
                    sender.sendMessage(prefix + format(plugin.getConfig().getString("messages.no_permission")));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(prefix + format(plugin.getConfig().getString("messages.toggle_usage")));
                    return true;
                }
                handleToggleCommand(sender, args[1]);
            }
            default -> sender.sendMessage(prefix + format("&cUnknown command."));
        }
        return true;
    }

    /**
     * Prints one line for each banner in the banner file where this player's counter is above
     * zero, filling the configured line format with the current count and the threshold. Counters
     * for banners no longer in the file are not shown.
     */
    private void handlePityCommand(Player player) {
        String uuid = player.getUniqueId().toString();
        boolean hasRolls = false;

        player.sendMessage(format(plugin.getConfig().getString("pity_messages.header")));

        // Reloaded so that banners created or removed since the last load are listed correctly.
        bannersData = YamlConfiguration.loadConfiguration(bannersFile);

        for (String bannerName : bannersData.getKeys(false)) {
            int currentRolls = playerData.getInt(uuid + "." + bannerName, 0);
            if (currentRolls > 0) {
                hasRolls = true;
                String line = plugin.getConfig().getString("pity_messages.line_format")
                        .replace("{banner_name}", bannerName)
                        .replace("{current_rolls}", String.valueOf(currentRolls))
                        .replace("{guarantee_rolls}", String.valueOf(guaranteeRolls));
                player.sendMessage(format(line));
            }
        }

        if (!hasRolls) {
            player.sendMessage(format(plugin.getConfig().getString("pity_messages.no_rolls")));
        }
    }

    /**
     * Flips a banner's active flag and saves at once. A banner with no active key counts as
     * active, so its first toggle turns it off: true is read, false is stored, and the deactivated
     * message is sent.
     */
    private void handleToggleCommand(CommandSender sender, String bannerName) {
        String path = bannerName + ".active";

        if (!bannersData.contains(bannerName)) {
            sender.sendMessage(prefix + format(plugin.getConfig().getString("messages.banner_not_found").replace("{banner_name}", bannerName)));
            return;
        }

        boolean currentState = bannersData.getBoolean(path, true);
        bannersData.set(path, !currentState);

        try {
            bannersData.save(bannersFile);
            // The message is picked from the old state: an old value of false means the banner is
            // now active.
            if (!currentState) {
                sender.sendMessage(prefix + format(plugin.getConfig().getString("messages.banner_activated").replace("{banner_name}", bannerName)));
            } else {
                sender.sendMessage(prefix + format(plugin.getConfig().getString("messages.banner_deactivated").replace("{banner_name}", bannerName)));
            }

        } catch (IOException e) {
            sender.sendMessage(prefix + format(plugin.getConfig().getString("editor_messages.banner_save_error")));
            e.printStackTrace();
        }
    }

    /**
     * Checks the name and price, then opens an editor with one chance marker for each configured
     * editor chance, up to four. Nothing is written here; the banner is saved only when the editor
     * closes.
     */
    private void handleCreateCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(prefix + format(plugin.getConfig().getString("editor_messages.create_usage")));
            return;
        }
        String name = args[1];
        double price;
        try {
            price = Double.parseDouble(args[2]);
            // Negative prices go to the same catch as text that cannot be parsed; zero is
            // accepted, and withdraw never charges for it.
            if (price < 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            player.sendMessage(prefix + format(plugin.getConfig().getString("editor_messages.invalid_price")));
            return;
        }

        // onEditorClose rebuilds this title the same way and compares it after stripping colors,
        // so both places must use the same config key and replacement.
        String editorTitle = format(plugin.getConfig().getString("editor_gui.title").replace("{banner_name}", name));
        Inventory inv = Bukkit.createInventory(null, 36, editorTitle);
        List<Integer> chances = plugin.getConfig().getIntegerList("gacha_settings.editor_chances");
        // First slot of each 9-slot row: row n's marker sits at slot 9*(n-1), and the other 8
        // slots of that row take the items that share its chance.
        int[] slots = {0, 9, 18, 27};
        Material chanceMaterial = Material.matchMaterial(plugin.getConfig().getString("editor_gui.chance_item_material", "WHITE_STAINED_GLASS_PANE"));
        String chanceLore = format(plugin.getConfig().getString("editor_lore.chance_item_name"));
        // With fewer than four configured chances, the later rows get no marker, and onEditorClose
        // skips rows without one.
        for (int i = 0; i < slots.length && i < chances.size(); i++) {
            ItemStack glass = new ItemStack(chanceMaterial);
            ItemMeta meta = glass.getItemMeta();
            if (meta != null) {
                // The chance is stored only inside this display name until the editor is saved,
                // and onEditorClose parses it back out of the name.
                meta.setDisplayName(chanceLore.replace("{chance}", String.valueOf(chances.get(i))));
                glass.setItemMeta(meta);
            }
            inv.setItem(slots[i], glass);
        }
        // Both maps are filled before the inventory opens so the close listener can find the
        // pending banner.
        editorMap.put(player.getUniqueId(), name);
        priceMap.put(player.getUniqueId(), price);
        player.openInventory(inv);
    }

    /**
     * Rereads the banner file and shows up to 27 banners in the top three rows, with navigation in
     * slots 27 to 29. A page past the last one is clamped to the last page, and any value below 1
     * becomes 1.
     */
    public void openBannerInventory(Player player, int page) {
        try {
            this.bannersData = YamlConfiguration.loadConfiguration(bannersFile);
        } catch (Exception e) {
            e.printStackTrace();
            player.sendMessage(prefix + format(plugin.getConfig().getString("messages.banner_data_error")));
            return;
        }

        // Logika sortowania i tworzenia listy zbanerów (aktywne/nieaktywne)
        List<String> activeBanners = new ArrayList<>();
        // Active and inactive names are collected apart so that all active banners are listed
        // first.
        List<String> inactiveBanners = new ArrayList<>();
        for (String name : bannersData.getKeys(false)) {
            ConfigurationSection section = bannersData.getConfigurationSection(name);
            if (section == null) {
                continue;
            }
            if (section.getBoolean("active", true)) {
                activeBanners.add(name);
            } else {
                inactiveBanners.add(name);
            }
        }
        // Within each group, banners later in the file come first.
        Collections.reverse(activeBanners);
        Collections.reverse(inactiveBanners);
        List<String> sortedBanners = new ArrayList<>();
        sortedBanners.addAll(activeBanners);
        sortedBanners.addAll(inactiveBanners);

        // paginacja
        final int ITEMS_PER_PAGE = 27;
        // Example: 30 banners give ceil(30/27) = 2 pages, and page 2 shows list indices 27 to 29
        // in slots 0 to 2. With no banners there are 0 pages, the upper clamp is skipped, the page
        // becomes 1 and the range is empty.
        int totalPages = (int) Math.ceil((double) sortedBanners.size() / ITEMS_PER_PAGE);
        if (page > totalPages && totalPages > 0) {
            page = totalPages;
        }
        if (page < 1) {
            page = 1;
        }
        int start = (page - 1) * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, sortedBanners.size());

        // onInventoryClick spots this menu by the title text before {page}, and it reads the
        // current page from the title's last space-separated word.
        String guiTitle = format(plugin.getConfig().getString("gui.title").replace("{page}", String.valueOf(page)));
        Inventory gui = Bukkit.createInventory(null, 36, guiTitle);
        for (int i = start; i < end; i++) {
            String bannerName = sortedBanners.get(i);
            ConfigurationSection section = bannersData.getConfigurationSection(bannerName);
            if (section != null) {
                boolean isActive = section.getBoolean("active", true);
                double price = section.getDouble("price", 0.0);
                List<String> lore = new ArrayList<>();
                if (isActive) {
                    lore.add(format(plugin.getConfig().getString("lore.price").replace("{price}", String.valueOf(price))));
                } else {
                    lore.add(format(plugin.getConfig().getString("lore.inactive")));
                }

                // Rows 1 to 4 match the editor rows; every saved item's name goes into the lore,
                // whatever its chance.
                for (int row = 1; row <= 4; row++) {
                    ConfigurationSection rowSec = section.getConfigurationSection(String.valueOf(row));
                    if (rowSec != null) {
                        @SuppressWarnings("unchecked") List<ItemStack> items = (List<ItemStack>) rowSec.get("items");
                        if (items != null && !items.isEmpty()) {
                            for (ItemStack item : items) {
                                String itemName = getItemDisplayName(item);
                                lore.add(format(plugin.getConfig().getString("lore.item_list_prefix") + itemName));
                            }
                        }
                    }
                }

                // The click handler tells active banners from inactive ones only by this material,
                // so it reads the same two config keys; arrows are kept for navigation.
                Material displayType = isActive ? Material.valueOf(plugin.getConfig().getString("gui.active_banner_item", "PAPER")) : Material.valueOf(plugin.getConfig().getString("gui.inactive_banner_item", "FILLED_MAP"));
                ItemStack item = new ItemStack(displayType);
                ItemMeta meta = item.getItemMeta();
                // The click handler strips this color and uses the rest of the name as the banner
                // key.
                meta.setDisplayName((isActive ? ChatColor.GREEN : ChatColor.DARK_RED) + bannerName);
                meta.setLore(lore);
                item.setItemMeta(meta);
                gui.setItem(i - start, item);
            }
        }

        // The page indicator is a glass pane, so clicking it matches none of the click handler's
        // branches.
        gui.setItem(27, createNavItem(Material.ARROW, format(plugin.getConfig().getString("gui.nav_item_previous"))));
        gui.setItem(28, createNavItem(Material.GRAY_STAINED_GLASS_PANE, format(plugin.getConfig().getString("gui.nav_item_page_indicator").replace("{page}", String.valueOf(page)))));
        gui.setItem(29, createNavItem(Material.ARROW, format(plugin.getConfig().getString("gui.nav_item_next"))));

        player.openInventory(gui);
    }

    /**
     * Matches the banner menu by comparing the color-stripped view title with the configured title
     * text before {page}. Any click in a matching view is cancelled, including clicks in the
     * player's own inventory, so no items can be moved.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String strippedTitle = ChatColor.stripColor(event.getView().getTitle());
        // Splitting at {page} keeps only the fixed prefix: "Banners - Page {page}" becomes
        // "Banners - Page ". A title without the placeholder is used whole.
        String configPlayerTitle = ChatColor.stripColor(format(plugin.getConfig().getString("gui.title"))).split("\\{page}")[0];

        if (!strippedTitle.startsWith(configPlayerTitle)) {
            return;
        }

        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        ItemMeta meta = clicked.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;
        String displayName = ChatColor.stripColor(meta.getDisplayName());

        Material type = clicked.getType();
        Material activeType = Material.valueOf(plugin.getConfig().getString("gui.active_banner_item", "PAPER"));
        Material inactiveType = Material.valueOf(plugin.getConfig().getString("gui.inactive_banner_item", "FILLED_MAP"));

        // Actions are chosen by the clicked item's material, not by its slot.
        if (type == activeType) {
            giveRandomReward(player, displayName);
        } else if (type == inactiveType) {
            player.sendMessage(prefix + format(plugin.getConfig().getString("messages.banner_inactive")));
        } else if (type == Material.ARROW) {
            // Takes the text after the last space as the page number, so this works only while the
            // configured title ends in {page}.
            int currentPage = Integer.parseInt(strippedTitle.substring(strippedTitle.lastIndexOf(" ") + 1));

            String navPrev = ChatColor.stripColor(format(plugin.getConfig().getString("gui.nav_item_previous")));
            String navNext = ChatColor.stripColor(format(plugin.getConfig().getString("gui.nav_item_next")));

            // Previous does nothing on page 1. Next always asks for currentPage + 1, and
            // openBannerInventory clamps that, so on the last page the same page opens again.
            if (displayName.equals(navPrev) && currentPage > 1) {
                openBannerInventory(player, currentPage - 1);
            } else if (displayName.equals(navNext)) {
                openBannerInventory(player, currentPage + 1);
            }
        }
    }

    /**
     * Runs on every inventory close but acts only when the player has a pending banner and the
     * closed view's title matches that banner's editor title. Each row with a readable marker and
     * at least one item becomes a numbered entry; the whole banner entry is replaced, so reusing a
     * name overwrites its rows and makes it active.
     */
    @EventHandler
    public void onEditorClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (!editorMap.containsKey(uuid)) return;
        String bannerName = editorMap.get(uuid);

        String configEditorTitle = ChatColor.stripColor(format(plugin.getConfig().getString("editor_gui.title").replace("{banner_name}", bannerName)));
        if (!ChatColor.stripColor(event.getView().getTitle()).equals(configEditorTitle)) return;
        
        double price = priceMap.get(uuid);
        Inventory inv = event.getInventory();
        // The pending entries are removed before the banner is built, so the pending state ends
        // even if saving fails.
        editorMap.remove(uuid);
        priceMap.remove(uuid);
        
        Map<String, Object> bannerConfig = new LinkedHashMap<>();
        bannerConfig.put("price", price);
        bannerConfig.put("active", true);
        
        for (int row = 0; row < 4; row++) {
            int startSlot = row * 9;
            ItemStack chanceItem = inv.getItem(startSlot);
            if (chanceItem == null) continue;
            ItemMeta meta = chanceItem.getItemMeta();
            if (meta == null || !meta.hasDisplayName()) continue;

            try {
                String displayName = ChatColor.stripColor(meta.getDisplayName());
                // The marker template is split around {chance}, and -1 keeps any empty trailing
                // part. For example, "Chance: {chance}%" splits into "Chance: " and "%", so the
                // name "Chance: 25%" is left as "25" once both parts are removed.
                String[] chanceParts = ChatColor.stripColor(format(plugin.getConfig().getString("editor_lore.chance_item_name"))).split("\\{chance\\}", -1);

                // If a marker was moved or renamed and no longer parses as a number, the empty
                // catch below skips that row without a message.
                int chance = Integer.parseInt(displayName.replace(chanceParts[0], "").replace(chanceParts[chanceParts.length - 1], "").trim());
                List<ItemStack> items = new ArrayList<>();
                // Slots 1 to 8 of the row are copied as clones, so the saved stacks are separate
                // from the editor's inventory.
                for (int i = 1; i < 9; i++) {
                    ItemStack item = inv.getItem(startSlot + i);
                    if (item != null && item.getType() != Material.AIR) {
                        items.add(item.clone());
                    }
                }
                if (!items.isEmpty()) {
                    Map<String, Object> rowData = new HashMap<>();
                    rowData.put("chance", chance);
                    rowData.put("items", items);
                    // Row keys come from the editor row's position, not from the chance value, and
                    // rows without items are left out, so the numbers can have gaps.
                    bannerConfig.put(String.valueOf(row + 1), rowData);
                }
            } catch (NumberFormatException e) {
            }
        }

        bannersData.set(bannerName, bannerConfig);
        try {
            bannersData.save(bannersFile);
            player.sendMessage(prefix + format(plugin.getConfig().getString("editor_messages.banner_saved").replace("{banner_name}", bannerName)));
        } catch (IOException e) {
            player.sendMessage(prefix + format(plugin.getConfig().getString("editor_messages.banner_save_error")));
            e.printStackTrace();
        }
    }

    /**
     * Charges the price, then counts the roll. When stored count plus one reaches guaranteeRolls
     * and the banner has a row with chance exactly 1, a uniformly random item from those rows is
     * given and the counter resets to 0. Example: threshold 75, stored 74, rolls = 75, guarantee.
     * Otherwise an item is drawn by weight from all rows and the new count is stored.
     */
    private void giveRandomReward(Player player, String bannerName) {
        // Uses the banner data as last loaded, normally when the menu was opened.
        ConfigurationSection section = bannersData.getConfigurationSection(bannerName);
        if (section == null) {
            player.sendMessage(prefix + format(plugin.getConfig().getString("messages.banner_not_found").replace("{banner_name}", bannerName)));
            return;
        }
        double price = section.getDouble("price", 0);
        // withdraw also returns true when nothing can be charged, so rolls are free if Vault or an
        // economy provider is absent.
        if (!withdraw(player, price)) {
            player.sendMessage(prefix + format(plugin.getConfig().getString("messages.not_enough_funds")));
            return;
        }
        String key = player.getUniqueId().toString() + "." + bannerName;
        int rolls = playerData.getInt(key, 0) + 1;
        boolean isGuarantee = rolls >= guaranteeRolls;
        // Identity keys keep equal stacks, from different rows or repeated in one row, as separate
        // entries, each with its own row's weight.
        Map<ItemStack, Integer> weightedPool = new IdentityHashMap<>();
        List<ItemStack> guaranteePool = new ArrayList<>();
        for (String rowKey : section.getKeys(false)) {
            // Every other key that holds a nested section is read as a row.
            if (rowKey.equals("price") || rowKey.equals("active")) continue;
            ConfigurationSection row = section.getConfigurationSection(rowKey);
            if (row == null) continue;
            int chance = row.getInt("chance", 0);
            @SuppressWarnings("unchecked") List<ItemStack> items = (List<ItemStack>) row.get("items");
            if (items == null || items.isEmpty()) continue;
            // Chance-1 items go into the guarantee pool and also stay in the weighted pool below.
            if (isGuarantee && chance == 1) {
                guaranteePool.addAll(items);
            }
            for (ItemStack item : items) {
                weightedPool.put(item, chance);
            }
        }
        // If the threshold is reached but no row has chance 1, the normal roll runs and the
        // counter keeps rising past the threshold.
        if (isGuarantee && !guaranteePool.isEmpty()) {
            Random rand = new Random();
            ItemStack guaranteedItem = guaranteePool.get(rand.nextInt(guaranteePool.size()));
            player.getInventory().addItem(guaranteedItem.clone());
            String itemName = getItemDisplayName(guaranteedItem);
            player.sendMessage(prefix + format(plugin.getConfig().getString("messages.guarantee_reward_received").replace("{item_name}", itemName)));
            playerData.set(key, 0);
            savePlayerData();
            return;
        }
        // Nothing can be drawn, so the price is refunded and the counter is left unchanged.
        if (weightedPool.isEmpty()) {
            player.sendMessage(prefix + format(plugin.getConfig().getString("messages.no_items_in_banner")));
            deposit(player, price);
            return;
        }
        // The counter is saved before the reward is handed over.
        playerData.set(key, rolls);
        savePlayerData();
        ItemStack reward = getWeightedRandom(weightedPool);
        // Cloned so the stack held in the banner data is never given to the player itself.
        player.getInventory().addItem(reward.clone());
        String rewardName = getItemDisplayName(reward);
        player.sendMessage(prefix + format(plugin.getConfig().getString("messages.reward_received").replace("{item_name}", rewardName)));
    }

    /**
     * Draws by cumulative weight: a random number in [0, total) has each weight taken from it in
     * map order until it goes negative. Example: weights 70, 25 and 5 make 100; a draw of 80
     * becomes 10, then -15, so the second item wins. Weight-0 items are never picked, and a total
     * of 0 or less returns the first key.
     */
    private ItemStack getWeightedRandom(Map<ItemStack, Integer> itemsWithWeights) {
        int totalWeight = 0;
        for (int weight : itemsWithWeights.values()) totalWeight += weight;
        if (totalWeight <= 0) return itemsWithWeights.keySet().stream().findFirst().orElse(null);
        Random random = new Random();
        int randomWeight = random.nextInt(totalWeight);
        for (Map.Entry<ItemStack, Integer> entry : itemsWithWeights.entrySet()) {
            randomWeight -= entry.getValue();
            if (randomWeight < 0) return entry.getKey();
        }
        return itemsWithWeights.keySet().stream().findFirst().orElse(null);
    }

    private ItemStack createNavItem(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Uses the custom display name if there is one; otherwise the material name with spaces and
     * only the first letter capitalised, e.g. DIAMOND_SWORD becomes "Diamond sword".
     */
    private String getItemDisplayName(ItemStack item) {
        if (item == null) return "???";
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        String name = item.getType().toString().replace('_', ' ').toLowerCase();
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    private void savePlayerData() {
        try {
            playerData.save(playerDataFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true without charging when the amount is zero or less, when Vault is not loaded, or
     * when no Economy provider is registered. It returns false only when a provider exists and the
     * balance is below the amount.
     */
    private boolean withdraw(Player player, double amount) {
        if (amount <= 0) return true;
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) return true;
        RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) return true;
        Economy econ = registration.getProvider();
        if (econ == null) return true;
        if (econ.getBalance(player) >= amount) {
            econ.withdrawPlayer(player, amount);
            return true;
        }
        return false;
    }

    /**
     * Looks up the provider the same way withdraw does, so a refund goes to the same economy; with
     * no provider it does nothing.
     */
    private void deposit(Player player, double amount) {
        if (amount <= 0) return;
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) return;
        RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) return;
        Economy econ = registration.getProvider();
        if (econ != null) {
            econ.depositPlayer(player, amount);
        }
    }

    /**
     * Turns & color codes into Minecraft color codes.
     */
    private String format(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * For the first argument it offers only the subcommands the sender has permission for,
     * filtered by the typed prefix without regard to case. For the second it gives a name
     * placeholder for create, or the in-memory banner names for toggle; for the third it gives a
     * price placeholder for create.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            if (sender.hasPermission("rollmaster.pity")) {
                completions.add("pity");
            }
            if (sender.hasPermission("rollmaster.reload")) {
                completions.add("reload");
            }
            if (sender.hasPermission("rollmaster.create")) {
                completions.add("create");
            }
            if (sender.hasPermission("rollmaster.toggle")) {
                completions.add("toggle");
            }
            return completions.stream().filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("create") && sender.hasPermission("rollmaster.create")) {
                return Collections.singletonList("<banner_name>");
            }
            if (args[0].equalsIgnoreCase("toggle") && sender.hasPermission("rollmaster.toggle")) {
                return bannersData.getKeys(false).stream().filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            }
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("create") && sender.hasPermission("rollmaster.create")) {
                return Collections.singletonList("<price>");
            }
        }
        return Collections.emptyList();
    }
}
