package com.Lanvitra.spells.ZeisDerMephidantes;

import com.Lanvitra.spells.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * MephiZombie — Zeis der Mephidantes
 * - 4× Zombie
 * - Spawning rond de caster; het doel is de speler die binnen 30 blokken
 *   via raytrace geraakt wordt. Check op vrije blokken + begane grond.
 * - Spell is 15 seconden gelockt (per caster).
 */
public class MephiZombie implements Spell {

    // === Config ===
    
    private static int MAX_TARGET_DISTANCE = 30;
    /**
     * Widens the entity ray by 0.25 blocks on each side, so near misses still select a player.
     */
    private static double RAYTRACE_MARGIN = 0.25; // dikke ray-hulp voor betere target precisie
    private static double MIN_SPAWN_RADIUS_AT_CASTER = 0.6; // spawn straal rondom caster
    private static double MAX_SPAWN_RADIUS_AT_CASTER = 1.6;
    /**
     * 300 ticks × 50 ms = 15,000 ms. This value sets both the despawn delay and the lock length.
     */
    private static long LIFE_TICKS = 300L; // 15 s

    // Effects
    private static final int EFFECT_DURATION = 2147483616; // ~indef
    private static final int AMP_RESISTANCE = 2;   // "Resistance III" (level 3)
    private static final int AMP_FIRE_RES = 6;     // "Fire Resistance VII"
    private static final int AMP_SPEED = 3;        // "Speed IV"

    // Naam
    private static final Component ZOMBIE_NAME = Component.text("MephiZombie", NamedTextColor.DARK_GREEN);

    // UI
    private static final Component PREFIX = Component.text("[", NamedTextColor.GOLD)
            .append(Component.text("X", NamedTextColor.WHITE))
            .append(Component.text("] ", NamedTextColor.GOLD));

    // Spell-lock: UUID caster -> systeemtijd (ms) waarop lock afloopt
    private static final Map<UUID, Long> LOCK_UNTIL_MS = new HashMap<>();

    // Map van zombie UUID -> target player UUID (voor retarget-listener)
    private static final Map<UUID, UUID> ZOMBIE_TARGET_MAP = new HashMap<>();

    // Toggle/lock zorgt dat listeners 1x geregistreerd worden
    private static boolean EVENTS_REGISTERED = false;

    @Override
    public void cast(Player caster) {
        final UUID casterId = caster.getUniqueId();
        // Plugin (voor schedulers/listeners)
        final Plugin plugin = JavaPlugin.getProvidingPlugin(MephiZombie.class);

        // Registreer listeners eenmalig
        registerEventsIfNeeded(plugin);

        // Lock-check
        {
            Long until = LOCK_UNTIL_MS.get(casterId);
            long now = System.currentTimeMillis();
            if (until != null && until > now) {
                long msLeft = until - now;
                // Rounds up to whole seconds. Example: 1 ms left shows 1s, and 15,000 ms shows
                // 15s.
                long secs = (msLeft + 999) / 1000;
                caster.sendMessage(PREFIX.append(Component.text("Spell is al actief — nog " + secs + "s wachten.", NamedTextColor.GOLD)));
                return;
            }
        }

        // Vind doelspeler binnen stralen
        Player target = findTargetPlayer(caster, MAX_TARGET_DISTANCE);
        // Without a hit player nothing spawns and no lock is set.
        if (target == null) return;

        World world = caster.getWorld();
        Location casterCenter = caster.getLocation(); // spawn bij caster, niet bij target

        // Spawn 4 zombies binnen straal rond caster, in veilige posities
        List<Zombie> spawned = new ArrayList<>(4);
        // Each zombie gets its own location search, and any of them may use the fallback next to
        // the caster.
        for (int i = 0; i < 4; i++) {
            Location spawnLoc = randomNearbySafeLocation(casterCenter, MIN_SPAWN_RADIUS_AT_CASTER, MAX_SPAWN_RADIUS_AT_CASTER);
            if (spawnLoc == null) {
                // fallback: dicht bij caster, blok-centre
                spawnLoc = casterCenter.clone().add(0.5, 0.0, 0.5);
            }
            Zombie z = (Zombie) world.spawnEntity(spawnLoc, EntityType.ZOMBIE);
            z.setAdult();
            // Ensure not riding a vehicle
            if (z.getVehicle() != null) z.leaveVehicle();

            configureZombie(z, target);
            // The map entry is what ties this zombie to the target in the listener. Without it the
            // zombie retargets freely.
            ZOMBIE_TARGET_MAP.put(z.getUniqueId(), target.getUniqueId());
            spawned.add(z);
        }

        // Lock voor de levensduur van de zombies (per caster)
        long unlockAt = System.currentTimeMillis() + (LIFE_TICKS * 50L); // ms
        // A new cast replaces the caster's previous unlock time.
        LOCK_UNTIL_MS.put(casterId, unlockAt);

        // Despawn na LIFE_TICKS (ook als gedrag niet aanslaat)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Map entries are removed even for zombies that already died or were removed
            // elsewhere.
            for (Zombie z : spawned) {
                if (z != null && z.isValid() && !z.isDead()) {
                    z.remove();
                }
                if (z != null) {
                    ZOMBIE_TARGET_MAP.remove(z.getUniqueId());
                }
            }
        }, LIFE_TICKS);
    }

    @Override
    public String getName() {
        return "MephiZombie";
    }

    // === Helpers ===

    private void registerEventsIfNeeded(Plugin plugin) {
        // The static flag keeps the listener from being registered more than once per class load.
        if (EVENTS_REGISTERED) return;
        EVENTS_REGISTERED = true;
        Bukkit.getPluginManager().registerEvents(InternalListener.INSTANCE, plugin);
    }

    /** Vind doel via dikke ray naar spelers. */
    private Player findTargetPlayer(Player caster, int maxDistance) {
        World world = caster.getWorld();
        Location eye = caster.getEyeLocation();
        Vector dir = eye.getDirection();

        RayTraceResult hit = world.rayTraceEntities(
                eye,
                dir,
                maxDistance,
                RAYTRACE_MARGIN,
                e -> (e instanceof Player) && !e.getUniqueId().equals(caster.getUniqueId())
        );
        if (hit != null && hit.getHitEntity() instanceof Player) {
            return (Player) hit.getHitEntity();
        }
        return null;
    }

    /** Probeer nabij center een veilige locatie te vinden. */
    private Location randomNearbySafeLocation(Location center, double minR, double maxR) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        World w = center.getWorld();
        // Up to 8 random points on a ring 0.6 to 1.6 blocks from the caster. Null when all of them
        // fail.
        for (int attempt = 0; attempt < 8; attempt++) {
            double radius = rnd.nextDouble(minR, maxR);
            double angle = rnd.nextDouble(0, Math.PI * 2);
            double dx = Math.cos(angle) * radius;
            double dz = Math.sin(angle) * radius;

            Location base = center.clone().add(dx, 0, dz);
            // zoek de bodem boven/onder: van +2 tot -3 hoogte speling
            Location candidate = findSafeY(w, base, center.getY());
            if (candidate != null) {
                // Normaliseer naar blok-centre voor veiliger spawn
                return candidate.set(candidate.getBlockX() + 0.5, candidate.getY(), candidate.getBlockZ() + 0.5);
            }
        }
        return null;
    }

    /** Zoek verticale safe-space: twee blokken vrij + begane grond. */
    private Location findSafeY(World w, Location base, double aroundY) {
        int yCenter = base.getBlockY();
        // The scan runs from 2 blocks above to 3 below, top first, so the highest fitting spot
        // wins.
        for (int dy = 2; dy >= -3; dy--) {
            Location check = new Location(w, base.getX(), yCenter + dy, base.getZ());
            if (isSpawnSpace(check)) return check;
        }
        // backup: gebruik aroundY (hoogte van het center) als hint
        Location exact = new Location(w, base.getX(), aroundY, base.getZ());
        return isSpawnSpace(exact) ? exact : null;
    }

    /** Zombie heeft 2 niet-solide blokken nodig (voeten + hoofd) en begane grond eronder. */
    private boolean isSpawnSpace(Location loc) {
        World w = loc.getWorld();
        Block feet = w.getBlockAt(loc);
        Block head = feet.getRelative(0, 1, 0);
        Block ground = feet.getRelative(0, -1, 0);

        // isSolid excludes liquids, so feet or head in water pass. Magma and cactus are excluded
        // as ground by name.
        return !feet.getType().isSolid()
                && !head.getType().isSolid()
                && ground.getType().isSolid()
                && ground.getType() != Material.LAVA
                && ground.getType() != Material.MAGMA_BLOCK
                && ground.getType() != Material.CACTUS;
    }

    private void configureZombie(Zombie z, Player target) {
        // Naam + zichtbaar
        z.customName(ZOMBIE_NAME);
        z.setCustomNameVisible(true);

        // Niet despawnen als spelers ver weg zijn
        z.setRemoveWhenFarAway(false);
        // Not saved with an unloading chunk either, where the despawn task could not reach it.
        z.setPersistent(false);

        // Voorkom ochtend-ontbranding (fire resist is al ingesteld, maar dit is “extra”)
        z.setShouldBurnInDay(false);

        // Eerste target
        z.setTarget(target);

        // Effecten (vrijwel permanent)
        z.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, EFFECT_DURATION, AMP_RESISTANCE, true, true, true));
        z.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, EFFECT_DURATION, AMP_FIRE_RES, true, true, true));
        z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, EFFECT_DURATION, AMP_SPEED, true, true, true));
    }

    // === Intern Listener ===
    private static final class InternalListener implements Listener {

        private static final InternalListener INSTANCE = new InternalListener();

        /**
         * HIGHEST runs after most other handlers, so the forced target tends to stand. Events
         * already cancelled are left alone.
         */
        @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
        public void onTargetChange(EntityTargetEvent event) {
            if (!(event.getEntity() instanceof Zombie)) return;
            UUID fixedTargetId = ZOMBIE_TARGET_MAP.get(event.getEntity().getUniqueId());
            if (fixedTargetId == null) return;

            Player fixed = Bukkit.getPlayer(fixedTargetId);
            // With the fixed target offline the zombie gets no target at all and does not fall
            // back to other players.
            if (fixed == null || !fixed.isOnline()) {
                // Doel weg -> geen target (blijft wel "actief" voor lock, maar valt niet aan)
                event.setTarget(null);
                return;
            }
            // Als nieuw target != fixed, forceer
            if (!(event.getTarget() instanceof Player) || !fixed.getUniqueId().equals(((Player) event.getTarget()).getUniqueId())) {
                event.setTarget(fixed);
            }
        }

        @EventHandler(ignoreCancelled = true)
        public void onDeath(EntityDeathEvent event) {
            // This runs for every entity death. Removing a UUID that is not in the map has no
            // effect.
            ZOMBIE_TARGET_MAP.remove(event.getEntity().getUniqueId());
        }
    }
}
