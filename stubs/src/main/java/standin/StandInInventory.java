// Stand-in server's inventories (Bukkit.createInventory menus and player inventories) and their views.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder; this.items = new ItemStack[size]; this.title = title;
    }

    public Component title() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public synchronized ItemStack getItem(int i) { return items[i]; }
    /**
     * Keeps the given stack object itself, so later changes to it show in the inventory, whereas
     * Bukkit stores a copy.
     */
    @Override public synchronized void setItem(int i, ItemStack item) { items[i] = item == null || item.getType().isAir() ? null : item; }

    @Override public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < add.length; n++) {
            ItemStack it = add[n];
            if (it == null || it.getType().isAir()) continue;
            int amount = it.getAmount();
            for (int i = 0; i < items.length && amount > 0; i++) {
                ItemStack s = items[i];
                if (s != null && s.isSimilar(it) && s.getAmount() < s.getMaxStackSize()) {
                    int move = Math.min(amount, s.getMaxStackSize() - s.getAmount());
                    s.setAmount(s.getAmount() + move);
                    amount -= move;
                }
            }
            for (int i = 0; i < items.length && amount > 0; i++) {
                if (items[i] == null) {
                    ItemStack s = it.clone();
                    s.setAmount(Math.min(amount, s.getMaxStackSize()));
                    items[i] = s;
                    amount -= s.getAmount();
                }
            }
            if (amount > 0) { ItemStack rest = it.clone(); rest.setAmount(amount); left.put(n, rest); }
        }
        return left;
    }

    @Override public synchronized ItemStack[] getContents() { return items.clone(); }
    /**
     * Entries past this inventory's size are dropped here, whereas Bukkit throws
     * IllegalArgumentException when the array is longer than the inventory.
     */
    @Override public synchronized void setContents(ItemStack[] c) { Arrays.fill(items, null); for (int i = 0; i < Math.min(c.length, items.length); i++) setItem(i, c[i]); }
    @Override public synchronized boolean contains(Material m) { for (ItemStack s : items) if (s != null && s.getType() == m) return true; return false; }
    @Override public synchronized int firstEmpty() { for (int i = 0; i < items.length; i++) if (items[i] == null) return i; return -1; }
    @Override public synchronized boolean isEmpty() { for (ItemStack s : items) if (s != null) return false; return true; }
    @Override public synchronized void clear() { Arrays.fill(items, null); }
    @Override public synchronized void clear(int i) { items[i] = null; }
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
    @Override public InventoryHolder getHolder() { return holder; }
    /**
     * Always null here, even for a player's inventory, whose location in Bukkit is the player's.
     */
    @Override public Location getLocation() { return null; }

    @Override public List<HumanEntity> getViewers() {
        List<HumanEntity> out = new ArrayList<>();
        for (StandInPlayer p : StandInServer.current().onlinePlayers()) if (p.getOpenInventory().getTopInventory() == this) out.add(p);
        return out;
    }

    /** A player's own inventory: 36 slots, held item in slot 0. */
    public static final class PlayerInv extends StandInInventory implements PlayerInventory {
        /**
         * Only the 36 storage slots here, whereas Bukkit's player inventory also holds the armour
         * and off-hand slots, 41 in all.
         */
        PlayerInv(StandInPlayer owner) { super(owner, 36, Component.text("Inventory")); }
        @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
        @Override public ItemStack getItemInMainHand() { ItemStack s = getItem(0); return s == null ? new ItemStack(Material.AIR) : s; }
        @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
        /**
         * Fixed at 0 here, whereas Bukkit reports the selected hotbar slot, 0 to 8, which the
         * main-hand methods follow.
         */
        @Override public int getHeldItemSlot() { return 0; }
    }

    /** What a player has open: a top inventory (a menu, or their own inventory) over their own inventory. */
    public static final class View implements InventoryView {
        private final StandInPlayer player;
        private final Inventory top, bottom;
        private final Component title;

        View(StandInPlayer player, Inventory top, Inventory bottom, Component title) {
            this.player = player; this.top = top; this.bottom = bottom; this.title = title;
        }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return PlainTextComponentSerializer.plainText().serialize(title); }
        @Override public Component title() { return title; }
        /**
         * Raw slots past the top map straight onto the bottom inventory's index, so raw slot top
         * size + 0 is bottom slot 0; Bukkit's views put the player's main inventory first, making
         * that raw slot 9 and placing the hotbar last.
         */
        @Override public ItemStack getItem(int raw) { return raw < top.getSize() ? top.getItem(raw) : bottom.getItem(raw - top.getSize()); }
        @Override public void setItem(int raw, ItemStack item) { if (raw < top.getSize()) top.setItem(raw, item); else bottom.setItem(raw - top.getSize(), item); }
        @Override public int countSlots() { return top.getSize() + bottom.getSize(); }
        @Override public void close() { player.closeInventory(); }
    }
}
