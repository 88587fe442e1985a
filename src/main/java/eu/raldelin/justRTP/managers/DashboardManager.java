package eu.raldelin.justRTP.managers;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Players with a dashboard value awaiting their chat reply. */
public class DashboardManager {

    private final Set<UUID> pendingEdits = ConcurrentHashMap.newKeySet();

    /** Drops the player's pending dashboard chat edit, so another prompt can take the chat. */
    public void clearPendingEdit(UUID playerId) {
        pendingEdits.remove(playerId);
    }
}
