// Stand-in for the Paper server: a mob walks to its pathfinder's goal or after its target within its
// follow range, and hits a target in reach once a second. The kinds of mob are nested here.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.destroystokyo.paper.entity.Pathfinder;

import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EnderDragonPart;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class StandInMob extends StandInLiving implements Mob {
    private LivingEntity target;
    private Location goal;
    private double goalSpeed;
    private int lastAttack = -20;

    protected StandInMob(StandInWorld world, EntityType type, Location at, double width, double height,
            double maxHealth, double speed) {
        super(world, type, at, width, height, maxHealth, speed);
    }

    @Override
    void tick() {
        super.tick();
        if (removed || dead || !hasAI() || getVehicle() != null) return;
        if (target != null && !target.isValid()) target = null;
        // The pathfinder gives up on a target beyond the follow range.
        if (target != null && target.getLocation().distance(location) > getAttribute(Attribute.FOLLOW_RANGE).getValue()) return;
        Location to = target != null ? target.getLocation() : goal;
        if (to == null) return;
        // The walk is a straight line towards the goal with no path search, unlike Paper's
        // pathfinder.
        Vector way = to.toVector().subtract(location.toVector()).setY(0);
        if (way.lengthSquared() < 1) {
            if (target == null) goal = null;
        } else {
            double perTick = getAttribute(Attribute.MOVEMENT_SPEED).getValue() * (target != null ? 1 : goalSpeed);
            Vector walk = way.normalize().multiply(perTick);
            velocity.setX(walk.getX()).setZ(walk.getZ());
            location.setDirection(way);
        }
        double damage = getAttribute(Attribute.ATTACK_DAMAGE).getValue();
        if (target instanceof StandInLiving living && damage > 0 && ticksLived - lastAttack >= 20
                && getBoundingBox().expand(1).overlaps(living.getBoundingBox())) {
            lastAttack = ticksLived;
            living.hurt(damage, this, DamageCause.ENTITY_ATTACK);
        }
    }

    /** The target event runs first; a handler may cancel it or pick another target. */
    @Override
    public void setTarget(LivingEntity target) {
        EntityTargetEvent event = new EntityTargetEvent(this, target);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        this.target = event.getTarget() instanceof LivingEntity t ? t : null;
        server.print(this + " targets " + (this.target == null ? "nothing" : this.target));
    }

    @Override
    public LivingEntity getTarget() {
        return target;
    }

    @Override
    public Pathfinder getPathfinder() {
        return new Pathfinder() {

            @Override
            public boolean moveTo(Location location, double speed) {
                // moveTo always returns true and takes the goal as given, while Paper returns
                // false when it finds no path.
                goal = location.clone();
                goalSpeed = speed;
                return true;
            }

        };
    }

    public void setAdult() {
    }

    static final class ZombieMob extends StandInMob implements Zombie {
        ZombieMob(StandInWorld world, Location at) {
            super(world, EntityType.ZOMBIE, at, 0.6, 1.95, 20, 0.23);
            getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(3);
        }

        /**
         * No rotten flesh drops here, while a zombie in the game drops 0 to 2.
         */
        @Override
        protected int droppedExp() {
            return 5;
        }

        @Override
        public void setShouldBurnInDay(boolean burn) {
        }
    }

    static final class PigMob extends StandInMob implements Pig {
        PigMob(StandInWorld world, Location at) {
            super(world, EntityType.PIG, at, 0.9, 0.9, 10, 0.25);
            getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(0);
        }

        @Override
        protected List<ItemStack> drops() {
            List<ItemStack> drops = new ArrayList<>();
            drops.add(new ItemStack(Material.PORKCHOP, 1 + world.random().nextInt(3)));
            return drops;
        }

        @Override
        protected int droppedExp() {
            return 1 + world.random().nextInt(3);
        }
    }

    static final class WolfMob extends StandInMob implements Wolf {
        WolfMob(StandInWorld world, Location at) {
            super(world, EntityType.WOLF, at, 0.6, 0.85, 8, 0.3);
        }

        @Override
        protected int droppedExp() {
            return 1 + world.random().nextInt(3);
        }

        /**
         * The wolf's age lock, anger, sitting, taming, owner and collar setters ignore their
         * argument here, unlike Paper.
         */
        @Override
        public void setAgeLock(boolean lock) {
        }

        @Override
        public void setAngry(boolean angry) {
        }

        @Override
        public void setSitting(boolean sitting) {
        }

        @Override
        public void setTamed(boolean tamed) {
        }

        @Override
        public void setOwner(AnimalTamer owner) {
        }

        @Override
        public void setCollarColor(DyeColor color) {
        }
    }

    /** Flies through everything without gravity or drag; dead, it lies 200 ticks before it is gone. */
    static final class Dragon extends StandInMob implements EnderDragon {
        /** The part a click on the dragon lands on. */
        final Part head = new Part(this);
        private int deathTicks;

        Dragon(StandInWorld world, Location at) {
            super(world, EntityType.ENDER_DRAGON, at, 16, 8, 200, 0.7);
            setGravity(false);
        }

        @Override
        protected boolean collides() {
            return false;
        }

        @Override
        protected double drag() {
            return 1;
        }

        @Override
        protected boolean takesFallDamage() {
            return false;
        }

        @Override
        protected int droppedExp() {
            return 500;
        }

        @Override
        protected void afterDeath() {
            deathTicks = 1;
        }

        @Override
        void tick() {
            if (dead && !removed && deathTicks++ >= 200) remove();
            super.tick();
        }
    }

    /** One of a dragon's parts; it is not in the world's list of entities. */
    static final class Part extends StandInEntity implements EnderDragonPart {
        private final Dragon parent;

        Part(Dragon parent) {
            super(parent.world, EntityType.ENDER_DRAGON, parent.location, 1, 1);
            this.parent = parent;
        }

        @Override
        public EnderDragon getParent() {
            return parent;
        }
    }
}
