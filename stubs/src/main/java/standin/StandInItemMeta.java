// Stand-in server's ItemMeta: name, lore, enchantments and flags; skull and map variants for PLAYER_HEAD and FILLED_MAP.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.map.MapView;

public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public static ItemMeta forMaterial(Material m) {
        // Any other material gets the plain meta here, whereas Bukkit gives typed metas for many
        // more, such as potions and written books, so a cast to those interfaces fails.
        return m == Material.PLAYER_HEAD ? new Skull() : m == Material.FILLED_MAP ? new MapItem() : new StandInItemMeta();
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> l) { lore = l == null ? null : new ArrayList<>(l); }
    @Override public boolean addEnchant(Enchantment e, int level, boolean ignore) {
        // Only the maximum level is checked here; Bukkit also refuses a level below the
        // enchantment's start level unless ignore is true.
        if (!ignore && level > e.getMaxLevel()) return false;
        return !Objects.equals(enchants.put(e, level), level);
    }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }
    @Override public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    @Override public Set<ItemFlag> getItemFlags() { return Set.copyOf(flags); }
    @Override public boolean hasItemFlag(ItemFlag f) { return flags.contains(f); }

    @Override public StandInItemMeta clone() {
        try {
            StandInItemMeta c = (StandInItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = EnumSet.copyOf(flags);
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && o.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && enchants.equals(m.enchants) && flags.equals(m.flags) && extraEquals(m);
    }

    boolean extraEquals(StandInItemMeta m) { return true; }
    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants, flags); }

    /** Head item meta. */
    public static final class Skull extends StandInItemMeta implements SkullMeta {
        private OfflinePlayer owner;
        @Override public boolean setOwningPlayer(OfflinePlayer o) { owner = o; return true; }
        @Override public OfflinePlayer getOwningPlayer() { return owner; }
        @Override public Skull clone() { return (Skull) super.clone(); }
        @Override boolean extraEquals(StandInItemMeta m) { return Objects.equals(owner, ((Skull) m).owner); }
    }

    /** Filled map item meta. */
    public static final class MapItem extends StandInItemMeta implements MapMeta {
        private MapView view;
        @Override public boolean hasMapView() { return view != null; }
        @Override public MapView getMapView() { return view; }
        @Override public void setMapView(MapView v) { view = v; }
        @Override public MapItem clone() { return (MapItem) super.clone(); }
        @Override boolean extraEquals(StandInItemMeta m) { return Objects.equals(view, ((MapItem) m).view); }
    }
}
