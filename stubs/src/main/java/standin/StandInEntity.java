// Stand-in for the Paper server: an entity and its plain physics. Each tick it moves by its velocity
// (in steps, so fast ones do not pass through blocks), then gravity and drag apply; solid blocks stop
// it, and a passenger moves with its vehicle. The kinds that are not living are nested here.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
    protected final StandInServer server;
    protected final StandInWorld world;
    private final int id;
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    protected final double width;
    protected final double height;
    protected Location location;
    protected Vector velocity = new Vector();
    protected boolean removed;
    /** Whether the entity is saved with its chunk when that unloads; else it is dropped then. */
    boolean persistent = true;
    /** While saved in an unloaded chunk the entity is neither ticked nor valid. */
    boolean unloaded;
    protected boolean onGround;
    protected int ticksLived;
    private boolean gravity = true;
    private boolean invulnerable;
    private float fallDistance;
    private final StandInDataContainer data = new StandInDataContainer();
    private final List<StandInEntity> passengers = new ArrayList<>();
    private StandInEntity vehicle;

    protected StandInEntity(StandInWorld world, EntityType type, Location location, double width, double height) {
        this.server = world.server();
        this.world = world;
        this.id = server.nextEntityId();
        this.type = type;
        this.location = location.clone();
        this.location.setWorld(world);
        this.width = width;
        this.height = height;
    }

    static StandInEntity create(StandInWorld world, EntityType type, Location at) {
        return switch (type) {
            case ZOMBIE -> new StandInMob.ZombieMob(world, at);
            case PIG -> new StandInMob.PigMob(world, at);
            case WOLF -> new StandInMob.WolfMob(world, at);
            case ENDER_DRAGON -> new StandInMob.Dragon(world, at);
            case ARROW -> new ArrowProjectile(world, at);
            case SMALL_FIREBALL -> new SmallFireballProjectile(world, at);
            case DRAGON_FIREBALL -> new DragonFireballProjectile(world, at);
            case FIREWORK_ROCKET -> new FireworkRocket(world, at);
            case ITEM -> new DroppedItem(world, at);
            case FALLING_BLOCK -> new Falling(world, at);
            case LIGHTNING_BOLT -> new Lightning(world, at);
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not spawned");
        };
    }

    /** Adds the entity to the world, after the spawn function has set it up. */
    void spawnInWorld() {
        world.add(this);
        server.print("spawned " + this + " at " + location);
    }

    boolean isRemoved() {
        return removed;
    }

    public String toString() {
        return "#" + id + " " + StandInWorld.key(type);
    }

    // ---------- physics ----------

    protected double gravityPerTick() {
        return 0.08;
    }

    protected double drag() {
        return 0.98;
    }

    protected double groundFriction() {
        return 0.546;
    }

    /** Whether solid blocks stop the entity. */
    protected boolean collides() {
        return true;
    }

    void tick() {
        ticksLived++;
        if (vehicle == null) move();
        for (StandInEntity p : passengers) p.rideOn(this);
    }

    private void rideOn(StandInEntity mount) {
        location.set(mount.location.getX(), mount.location.getY() + mount.height * 0.75, mount.location.getZ());
        fallDistance = 0;
        for (StandInEntity p : passengers) p.rideOn(this);
    }

    protected void move() {
        boolean wasOnGround = onGround;
        double length = velocity.length();
        int steps = (int) Math.min(1000, Math.ceil(length / 0.25));
        Vector step = velocity.clone().multiply(steps == 0 ? 0 : 1.0 / steps);
        for (int i = 0; i < steps && !removed; i++) {
            if (!moveStep(step)) break;
        }
        if (removed) return;
        onGround = collides() && !fits(location.getX(), location.getY() - 0.01, location.getZ());
        if (onGround && !wasOnGround) land();
        if (hasGravity() && !onGround) velocity.setY(velocity.getY() - gravityPerTick());
        double horizontal = onGround ? groundFriction() : drag();
        velocity.setX(velocity.getX() * horizontal).setY(velocity.getY() * drag()).setZ(velocity.getZ() * horizontal);
        if (onGround && velocity.getY() < 0) velocity.setY(0);
    }

    /** Moves one step, axis by axis; false once something stopped it for good. */
    protected boolean moveStep(Vector step) {
        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();
        if (!collides()) {
            location.set(x + step.getX(), y + step.getY(), z + step.getZ());
            return true;
        }
        if (fits(x, y + step.getY(), z)) {
            y += step.getY();
            if (step.getY() < 0) fallDistance -= (float) step.getY();
        } else {
            // Comes down onto the top of the block, or up against the bottom of it.
            double edge = step.getY() < 0 ? Math.floor(y + step.getY()) + 1 : Math.ceil(y + height + step.getY()) - 1 - height;
            if (fits(x, edge, z)) {
                if (step.getY() < 0) fallDistance += (float) (y - edge);
                y = edge;
            }
            step.setY(0);
            velocity.setY(0);
        }
        if (fits(x + step.getX(), y, z)) {
            x += step.getX();
        } else {
            step.setX(0);
            velocity.setX(0);
        }
        if (fits(x, y, z + step.getZ())) {
            z += step.getZ();
        } else {
            step.setZ(0);
            velocity.setZ(0);
        }
        location.set(x, y, z);
        return step.lengthSquared() > 0;
    }

    /** Whether the entity's box at that position is clear of solid blocks. */
    protected boolean fits(double x, double y, double z) {
        double half = width / 2;
        for (int bx = (int) Math.floor(x - half); bx <= (int) Math.floor(x + half - 1e-7); bx++) {
            for (int by = (int) Math.floor(y); by <= (int) Math.floor(y + height - 1e-7); by++) {
                for (int bz = (int) Math.floor(z - half); bz <= (int) Math.floor(z + half - 1e-7); bz++) {
                    if (world.typeAt(bx, by, bz).isSolid()) return false;
                }
            }
        }
        return true;
    }

    /** Called when the entity comes down on solid ground. */
    protected void land() {
        fallDistance = 0;
    }

    StandInEntity rootVehicle() {
        return vehicle == null ? this : vehicle.rootVehicle();
    }

    /** Adds to the velocity without printing it, as a blast does. */
    void push(Vector v) {
        velocity.add(v);
    }

    // ---------- the API ----------

    public int getEntityId() {
        return id;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Location getLocation(Location into) {
        into.setWorld(world);
        into.set(location.getX(), location.getY(), location.getZ());
        into.setYaw(location.getYaw());
        into.setPitch(location.getPitch());
        return into;
    }

    @Override
    public boolean teleport(Location to) {
        if (removed) return false;
        location = to.clone();
        location.setWorld(world);
        fallDistance = 0;
        onGround = collides() && !fits(location.getX(), location.getY() - 0.01, location.getZ());
        for (StandInEntity p : passengers) p.rideOn(this);
        server.print(this + " teleported to " + location);
        return true;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
        if (velocity.getY() > 0) onGround = false;
        server.print(this + " velocity set to " + velocity);
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public BoundingBox getBoundingBox() {
        double half = width / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + height, location.getZ() + half);
    }

    @Override
    public boolean isValid() {
        return !removed && !unloaded;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public void remove() {
        // As in Paper, removing an entity saved in an unloaded chunk leaves the saved one there.
        if (removed || unloaded) return;
        removed = true;
        for (StandInEntity p : new ArrayList<>(passengers)) removePassenger(p);
        leaveVehicle();
        world.forget(this);
        server.print("removed " + this);
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        StandInEntity p = (StandInEntity) passenger;
        if (p == this || p.removed || removed || passengers.contains(p)) return false;
        for (StandInEntity v = vehicle; v != null; v = v.vehicle) {
            if (v == p) return false;
        }
        p.leaveVehicle();
        passengers.add(p);
        p.vehicle = this;
        p.velocity = new Vector();
        p.rideOn(this);
        server.print(p + " now rides " + this);
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        StandInEntity p = (StandInEntity) passenger;
        if (!passengers.remove(p)) return false;
        p.vehicle = null;
        p.location.setY(location.getY() + height);
        server.print(p + " got off " + this);
        return true;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    /** Fire is not simulated: setting it is only printed. */
    @Override
    public void setFireTicks(int ticks) {
        if (ticks > 0) server.print(this + " set on fire for " + ticks + " ticks");
    }

    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    /**
     * The flag is dropped in this stub, while Bukkit keeps it and a silent entity makes no sounds.
     */
    @Override
    public void setSilent(boolean silent) {
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * The name is dropped in this stub, while Paper sets it as the entity's custom name.
     */
    @Override
    public void customName(Component name) {
    }

    /**
     * Ignored here, while Bukkit stores whether the custom name is shown.
     */
    @Override
    public void setCustomNameVisible(boolean visible) {
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // ---------- the kinds that are not living ----------

    /** Arrows and fireballs: a point that hits the first living entity or solid block on its way. */
    abstract static class Shot extends StandInEntity implements Projectile {
        private ProjectileSource shooter;

        Shot(StandInWorld world, EntityType type, Location at, double size) {
            super(world, type, at, size, size);
        }

        @Override
        protected boolean collides() {
            return false;
        }

        @Override
        protected boolean moveStep(Vector step) {
            Vector from = location.toVector();
            StandInLiving target = null;
            double nearest = Double.MAX_VALUE;
            for (Entity e : world.getNearbyEntities(getBoundingBox().expand(step.length() + 1))) {
                if (!(e instanceof StandInLiving living) || e == shooter || !living.isValid()) continue;
                // As in the game, nothing riding along with the shooter is hit.
                if (shooter instanceof StandInEntity s && s.rootVehicle() == living.rootVehicle()) continue;
                var hit = living.getBoundingBox().expand(0.3).rayTrace(from, step, step.length());
                double distance = hit == null ? Double.MAX_VALUE : hit.getHitPosition().distance(from);
                if (distance < nearest) {
                    nearest = distance;
                    target = living;
                }
            }
            if (target != null) {
                location.add(step.clone().normalize().multiply(nearest));
                hit(target, null);
                return false;
            }
            Location next = location.clone().add(step);
            Block block = next.getBlock();
            if (block.getType().isSolid()) {
                hit(null, block);
                return false;
            }
            location = next;
            return true;
        }

        private void hit(StandInLiving entity, Block block) {
            server.getPluginManager().callEvent(new ProjectileHitEvent(this, entity, block));
            // Cancelling the event changes nothing here; only removing the projectile stops the
            // effect. In Paper a cancelled hit lets the projectile fly on.
            if (!removed) afterHit(entity, block);
        }

        /** What the projectile does to what it hit, unless a handler removed it. */
        protected abstract void afterHit(StandInLiving entity, Block block);

        @Override
        public void setShooter(ProjectileSource shooter) {
            this.shooter = shooter;
        }
    }

    static class ArrowProjectile extends Shot implements Arrow {
        private boolean stuck;

        ArrowProjectile(StandInWorld world, Location at) {
            super(world, EntityType.ARROW, at, 0.5);
        }

        @Override
        protected double gravityPerTick() {
            return stuck ? 0 : 0.05;
        }

        @Override
        protected double drag() {
            return 0.99;
        }

        @Override
        protected void move() {
            if (!stuck) super.move();
        }

        /** An arrow hurts what it hits by twice its speed and is gone; in a block it sticks. */
        @Override
        protected void afterHit(StandInLiving entity, Block block) {
            if (entity != null) {
                entity.hurt(Math.ceil(velocity.length() * 2), this, DamageCause.PROJECTILE);
                remove();
            } else {
                stuck = true;
                onGround = true;
                velocity = new Vector();
            }
        }

        /**
         * Pickup status and the critical flag are ignored here, while Bukkit stores both and
         * reports them through the matching getters.
         */
        @Override
        public void setPickupStatus(PickupStatus status) {
        }

        @Override
        public void setCritical(boolean critical) {
        }
    }

    abstract static class FireballProjectile extends Shot implements Fireball {
        private boolean incendiary = true;

        FireballProjectile(StandInWorld world, EntityType type, Location at, double size) {
            super(world, type, at, size);
        }

        @Override
        protected double gravityPerTick() {
            return 0;
        }

        @Override
        protected double drag() {
            return 1;
        }

        /**
         * The yield is dropped here, while in Bukkit it sets the power of the fireball's
         * explosion.
         */
        @Override
        public void setYield(float yield) {
        }

        @Override
        public void setIsIncendiary(boolean incendiary) {
            this.incendiary = incendiary;
        }

        public boolean isIncendiary() {
            return incendiary;
        }
    }

    static class SmallFireballProjectile extends FireballProjectile implements SmallFireball {
        SmallFireballProjectile(StandInWorld world, Location at) {
            super(world, EntityType.SMALL_FIREBALL, at, 0.3125);
        }

        /** Burns and hurts what it hits, or sets fire in front of the block when incendiary; then it is gone. */
        @Override
        protected void afterHit(StandInLiving entity, Block block) {
            if (entity != null) {
                entity.hurt(5, this, DamageCause.PROJECTILE);
                entity.setFireTicks(100);
            } else if (isIncendiary() && location.getBlock().getType().isAir()) {
                location.getBlock().setType(Material.FIRE);
            }
            remove();
        }
    }

    static class DragonFireballProjectile extends FireballProjectile implements DragonFireball {
        DragonFireballProjectile(StandInWorld world, Location at) {
            super(world, EntityType.DRAGON_FIREBALL, at, 1);
        }

        @Override
        protected void afterHit(StandInLiving entity, Block block) {
            // It only disappears here, while in the game a dragon fireball leaves a lingering
            // cloud of dragon's breath where it hits.
            remove();
        }
    }

    /** Hangs where it was spawned and bursts when detonated or at the end of its flight time. */
    static class FireworkRocket extends StandInEntity implements Firework {
        private StandInItemMeta.Firework meta = new StandInItemMeta.Firework();

        FireworkRocket(StandInWorld world, Location at) {
            super(world, EntityType.FIREWORK_ROCKET, at, 0.25, 0.25);
            setGravity(false);
        }

        @Override
        void tick() {
            super.tick();
            // The flight time here is fixed at 10 × (power + 1) + 6 ticks, so power 1 bursts at
            // tick 26, whereas the game adds a random 0 to 11 ticks instead of 6.
            if (!removed && ticksLived >= 10 * (meta.getPower() + 1) + 6) detonate();
        }

        @Override
        public FireworkMeta getFireworkMeta() {
            return meta.clone();
        }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
            this.meta = ((StandInItemMeta.Firework) meta).clone();
        }

        /** A firework with bursts hurts the living entities within 5 blocks, less the further they are. */
        @Override
        public void detonate() {
            if (removed) return;
            int bursts = meta.getEffects().size();
            if (bursts > 0) {
                for (Entity e : world.getNearbyEntities(getLocation(), 5, 5, 5)) {
                    double distance = e.getLocation().distance(location);
                    // Blocks between the rocket and an entity do not shield it here, while the
                    // game only hurts entities it has a clear line to.
                    if (e instanceof StandInLiving living && distance <= 5) {
                        living.hurt((5 + bursts * 2) * Math.sqrt((5 - distance) / 5), this,
                                DamageCause.ENTITY_EXPLOSION);
                    }
                }
            }
            remove();
        }

        /** Its shooter plays no part in its burst. */
        @Override
        public void setShooter(ProjectileSource shooter) {
        }
    }

    /** An item on the ground; a player within a block picks it up once its pickup delay has run out. */
    static class DroppedItem extends StandInEntity implements Item {
        private ItemStack stack = new ItemStack(Material.STICK);
        private int pickupDelay = 10;

        DroppedItem(StandInWorld world, Location at) {
            super(world, EntityType.ITEM, at, 0.25, 0.25);
        }

        void setItemStack(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        protected double gravityPerTick() {
            return 0.04;
        }

        @Override
        protected double groundFriction() {
            return 0.588;
        }

        @Override
        void tick() {
            super.tick();
            // Items never despawn in this stub, unlike the game, where an item left on the ground
            // vanishes after 6000 ticks.
            if (removed || pickupDelay >= Short.MAX_VALUE) return;
            if (pickupDelay > 0) {
                pickupDelay--;
                return;
            }
            for (Entity e : world.getNearbyEntities(getBoundingBox().expand(1))) {
                if (e instanceof StandInPlayer player && !player.isDead()) {
                    EntityPickupItemEvent event = new EntityPickupItemEvent(player, this);
                    server.getPluginManager().callEvent(event);
                    if (event.isCancelled()) continue;
                    // The whole entity is removed even when the inventory had no room for all of
                    // the stack, whereas the game leaves the rest on the ground.
                    player.getInventory().addItem(stack);
                    server.print(player.getName() + " picked up " + stack);
                    remove();
                    return;
                }
            }
        }

        @Override
        public void setPickupDelay(int delay) {
            pickupDelay = Math.min(delay, Short.MAX_VALUE);
        }
    }

    /** Falls and, on landing, becomes its block unless a handler cancels the change. */
    static class Falling extends StandInEntity implements FallingBlock {
        private BlockData blockData = StandInBlockData.of(Material.DIRT);
        private boolean dropItem = true;

        Falling(StandInWorld world, Location at) {
            super(world, EntityType.FALLING_BLOCK, at, 0.98, 0.98);
        }

        @Override
        protected double gravityPerTick() {
            return 0.04;
        }

        @Override
        protected void land() {
            super.land();
            Block block = location.getBlock();
            EntityChangeBlockEvent event = new EntityChangeBlockEvent(this);
            server.getPluginManager().callEvent(event);
            // As in Paper, a handler that removes the entity without cancelling does not stop the block.
            if (!event.isCancelled()) {
                // Only air is replaced here, while the game also places the block into replaceable
                // ones such as tall grass.
                if (block.getType().isAir()) {
                    ((StandInBlock) block).setBlockData(blockData);
                } else if (dropItem) {
                    world.dropItem(location, new ItemStack(blockData.getMaterial()));
                }
            }
            remove();
        }

        @Override
        public void setBlockData(BlockData data) {
            blockData = data.clone();
        }

        @Override
        public void setDropItem(boolean drop) {
            dropItem = drop;
        }
    }

    static class Lightning extends StandInEntity implements LightningStrike {
        Lightning(StandInWorld world, Location at) {
            super(world, EntityType.LIGHTNING_BOLT, at, 0, 0);
            setGravity(false);
        }

        @Override
        void tick() {
            super.tick();
            // It only vanishes here, while the game's bolt also sets fire and hurts and ignites
            // the entities it strikes.
            if (ticksLived >= 2) remove();
        }
    }
}
