// Stand-in for the Paper API: an entity with health, effects and attributes.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

public interface LivingEntity extends Entity, Attributable, ProjectileSource {

    Location getEyeLocation();

    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    void damage(double amount, Entity source);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    EntityEquipment getEquipment();

    Block getTargetBlockExact(int maxDistance);

    Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluidCollisionMode);

    RayTraceResult rayTraceBlocks(double maxDistance);

    /** The entity in the line of sight within the distance, or null. */
    Entity getTargetEntity(int maxDistance);

    void setAI(boolean ai);

    void setCollidable(boolean collidable);

    void setRemoveWhenFarAway(boolean remove);

    void setCanPickupItems(boolean pickup);

    void setAbsorptionAmount(double amount);
}
