/*
 * A Bukkit event describing an ender dragon swooping at a living target with a given velocity.
 * Listeners can cancel it, and setTarget and setVelocity let them swap the target and velocity,
 * while the dragon itself is fixed at construction.
 */
package com.Lanvitra.dragon.api;

import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.util.Vector;

public class DragonSwoopEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, so it and getHandlers must return
     * this one shared list.
     */
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled;

    private final EnderDragon entity;
    private LivingEntity target;
    private Vector velocity;

    public DragonSwoopEvent(EnderDragon entity, LivingEntity target, Vector velocity) {
        super();
        this.entity = entity;
        this.target = target;
        this.velocity = velocity;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public EnderDragon getEntity() {
        return entity;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public Vector getVelocity() {
        return velocity;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }
}
