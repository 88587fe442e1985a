package eu.raldelin.justapi.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Fluent {@link ItemStack} builder for GUIs.
 *
 * <pre>{@code
 * Icon icon = Icon.of(Material.EMERALD)
 *     .name("<gradient:#34D399:#10B981>Voucher!</gradient>")
 *     .amount(8)
 *     .lore(List.of(
 *         "<gray>Click to claim",
 *         "<gray>Cooldown: <green><seconds>s"))
 *     .placeholder("seconds", 12);
 * }</pre>
 *
 * <p>All MiniMessage strings are rendered with {@code italic(false)} so the result matches a
 * plain tooltip rather than italics.
 */
public final class Icon {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Material material = Material.STONE;
    private int amount = 1;
    private String name;
    private final List<String> lore = new ArrayList<>();
    private final Map<String, String> placeholders = new LinkedHashMap<>();
    private OfflinePlayer skullOwner;
    private boolean glow;
    private ItemStack template;

    /** Start an icon with the given material. */
    public static Icon of(Material material) {
        return new Icon().material(material);
    }

    /**
     * Start an icon that mirrors an existing {@link ItemStack} — material and meta are
     * preserved on {@link #build()}. Name and lore set on the builder (with placeholders) are
     * still applied on top of the cloned stack.
     */
    public static Icon ofItem(ItemStack stack) {
        Icon icon = new Icon();
        // Null or air gives an AIR icon with no template, so build() makes a plain stack.
        if (stack == null || stack.getType().isAir()) {
            return icon.material(Material.AIR);
        }
        // Cloned so later changes to the caller's stack do not leak into the icon.
        icon.template = stack.clone();
        icon.material = stack.getType();
        return icon;
    }

    /** Build an icon from a config section: {@code material}, {@code amount}, {@code name}, {@code lore}. */
    public static Icon fromConfig(ConfigurationSection config) {
        Icon icon = new Icon();
        if (config == null) {
            return icon.material(Material.BARRIER).name("<red>Missing config");
        }
        // Unknown or missing material names fall back to STONE.
        Material mat = Material.matchMaterial(config.getString("material", "STONE"));
        icon.material(mat != null ? mat : Material.STONE);
        icon.amount(config.getInt("amount", 1));
        // Name is only set when it is a string, so a non-string name leaves the item's default
        // name.
        if (config.isString("name")) {
            icon.name(config.getString("name"));
        }
        icon.lore(config.getStringList("lore"));
        return icon;
    }

    public Icon material(Material material) {
        if (material != null) {
            this.material = material;
        }
        return this;
    }

    public Icon amount(int amount) {
        // Stack size is clamped to 1..64.
        this.amount = Math.max(1, Math.min(64, amount));
        return this;
    }

    public Icon name(String miniMessage) {
        this.name = miniMessage;
        return this;
    }

    public Icon lore(List<String> miniMessageLines) {
        this.lore.clear();
        if (miniMessageLines != null) {
            this.lore.addAll(miniMessageLines);
        }
        return this;
    }

    public Icon addLore(String miniMessageLine) {
        this.lore.add(miniMessageLine == null ? "" : miniMessageLine);
        return this;
    }

    /**
     * Add a placeholder resolved at {@link #build()} time. Both the {@code name} and every
     * lore line are parsed with the same set, in insertion order.
     */
    public Icon placeholder(String key, Object value) {
        // Null values become an empty string. Values are parsed as MiniMessage, so tags inside
        // them are rendered.
        this.placeholders.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    /** Set the owner of a player head; ignored on items without skull meta. */
    public Icon skullOwner(OfflinePlayer owner) {
        this.skullOwner = owner;
        return this;
    }

    /** Add a fake-enchantment glint by attaching {@code UNBREAKING 1} + hide-enchants. */
    public Icon glow(boolean glow) {
        this.glow = glow;
        return this;
    }

    public Material material() {
        return material;
    }

    public ItemStack build() {
        // The template path keeps the cloned meta and amount; the skull owner, glow and hide flags
        // are not applied.
        if (template != null) {
            ItemStack item = template.clone();
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return item;
            TagResolver[] resolvers = toResolvers();
            if (name != null) {
                meta.displayName(noItalic(MM.deserialize(name, resolvers)));
            }
            if (!lore.isEmpty()) {
                List<Component> rendered = new ArrayList<>(lore.size());
                for (String line : lore) {
                    rendered.add(noItalic(MM.deserialize(line, resolvers)));
                }
                meta.lore(rendered);
            }
            item.setItemMeta(meta);
            return item;
        }
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        TagResolver[] resolvers = toResolvers();

        if (name != null) {
            meta.displayName(noItalic(MM.deserialize(name, resolvers)));
        }
        if (!lore.isEmpty()) {
            List<Component> rendered = new ArrayList<>(lore.size());
            for (String line : lore) {
                rendered.add(noItalic(MM.deserialize(line, resolvers)));
            }
            meta.lore(rendered);
        }
        // Owner is applied only when the meta is skull meta; other items ignore it.
        if (skullOwner != null && meta instanceof SkullMeta skull) {
            try {
                skull.setOwningPlayer(skullOwner);
            } catch (Throwable ignored) {
                // Soft-fail: leave the head without an owner.
            }
        }
        if (glow) {
            try {
                // Unsafe-level enchant allowed; the hidden enchant gives only the glint.
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            } catch (Throwable ignored) {
                // Enchanting failed; the flag below is still applied.
            }
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        // Always hides attribute and unbreakable tooltips on built items.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);
        item.setItemMeta(meta);
        return item;
    }

    private TagResolver[] toResolvers() {
        if (placeholders.isEmpty()) {
            return new TagResolver[0];
        }
        List<TagResolver> list = new ArrayList<>(placeholders.size());
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            list.add(Placeholder.parsed(e.getKey(), e.getValue()));
        }
        return list.toArray(new TagResolver[0]);
    }

    private static Component noItalic(Component c) {
        return c.decoration(TextDecoration.ITALIC, false);
    }
}
