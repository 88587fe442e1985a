// Stand-in for Bukkit's PlayerJoinEvent (called members only).
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    private Component joinMessage;

    public PlayerJoinEvent(Player player, Component joinMessage) { super(player); this.joinMessage = joinMessage; }

    public Component joinMessage() { return joinMessage; }
    public void joinMessage(Component message) { joinMessage = message; }
}
