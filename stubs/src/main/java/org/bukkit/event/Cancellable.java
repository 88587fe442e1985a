// Stand-in for Bukkit's Cancellable API (called members only).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
