// Stand-in for the Paper API: anything that lives in a world apart from blocks.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    Location getLocation();

    /** Copies the location into the given object and returns it. */
    Location getLocation(Location into);

    boolean teleport(Location location);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean isOnGround();

    double getHeight();

    double getWidth();

    BoundingBox getBoundingBox();

    boolean isValid();

    boolean isDead();

    void remove();

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    Entity getVehicle();

    boolean leaveVehicle();

    void setFallDistance(float distance);

    void setFireTicks(int ticks);

    void setGravity(boolean gravity);

    void setSilent(boolean silent);

    void setInvulnerable(boolean invulnerable);

    void setPersistent(boolean persistent);

    void customName(Component name);

    void setCustomNameVisible(boolean visible);
}
