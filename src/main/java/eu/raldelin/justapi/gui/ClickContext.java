package eu.raldelin.justapi.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** One click on a menu button: who clicked, where, how, and on which menu. */
public final class ClickContext {

    private final Player player;
    private final int slot;
    private final ClickType clickType;
    private final Menu menu;
    private final ItemStack clicked;

    ClickContext(Player player, int slot, ClickType clickType, Menu menu, ItemStack clicked) {
        this.player = player;
        this.slot = slot;
        this.clickType = clickType;
        this.menu = menu;
        this.clicked = clicked;
    }

    public Player player() {
        return player;
    }

    public int slot() {
        return slot;
    }

    public ClickType clickType() {
        return clickType;
    }

    public Menu menu() {
        return menu;
    }

    public ItemStack clicked() {
        return clicked;
    }

    public boolean isRightClick() {
        return clickType != null && clickType.isRightClick();
    }

    /** Navigates the menu back (see {@link Menu#back()}). */
    public void back() {
        menu.back();
    }
}
