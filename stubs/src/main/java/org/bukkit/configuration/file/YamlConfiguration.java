// Stand-in of the Bukkit API's YamlConfiguration, handing on to SnakeYAML; an ItemStack is written as a mapping tagged !item.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final Tag ITEM = new Tag("!item");

    /** An empty configuration, as Bukkit gives, when the file can't be read or isn't YAML. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            if (yaml().load(reader) instanceof Map<?, ?> map) {
                config.putAll(map);
            }
        } catch (IOException | RuntimeException e) {
            // The error goes to standard error, not to a server logger as in Bukkit.
            System.err.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        // Bukkit creates missing parent folders before writing; here a missing folder makes the
        // write throw.
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            yaml().dump(toMap(), writer);
        }
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Representer representer = new Representer(options) {
            {
                representers.put(ItemStack.class, data -> representMapping(ITEM, itemToMap((ItemStack) data), DumperOptions.FlowStyle.BLOCK));
            }
        };
        SafeConstructor constructor = new SafeConstructor(new LoaderOptions()) {
            {
                yamlConstructors.put(ITEM, new AbstractConstruct() {
                    @Override
                    public Object construct(Node node) {
                        return mapToItem(constructMapping((MappingNode) node));
                    }
                });
            }
        };
        return new Yaml(constructor, representer, options);
    }

    private static Map<String, Object> itemToMap(ItemStack item) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", item.getType().name());
        map.put("amount", item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            map.put("name", meta.getDisplayName());
        }
        if (meta != null && meta.getLore() != null) {
            map.put("lore", meta.getLore());
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static ItemStack mapToItem(Map<Object, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.getOrDefault("amount", 1)).intValue());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName((String) map.get("name"));
            meta.setLore((List<String>) map.get("lore"));
            item.setItemMeta(meta);
        }
        return item;
    }
}
