// Stand-in for Bukkit's OfflinePlayer API (called members only).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    boolean isOp();
    Player getPlayer();
}
