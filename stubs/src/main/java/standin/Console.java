// Stand-in server's console actions (one line each): join, perm, NAME /command, chat, click, close, inv, tp, fly, glide, status, money, tps, map.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import javax.imageio.ImageIO;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.potion.PotionEffect;

final class Console {
    static final String HELP = "actions: join NAME [op] | perm NAME NODE [true|false] | NAME /command args | chat NAME TEXT | "
            + "click NAME SLOT [left|right|shift] | close NAME | inv NAME | tp NAME X Y Z | fly NAME | glide NAME | status NAME | "
            + "money NAME [AMOUNT] | tps VALUE | map NAME FILE.png | wait TICKS | quit NAME | stop";

    private final StandInServer server;

    Console(StandInServer server) { this.server = server; }

    private static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }
    private static void print(String s) { Out.println(s); }
    private static String fmt(String f, Object... a) { return String.format(Locale.ROOT, f, a); }

    private StandInPlayer player(String[] w) {
        if (w.length < 2) throw new IllegalArgumentException("a player name is missing; " + HELP);
        StandInPlayer p = server.player(w[1]);
        if (p == null) throw new IllegalArgumentException("no player online named " + w[1]);
        return p;
    }

    private static String arg(String[] w, int i) {
        if (w.length <= i) throw new IllegalArgumentException("missing argument; " + HELP);
        return w[i];
    }

    void execute(String line) {
        String[] w = line.split("\\s+");
        if (w.length >= 2 && w[1].startsWith("/")) {
            StandInPlayer p = server.player(w[0]);
            if (p == null) throw new IllegalArgumentException("no player online named " + w[0]);
            command(p, line.substring(line.indexOf('/')));
            return;
        }
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(arg(w, 1), w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "perm" -> {
                StandInPlayer p = player(w);
                boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                p.setPermission(arg(w, 2), value);
                print(p.getName() + " " + w[2] + " = " + value);
            }
            case "chat" -> chat(player(w), line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
            case "click" -> click(player(w), Integer.parseInt(arg(w, 2)), w.length > 3 ? w[3] : "left");
            case "close" -> {
                StandInPlayer p = player(w);
                boolean open = p.openMenu() != null;
                p.closeInventory();
                print(open ? p.getName() + " closed the menu" : p.getName() + " has no menu open");
            }
            case "inv" -> inv(player(w));
            case "tp" -> tp(player(w), Double.parseDouble(arg(w, 2)), Double.parseDouble(arg(w, 3)), Double.parseDouble(arg(w, 4)));
            case "fly" -> fly(player(w));
            case "glide" -> glide(player(w));
            case "status" -> status(player(w));
            case "money" -> {
                StandInPlayer p = player(w);
                if (w.length > 2) server.economy().setBalance(p.getUniqueId(), Double.parseDouble(w[2]));
                print(fmt("%s balance: %.2f", p.getName(), server.economy().balance(p.getUniqueId())));
            }
            case "tps" -> {
                server.setTps(Double.parseDouble(arg(w, 1)));
                print("TPS: " + server.getTPS()[0]);
            }
            case "map" -> map(player(w), arg(w, 2));
            case "quit" -> server.quit(player(w));
            case "help" -> print(HELP);
            default -> throw new IllegalArgumentException("unknown action '" + w[0] + "'; " + HELP);
        }
    }

    private void command(StandInPlayer p, String message) {
        PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, message);
        server.plugins().callEvent(ev);
        if (ev.isCancelled()) return;
        String m = ev.getMessage().startsWith("/") ? ev.getMessage().substring(1) : ev.getMessage();
        String[] parts = m.split(" ");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand c = server.getPluginCommand(label);
        if (c == null || !c.getPlugin().isEnabled()) {
            p.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (c.getPermission() != null && !p.hasPermission(c.getPermission())) {
            p.sendMessage("You do not have permission to use this command.");
            return;
        }
        try {
            c.execute(p, label, args);
        } catch (Throwable t) {
            c.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + m + "' in plugin " + c.getPlugin().getName(), t);
            p.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private void chat(StandInPlayer p, String text) {
        AsyncChatEvent ev = new AsyncChatEvent(true, p, Component.text(text));
        server.plugins().callEvent(ev);
        if (ev.isCancelled()) return;
        String s = "<" + p.getName() + "> " + plain(ev.message());
        for (StandInPlayer q : server.onlinePlayers()) q.sendMessage(s);
    }

    private void click(StandInPlayer p, int raw, String kind) {
        StandInInventory.View v = (StandInInventory.View) p.getOpenInventory();
        if (raw < 0 || raw >= v.countSlots()) throw new IllegalArgumentException("slot " + raw + " is outside the open view (0.." + (v.countSlots() - 1) + ")");
        ClickType type = switch (kind.toLowerCase(Locale.ROOT)) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        InventoryClickEvent ev = new InventoryClickEvent(v, raw, type);
        server.plugins().callEvent(ev);
        if (ev.isCancelled()) {
            print("click cancelled");
            return;
        }
        Inventory clicked = ev.getClickedInventory();
        ItemStack item = ev.getCurrentItem();
        // An uncancelled click moves the whole clicked stack straight into the player's inventory,
        // whatever the click type. The real server instead lifts all of it with a left click, or
        // half with a right click, onto the cursor.
        if (clicked != null && clicked != p.getInventory() && item != null) {
            clicked.setItem(ev.getSlot(), null);
            p.getInventory().addItem(item);
            print("click not cancelled: " + p.getName() + " took " + item.getType() + " x" + item.getAmount() + " out of the menu");
        } else print("click not cancelled");
    }

    static String describe(int slot, ItemStack item) {
        StringBuilder sb = new StringBuilder().append(slot).append(": ").append(item.getType());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) sb.append(' ').append(plain(meta.displayName()));
        if (meta != null && meta.hasLore()) for (Component l : meta.lore()) sb.append(" | ").append(plain(l));
        return sb.toString().stripTrailing();
    }

    private void inv(StandInPlayer p) {
        StandInInventory.View menu = p.openMenu();
        Inventory inv = menu != null ? menu.getTopInventory() : p.getInventory();
        print(menu != null ? menu.getTitle() : "(no menu open) " + p.getName() + "'s inventory");
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item != null) print(describe(i, item));
        }
    }

    private void tp(StandInPlayer p, double x, double y, double z) {
        Location old = p.getLocation();
        Location dest = new Location(server.world(), x, y, z, old.getYaw(), old.getPitch());
        int groundTop = server.world().getHighestBlockYAt((int) Math.floor(x), (int) Math.floor(z));
        double groundY = groundTop + 1;
        double fall = y - groundY;
        p.teleport(dest);
        // A real teleport deals no fall damage, but here a drop of more than 3 blocks is played
        // out as a fall. For example, y 70 over a ground top of 63 lands the player at 64, a fall
        // of 6. Unless the ground block is water, that calls a FALL damage event of 3.
        if (fall <= 3) {
            print(fmt("%s teleported to %.2f %.2f %.2f", p.getName(), x, y, z));
            return;
        }
        Location landed = dest.clone();
        landed.setY(groundY);
        p.teleport(landed);
        Material ground = server.world().getBlockAt((int) Math.floor(x), groundTop, (int) Math.floor(z)).getType();
        if (ground == Material.WATER) {
            print(fmt("%s fell %.1f blocks into water at %.2f %.2f %.2f", p.getName(), fall, x, groundY, z));
            return;
        }
        p.setFallDistance((float) fall);
        EntityDamageEvent ev = new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, Math.max(0, fall - 3));
        server.plugins().callEvent(ev);
        p.setFallDistance(0);
        print(fmt("%s fell %.1f blocks and landed at %.2f %.2f %.2f: fall damage %s", p.getName(), fall, x, groundY, z,
                ev.isCancelled() ? "cancelled" : fmt("%.1f taken", ev.getDamage())));
    }

    private void fly(StandInPlayer p) {
        boolean to = !p.isFlying();
        PlayerToggleFlightEvent ev = new PlayerToggleFlightEvent(p, to);
        server.plugins().callEvent(ev);
        if (ev.isCancelled()) print(p.getName() + " flight toggle cancelled; flying: " + p.isFlying());
        else if (!p.getAllowFlight()) print(p.getName() + " may not fly (allowFlight false); flying: " + p.isFlying());
        else {
            p.setFlying(to);
            print(p.getName() + " flying: " + to);
        }
    }

    private void glide(StandInPlayer p) {
        boolean to = !p.isGliding();
        EntityToggleGlideEvent ev = new EntityToggleGlideEvent(p, to);
        server.plugins().callEvent(ev);
        if (ev.isCancelled()) print(p.getName() + " glide toggle cancelled; gliding: " + p.isGliding());
        else {
            p.setGliding(to);
            print(p.getName() + " gliding: " + to);
        }
    }

    private void status(StandInPlayer p) {
        Location l = p.getLocation();
        print(fmt("%s in %s at %.2f %.2f %.2f (on ground: %s)", p.getName(), l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), p.isOnGround()));
        print(fmt("allowFlight: %s, flying: %s, gliding: %s", p.getAllowFlight(), p.isFlying(), p.isGliding()));
        List<String> effects = new ArrayList<>();
        for (PotionEffect e : p.getActivePotionEffects()) effects.add(e.toString());
        print("effects: " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
        print(fmt("balance: %.2f", server.economy().balance(p.getUniqueId())));
        List<String> near = new ArrayList<>();
        for (StandInEntity e : server.world().spawnedEntities()) {
            if (e instanceof StandInEntity.DisplayImpl d && d.getLocation().distanceSquared(l) <= 16 * 16) near.add(d.describe());
        }
        print("displays within 16 blocks: " + near.size() + (near.isEmpty() ? "" : " [" + String.join("; ", near) + "]"));
    }

    private void map(StandInPlayer p, String file) {
        for (ItemStack s : p.getInventory().getContents()) {
            if (s == null || s.getType() != Material.FILLED_MAP || !(s.getItemMeta() instanceof MapMeta mm) || !mm.hasMapView()) continue;
            if (!(mm.getMapView() instanceof StandInMapView view)) break;
            BufferedImage img = view.render(p);
            File out = new File(file);
            try {
                if (out.getAbsoluteFile().getParentFile() != null) out.getAbsoluteFile().getParentFile().mkdirs();
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot write " + out + ": " + e.getMessage());
            }
            print("map #" + view.getId() + " written to " + out.getPath());
            return;
        }
        throw new IllegalArgumentException(p.getName() + " holds no filled map");
    }
}
