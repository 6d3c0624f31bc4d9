// Stand-in for the Paper API: an entity is about to take damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause {
        ENTITY_ATTACK, PROJECTILE, FALL, SUFFOCATION, BLOCK_EXPLOSION, ENTITY_EXPLOSION, LIGHTNING, CUSTOM
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    /**
     * No setDamage here, unlike Paper, so a handler cannot change the amount.
     */
    public double getDamage() {
        return damage;
    }

}
