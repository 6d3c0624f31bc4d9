/*
 * Shoots a carrot item in a straight line from the player's eyes and calls down lightning where it
 * first hits a solid block. The carrot is tagged in its persistent data, cannot be picked up, and
 * has no gravity. A per-tick task resets its velocity to the same vector, leaves a short-lived
 * firework every few ticks, and ray-traces the stretch covered since the last tick. On a hit it
 * schedules a series of lightning strikes and removes the carrot. Otherwise the flight ends at the
 * tick or distance limit, and the pickup handler cancels any attempt to collect a tagged carrot.
 */
package com.Lanvitra.spells.WortelWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WortelLightning implements Spell, Listener {

    // === Vieze snelheid (super snel en constant) ===
    private final double initialSpeed = 1.15;
    /**
     * The range cap usually ends the flight first: at 1.15 blocks per tick, traveled passes 60
     * after 53 ticks (60.95), while life only exceeds 80 on the 82nd run.
     */
    private final int maxLifetimeTicks = 80;               // 4s
    private final double maxRangeBlocks = 60.0;

    // === Firework uiterlijk ===
    private final FireworkEffect.Type fwType = FireworkEffect.Type.BALL;
    private final Color fwPrimary = Color.ORANGE;
    private final Color fwFade = Color.fromRGB(255, 170, 0);
    private final boolean fwFlicker = true;
    private final boolean fwTrail = true;
    private final int fwPower = 0;
    private final boolean fwSilent = true;
    private final long fwDetonateDelay = 1L;

    // === Raycast/collision ===
    // NEVER => vloeistoffen tellen niet als impact
    private final FluidCollisionMode fluidMode = FluidCollisionMode.NEVER;
    private final boolean ignorePassableBlocks = true;

    // === Vuurwerk frequentie + donder ===
    // Hogere frequentie = minder ticks tussen vuurwerk & minder tijd tussen bliksems
    private final int fireworkIntervalTicks = 3;           // aantal ticks tussen vuurwerk (lager = vaker)
    private final int lightningStrikes = 3;                // bij impact
    /**
     * With 3 strikes and 5 ticks apart, lightning lands at delays 0, 5 and 10 ticks after the hit.
     */
    private final long lightningIntervalTicks = 5L;        // tijd tussen bliksems (lager = sneller)

    // Plugin/sleutels
    private final JavaPlugin plugin = JavaPlugin.getProvidingPlugin(WortelLightning.class);
    /**
     * carrotTagKey is written on each launched carrot and checked in onPickup to tell it apart
     * from ordinary carrots.
     */
    private final NamespacedKey carrotTagKey = new NamespacedKey(plugin, "wortel_lightning_carrot");
    private final NamespacedKey fireworkKey = new NamespacedKey(plugin, "wortel_lightning_fw");

    /**
     * Built once when the spell object is created and shared by every trail firework.
     */
    private final FireworkEffect prebuiltEffect = FireworkEffect.builder()
            .with(fwType)
            .withColor(fwPrimary)
            .withFade(fwFade)
            .trail(fwTrail)
            .flicker(fwFlicker)
            .build();

    @Override
    public void cast(Player player) {
        final World world = player.getWorld();
        if (world == null) return;

        // Spawn-punt voor de wortel
        final Location start = player.getEyeLocation().clone()
                .add(player.getLocation().getDirection().multiply(0.6));

        // Wortel als Item zonder zwaartekracht; we nemen controle over beweging
        final ItemStack carrotStack = new ItemStack(Material.CARROT, 1);
        final Item carrot = world.dropItem(start, carrotStack);
        final PersistentDataContainer pdc = carrot.getPersistentDataContainer();
        pdc.set(carrotTagKey, PersistentDataType.BYTE, (byte) 1);
        // The maximum pickup delay blocks normal collection; onPickup cancels the event as a
        // second guard.
        carrot.setPickupDelay(Integer.MAX_VALUE);
        carrot.setGravity(false);

        // Vaste richting/constante snelheidsvector (blijft gelijk)
        final Vector constantDir = player.getLocation().getDirection().normalize();
        final Vector constantVelocity = constantDir.clone().multiply(initialSpeed);

        // Beweeg constant: elke tick dezelfde velocity zetten (geen vervaging)
        new BukkitRunnable() {
            int life = 0;
            int tickCounter = 0;
            Location lastLoc = carrot.getLocation().clone();
            double traveled = 0.0;

            @Override
            public void run() {
                if (!carrot.isValid() || carrot.isDead()) { cancel(); return; }
                // The post-increment counts this run before comparing; lifetime and range are both
                // checked before the carrot is moved.
                if (life++ > maxLifetimeTicks || traveled > maxRangeBlocks) { carrot.remove(); cancel(); return; }

                // Forceer constante velocity elke tick (geen luchtweerstand)
                carrot.setVelocity(constantVelocity);

                // Vuurwerk trail
                Location cur = carrot.getLocation();
                if (cur.getWorld() == null) { carrot.remove(); cancel(); return; } // safety
                if (tickCounter % fireworkIntervalTicks == 0) spawnFireworkEffect(cur);
                tickCounter++;

                // Raytrace volgens constant pad VANAF vorige locatie
                RayTraceResult res = world.rayTraceBlocks(
                        lastLoc, constantDir, constantVelocity.length(),
                        fluidMode, ignorePassableBlocks
                );
                Block hitBlock = (res != null) ? res.getHitBlock() : null;

                // Fallback: als huidige cel solide is, raak
                if (hitBlock == null) {
                    // Catches the case where the carrot already sits inside a solid block, which a
                    // trace starting inside it may not report.
                    Block in = cur.getBlock();
                    if (!in.isPassable() && in.getType() != Material.AIR) hitBlock = in;
                }

                if (hitBlock != null) {
                    // Block locations are the block's lower corner; adding 0.5, 1.0, 0.5 puts the
                    // strike on the centre of the block's top face.
                    Location strike = hitBlock.getLocation().add(0.5, 1.0, 0.5);

                    // N bliksems met lightningIntervalTicks ertussen
                    for (int i = 0; i < lightningStrikes; i++) {
                        long delay = i * lightningIntervalTicks;
                        // These tasks are separate from the flight task, so they still fire after
                        // the cancel below.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> world.strikeLightning(strike), delay);
                    }
                    carrot.remove();
                    cancel();
                    return;
                }

                // Update voortgang en lastLoc voor de volgende raytrace
                traveled += constantVelocity.length();
                lastLoc = cur;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The consumer configures the firework before it enters the world, and the detonation one tick
     * later shows only the burst, not a rocket flight.
     */
    private void spawnFireworkEffect(Location loc) {
        World w = loc.getWorld();
        if (w == null) return;
        w.spawn(loc, Firework.class, fw -> {
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(prebuiltEffect);
            meta.setPower(fwPower);
            fw.setFireworkMeta(meta);
            fw.setSilent(fwSilent);
            fw.getPersistentDataContainer().set(fireworkKey, PersistentDataType.STRING, "wortel_lightning");
            Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, fwDetonateDelay);
        });
    }

    // Pak-block voor eigen wortelitems
    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        Item item = event.getItem();
        PersistentDataContainer pdc = item.getPersistentDataContainer();
        if (pdc.has(carrotTagKey, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    @Override
    public String getName() {
        return "WortelLightning";
    }
}
