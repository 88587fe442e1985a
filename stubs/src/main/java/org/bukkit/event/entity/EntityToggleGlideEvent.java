// Stand-in for Bukkit's EntityToggleGlideEvent (called members only).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
    private final boolean isGliding;
    private boolean cancelled;

    public EntityToggleGlideEvent(LivingEntity who, boolean isGliding) { super(who); this.isGliding = isGliding; }

    /** The glide state the entity is switching to. */
    public boolean isGliding() { return isGliding; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
