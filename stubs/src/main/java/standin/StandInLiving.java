// Stand-in for the Paper server: a living entity: health and damage through the damage events,
// death with its drops, potion effects that run out, attributes, fall damage and line of sight.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandInLiving extends StandInEntity implements LivingEntity {
    private final Map<Attribute, StandInAttribute> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final StandInInventory equipment = new StandInInventory();
    private final double speed;
    protected double health;
    protected boolean dead;
    private boolean ai = true;

    protected StandInLiving(StandInWorld world, EntityType type, Location at, double width, double height,
            double maxHealth, double speed) {
        super(world, type, at, width, height);
        this.health = maxHealth;
        this.speed = speed;
        attribute(Attribute.MAX_HEALTH).setBaseValue(maxHealth);
    }

    private StandInAttribute attribute(Attribute a) {
        return attributes.computeIfAbsent(a, k -> new StandInAttribute(
                k == Attribute.MOVEMENT_SPEED ? speed : k.getDefaultValue(),
                () -> health = Math.min(health, getMaxHealth())));
    }

    double getMaxHealth() {
        return attribute(Attribute.MAX_HEALTH).getValue();
    }

    boolean hasAI() {
        return ai;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute is made on first request with its default value, while Paper returns
        // null for an attribute the entity's kind does not have.
        return attribute(attribute);
    }

    @Override
    void tick() {
        super.tick();
        if (removed || dead) return;
        // Effects here only count down and run out and do nothing to the entity, while in the game
        // poison, regeneration and the like act each tick.
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.getDuration() <= 1) {
                effects.remove(e.getType());
                server.print(this + " lost " + StandInWorld.key(e.getType()) + " (ran out)");
            } else {
                effects.put(e.getType(), e.withDuration(e.getDuration() - 1));
            }
        }
    }

    /** More than 3 blocks of falling hurt on landing. */
    @Override
    protected void land() {
        float fallen = getFallDistance();
        super.land();
        if (fallen > 3 && takesFallDamage()) hurt(Math.ceil(fallen - 3), null, DamageCause.FALL);
    }

    protected boolean takesFallDamage() {
        return true;
    }

    // ---------- damage and death ----------

    /**
     * Damage of a cause, from an entity or none: the damage event runs first and may cancel it or
     * change the amount; at no health left the entity dies.
     */
    void hurt(double amount, StandInEntity damager, DamageCause cause) {
        if (!isValid() || dead || isInvulnerable()) return;
        EntityDamageEvent event = damager == null ? new EntityDamageEvent(this, cause, amount)
                : new EntityDamageByEntityEvent(damager, this, cause, amount);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The damage the event leaves is taken whole, with no armour, resistance or hurt cooldown
        // between hits to reduce it as the game would.
        health = Math.max(0, health - event.getDamage());
        server.print(String.format("%s took %.1f damage (%s%s), health %.1f/%.1f", this, event.getDamage(),
                StandInWorld.key(cause), damager == null ? "" : " from " + damager, health, getMaxHealth()));
        if (health <= 0) die();
    }

    /** What the entity drops when it dies, and its experience. */
    protected List<ItemStack> drops() {
        return new ArrayList<>();
    }

    protected int droppedExp() {
        return 0;
    }

    protected EntityDeathEvent deathEvent() {
        return new EntityDeathEvent(this, drops(), droppedExp());
    }

    protected void die() {
        dead = true;
        health = 0;
        EntityDeathEvent event = deathEvent();
        server.getPluginManager().callEvent(event);
        server.print(this + " died");
        for (ItemStack drop : event.getDrops()) world.dropItem(location, drop);
        if (event.getDroppedExp() > 0) server.print(this + " dropped " + event.getDroppedExp() + " experience");
        afterDeath();
    }

    protected void afterDeath() {
        remove();
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !dead;
    }

    @Override
    public boolean isDead() {
        return super.isDead() || dead;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", not " + health);
        }
        this.health = health;
        server.print(String.format("%s health set to %.1f", this, health));
        if (health == 0 && !dead) die();
    }

    @Override
    public void damage(double amount) {
        hurt(amount, null, DamageCause.CUSTOM);
    }

    @Override
    public void damage(double amount, Entity source) {
        hurt(amount, (StandInEntity) source, source == null ? DamageCause.CUSTOM : DamageCause.ENTITY_ATTACK);
    }

    // ---------- potion effects ----------

    /** Takes the effect unless one of a higher level, or as high and lasting longer, is there. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) {
            return false;
        }
        effects.put(effect.getType(), effect);
        // A refresh of the same level is not news.
        if (old == null || old.getAmplifier() != effect.getAmplifier()) {
            server.print(String.format("%s got %s %d for %d ticks", this, StandInWorld.key(effect.getType()),
                    effect.getAmplifier() + 1, effect.getDuration()));
        }
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type) != null) server.print(this + " lost " + StandInWorld.key(type));
    }

    void clearPotionEffects() {
        for (PotionEffectType type : new ArrayList<>(effects.keySet())) removePotionEffect(type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    // ---------- sight ----------

    public double getEyeHeight() {
        // Every kind gets 0.85 of its height as eye height here, while the game gives some kinds
        // their own, such as 1.74 for a zombie.
        return height * 0.85;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        return getTargetBlockExact(maxDistance, FluidCollisionMode.NEVER);
    }

    @Override
    public Block getTargetBlockExact(int maxDistance, FluidCollisionMode fluidCollisionMode) {
        Location eye = getEyeLocation();
        RayTraceResult hit = world.rayTraceBlocks(eye, eye.getDirection(), maxDistance, fluidCollisionMode, false);
        return hit == null ? null : hit.getHitBlock();
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        return world.rayTraceBlocks(eye, eye.getDirection(), maxDistance, FluidCollisionMode.NEVER, false);
    }

    /** The nearest entity the line of sight meets before any block. */
    @Override
    public Entity getTargetEntity(int maxDistance) {
        Location eye = getEyeLocation();
        RayTraceResult hit = world.rayTraceEntities(eye, eye.getDirection(), maxDistance, 0, e -> e != this);
        if (hit == null) return null;
        RayTraceResult block = rayTraceBlocks(maxDistance);
        Vector from = eye.toVector();
        if (block != null && block.getHitPosition().distance(from) < hit.getHitPosition().distance(from)) return null;
        return hit.getHitEntity();
    }

    /** Arrows leave at 3 blocks a tick along the look, fireballs at 1. */
    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile) {
        Location eye = getEyeLocation();
        Vector direction = eye.getDirection();
        // Arrows fly exactly along the look here, while Paper adds a slight random spread.
        double speed = projectile == org.bukkit.entity.Arrow.class ? 3.0 : 1.0;
        return world.spawn(eye, projectile, p -> {
            p.setShooter(this);
            ((StandInEntity) p).velocity = direction.clone().multiply(speed);
        });
    }

    // ---------- the rest ----------

    @Override
    public StandInInventory getEquipment() {
        return equipment;
    }

    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    /**
     * These four setters ignore their argument, while in Paper they change collision, despawning
     * far from players, item pickup and absorption health.
     */
    @Override
    public void setCollidable(boolean collidable) {
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
    }

    @Override
    public void setAbsorptionAmount(double amount) {
    }
}
