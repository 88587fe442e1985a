// Stand-in server's player, implementing Bukkit's Player: records what it is sent, holds permissions, inventory, effects and flight.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private volatile boolean op, online = true;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = java.util.Collections.synchronizedList(new ArrayList<>());
    private final List<String> sounds = java.util.Collections.synchronizedList(new ArrayList<>());
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final StandInInventory.PlayerInv inventory;
    private final StandInInventory.View ownView;
    private volatile StandInInventory.View view;
    private volatile boolean gliding, allowFlight, flying, sprinting;

    StandInPlayer(StandInServer server, String name, boolean op, Location at) {
        super(server, offlineUuid(name), at);
        this.name = name; this.op = op;
        this.inventory = new StandInInventory.PlayerInv(this);
        // The own view has the player inventory as both top and bottom, whereas Bukkit's default
        // view has the player's crafting grid as its top inventory.
        this.ownView = new StandInInventory.View(this, inventory, inventory, Component.text("Inventory"));
        this.view = ownView;
    }

    /** The UUID a player of this name gets (offline-mode style, name based). */
    public static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    /** Plain text of every message and title sent to this player, in order. */
    public List<String> messages() { synchronized (messages) { return List.copyOf(messages); } }

    /** Sound ids played to this player, in order. */
    public List<String> sounds() { synchronized (sounds) { return List.copyOf(sounds); } }

    /** An explicit permission, which wins over descriptor defaults and op. */
    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(java.util.Locale.ROOT), value); }

    public void setOp(boolean value) { op = value; }

    private void deliver(String text) {
        messages.add(text);
        Out.println("[" + name + "] " + text);
    }

    private static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    @Override public void sendMessage(String message) { deliver(message); }
    @Override public void sendMessage(Component message) { deliver(plain(message)); }
    @Override public void sendActionBar(Component message) { deliver("action bar: " + plain(message)); }

    /** Recorded as "title: MAIN | SUB" (no "| SUB" when the subtitle is empty). */
    @Override public void showTitle(Title title) {
        String sub = plain(title.subtitle());
        deliver("title: " + plain(title.title()) + (sub.isEmpty() ? "" : " | " + sub));
    }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online && super.isValid(); }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public void remove() { online = false; super.remove(); }
    void goOffline() { online = false; }

    /** Explicit permission, else the default from a loaded plugin's descriptor, else op. */
    @Override public boolean hasPermission(String node) {
        // A null node gives false here, whereas Bukkit's permission check throws
        // IllegalArgumentException for a null name.
        if (node == null) return false;
        Boolean explicit = permissions.get(node.toLowerCase(java.util.Locale.ROOT));
        if (explicit != null) return explicit;
        Boolean byDefault = server.plugins().permissionDefault(node, op);
        return byDefault != null ? byDefault : op;
    }

    @Override public void playSound(Location location, String sound, float volume, float pitch) { sounds.add(sound); }
    /**
     * Does nothing here, whereas Bukkit resends the inventory contents to the client.
     */
    @Override public void updateInventory() {}
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }

    /** The open menu, or null when only the player's own inventory is open. */
    public StandInInventory.View openMenu() { return view == ownView ? null : view; }

    @Override public InventoryView openInventory(Inventory inv) {
        if (!online) return null;
        closeMenu();
        Component title = inv instanceof StandInInventory s ? s.title() : Component.text("Chest");
        view = inv == inventory ? ownView : new StandInInventory.View(this, inv, inventory, title);
        return view;
    }

    @Override public void closeInventory() { closeMenu(); }

    private void closeMenu() {
        StandInInventory.View old = view;
        if (old == ownView) return;
        server.plugins().callEvent(new InventoryCloseEvent(old));
        if (view == old) view = ownView;
    }

    @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }

    /** One tick: effect durations count down (infinite ones, -1, stay). */
    void tick() {
        for (PotionEffect e : effects.values()) {
            if (e.getDuration() < 0) continue;
            if (e.getDuration() <= 1) effects.remove(e.getType(), e);
            else effects.replace(e.getType(), e, e.withDuration(e.getDuration() - 1));
        }
    }

    @Override public boolean isGliding() { return gliding; }
    @Override public void setGliding(boolean g) { gliding = g; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean f) { allowFlight = f; if (!f) flying = false; }
    @Override public boolean isFlying() { return flying; }
    @Override public void setFlying(boolean f) {
        if (f && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = f;
    }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public void setSprinting(boolean s) { sprinting = s; }
    @Override public boolean isOnGround() { return !flying && super.isOnGround(); }
    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
