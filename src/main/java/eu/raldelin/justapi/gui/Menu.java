package eu.raldelin.justapi.gui;

import eu.raldelin.justapi.scheduler.Schedulers;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chest-menu base. Plugins declare a 9..54 slot {@link Menu} by overriding
 * {@link #redraw()} — set buttons from the current plugin state, then call {@link #open()}
 * (rebuild) or {@link #refresh()} (redraw + repaint) when something needs to change.
 *
 * <p>One {@link Menu} instance ↔ one viewer ↔ one inventory. The parent traversed
 * by {@link #back()} is set when one menu {@link #openFrom(Menu)} another.
 */
public abstract class Menu {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final JavaPlugin plugin;
    protected final Player viewer;

    private final int size;
    private final String rawTitle;
    private final Map<Integer, Button> buttons = new HashMap<>();
    private Menu parent;
    private Runnable fallbackBack;
    private Inventory inventory;
    private Schedulers.Repeating refreshTask;
    private long autoRefreshTicks;

    protected Menu(JavaPlugin plugin, Player viewer, String rawTitle, int rows) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.rawTitle = rawTitle == null ? "" : rawTitle;
        // Rows are clamped so size is 9..54, e.g. 0 rows gives 9 slots and 7 rows gives 54.
        this.size = Math.max(9, Math.min(54, rows * 9));
    }

    // ---------------------------------------------------------------- overridable hooks

    /** Replace this menu's button set. Called every time {@link #open()} or {@link #refresh()} runs. */
    protected abstract void redraw();

    /** Optional cleanup hook fired on close. */
    protected void onClose() {
    }

    // --------------------------------------------------------------- builder DSL

    /** Place a button at the given slot. Slots outside {@code [0, size)} are ignored. */
    protected final void set(int slot, Button button) {
        // Out-of-range slots and null buttons are ignored silently.
        if (slot < 0 || slot >= size || button == null) return;
        buttons.put(slot, button);
    }

    /** Place a non-interactive display icon at the given slot. */
    protected final void set(int slot, Icon icon) {
        set(slot, Button.display(icon));
    }

    /** @return the menu's total slot capacity (9, 18, ..., 54). */
    protected final int size() {
        return size;
    }

    /** @return the menu's row count (1..6). */
    protected final int rows() {
        return size / 9;
    }

    /** Frame the menu's perimeter with the design filler pane (see {@link Design#border}). */
    protected final void border() {
        Design.border(this);
    }

    /** Standard back button at {@code slot} (see {@link Design#backButton}). */
    protected final void backButton(int slot) {
        set(slot, Design.backButton(this));
    }

    /**
     * Fill every remaining empty slot with a {@link Design#filler()} display button.
     * Slots already set are left alone, so call this at the end of {@link #redraw()}.
     */
    protected final void fillEmpty() {
        // One shared filler instance serves every empty slot.
        Button filler = Button.display(Design.filler());
        for (int slot = 0; slot < size; slot++) {
            buttons.putIfAbsent(slot, filler);
        }
    }

    /**
     * Enable period-driven auto-refresh — one entity-thread task at {@code periodTicks},
     * cancelled once the menu closes or the viewer leaves the GUI.
     */
    protected final void autoRefresh(long periodTicks) {
        // A period under one tick is raised to 1. If the menu is already open the task starts now;
        // otherwise open() starts it.
        this.autoRefreshTicks = Math.max(1L, periodTicks);
        if (inventory != null && refreshTask == null) {
            startAutoRefresh();
        }
    }

    private void startAutoRefresh() {
        // Guards against a second task, since open() calls this on every rebuild.
        if (autoRefreshTicks <= 0L || refreshTask != null) return;
        refreshTask = Schedulers.entityRepeating(plugin, viewer, () -> {
            // Self-cancel once the viewer leaves this menu, even if the close event is missed.
            if (!viewer.isOnline() || inventory == null) {
                stopAutoRefresh();
                return;
            }
            InventoryHolder holder = viewer.getOpenInventory().getTopInventory().getHolder();
            // Stops when the viewer's top inventory belongs to another menu or is not a menu at
            // all.
            if (!(holder instanceof MenuHolder mh) || mh.menu() != this) {
                stopAutoRefresh();
                return;
            }
            refresh();
        }, autoRefreshTicks, autoRefreshTicks);
    }

    private void stopAutoRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /** @return the player viewing this menu. */
    public final Player viewer() {
        return viewer;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Open this menu with {@code parent} as the navigation predecessor for {@link #back()}. */
    public final void openFrom(Menu parent) {
        this.parent = parent;
        open();
    }

    /** Open (or rebuild) this menu. The work is dispatched to the viewer's scheduler. */
    public final void open() {
        if (viewer == null || !viewer.isOnline()) return;
        // All inventory work runs on the viewer's entity thread; online is checked again because
        // the player may leave before it runs.
        Schedulers.entity(plugin, viewer, () -> {
            if (!viewer.isOnline()) return;
            // Old buttons are cleared so slots that redraw() no longer sets do not keep stale
            // buttons.
            buttons.clear();
            redraw();
            Component title = MM.deserialize(rawTitle);
            MenuHolder holder = new MenuHolder(this);
            Inventory inv = Bukkit.createInventory(holder, size, title);
            // The holder is linked to the inventory before it is shown, so the listener can find
            // this menu from any click.
            holder.attach(inv);
            paint(inv);
            // Set only once the inventory is built, so refresh() before then falls back to open().
            this.inventory = inv;
            viewer.openInventory(inv);
            Sounds.play(viewer, "open");
            startAutoRefresh();
        });
    }

    /** Redraw the button set and update the live inventory in place; opens the menu if it never was. */
    public final void refresh() {
        if (inventory == null) {
            open();
            return;
        }
        Schedulers.entity(plugin, viewer, () -> {
            if (!viewer.isOnline() || inventory == null) return;
            buttons.clear();
            redraw();
            // The inventory is cleared first, so slots without a button end up empty.
            inventory.clear();
            paint(inventory);
            viewer.updateInventory();
        });
    }

    /**
     * Declare a target to use when {@link #back()} is invoked with no {@link #openFrom(Menu)}
     * parent. A parent set by {@link #openFrom(Menu)} wins over this fallback.
     */
    protected final void fallbackBack(Runnable target) {
        this.fallbackBack = target;
    }

    /**
     * Navigate back: opens the {@link #openFrom(Menu)} parent if one was set; otherwise runs
     * the fallback registered via {@link #fallbackBack(Runnable)}; otherwise closes the menu.
     */
    public final void back() {
        if (parent != null) {
            // Reopens the parent, which rebuilds it from its current state.
            parent.open();
        } else if (fallbackBack != null) {
            fallbackBack.run();
        } else {
            close();
        }
    }

    /** Close the viewer's open inventory. */
    public final void close() {
        if (viewer == null || !viewer.isOnline()) return;
        Schedulers.entity(plugin, viewer, viewer::closeInventory);
    }

    private void paint(Inventory inv) {
        for (Map.Entry<Integer, Button> e : buttons.entrySet()) {
            inv.setItem(e.getKey(), e.getValue().icon().build());
        }
    }

    // ---------------------------------------------------------------- internal

    final void handleClick(int slot, ClickType clickType, ItemStack clicked) {
        // Slots without a button or with a display button ignore clicks.
        Button button = buttons.get(slot);
        if (button == null || !button.hasAction()) return;
        button.click(new ClickContext(viewer, slot, clickType, this, clicked));
    }

    final void handleClose() {
        // Stops the refresh task before the subclass hook, so onClose never races a refresh.
        stopAutoRefresh();
        onClose();
    }
}
