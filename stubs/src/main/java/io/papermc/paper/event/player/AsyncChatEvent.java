// Stand-in for Paper's AsyncChatEvent (called members only).
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Component originalMessage;
    private Component message;
    private boolean cancelled;

    /**
     * Unlike Paper's, it takes no viewers or renderer and uses the given message as the original
     * too.
     */
    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.originalMessage = message; this.message = message;
    }

    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
    public Component originalMessage() { return originalMessage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
