// Stand-in for Bukkit's CommandSender API (called members only); Component messages come through Adventure's Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    Server getServer();
}
