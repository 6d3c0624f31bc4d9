package com.Lanvitra.spells.RafgtagarWand;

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
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * RafgWolf:
 * - 4 RafgWolfs spawnen op random veilige plekken rond de caster
 * - ze krijgen de speler in de kijkrichting van de caster als vast target
 * - na LIFE_TICKS worden ze weer verwijderd
 */
public class RafgWolf implements Spell {

    // ================= Config =================

    private static int MAX_TARGET_DISTANCE = 30;

    private static double RAYTRACE_MARGIN = 0.25; // raytrace-marge voor het targeten van spelers

    private static double MIN_SPAWN_RADIUS_AT_CASTER = 0.6;
    private static double MAX_SPAWN_RADIUS_AT_CASTER = 1.6;

    private static long LIFE_TICKS = 300L; // hoe lang de wolfs bestaan (ticks)
    private static final int EFFECT_DURATION = 2147483616;

    // Minecraft potion amplifier waarden:
    // Effect power = amplifier + 1
    private static final int AMP_RESISTANCE = 2;
    private static final int AMP_FIRE_RES = 6;

    private static final Component WOLF_NAME =
            Component.text("RafgWolf", NamedTextColor.DARK_GREEN);

    private static final Component PREFIX =
            Component.text("[", NamedTextColor.GOLD)
                    .append(Component.text("X", NamedTextColor.WHITE))
                    .append(Component.text("] ", NamedTextColor.GOLD));

    // ================= State =================

    private static final Map<UUID, Long> LOCK_UNTIL_MS = new HashMap<>();
    /**
     * Maps wolf UUID to target UUID for the listener. Entries leave when the remover runs or the
     * wolf dies.
     */
    private static final Map<UUID, UUID> WOLF_TARGET_MAP = new HashMap<>();

    private static boolean EVENTS_REGISTERED = false;

    @Override
    public String getName() {
        return "RafgWolf";
    }

    @Override
    public void cast(Player caster) {
        UUID casterId = caster.getUniqueId();
        Plugin plugin = JavaPlugin.getProvidingPlugin(RafgWolf.class);

        // Register listeners once
        registerEventsIfNeeded(plugin);

        // Cooldown/lock
        Long until = LOCK_UNTIL_MS.get(casterId);
        long now = System.currentTimeMillis();
        if (until != null && until > now) {
            long msLeft = until - now;
            // This rounds up, so 1,001 ms left reports 2s.
            long secs = (msLeft + 999L) / 1000L;
            caster.sendMessage(PREFIX.append(
                    Component.text("Spell is al actief — nog " + secs + "s wachten.", NamedTextColor.GOLD)
            ));
            return;
        }

        // Without a target the cast returns before spawning and before the lock is set, so a miss
        // costs nothing.
        Player target = findTargetPlayer(caster, MAX_TARGET_DISTANCE);
        if (target == null) {
            return;
        }

        World world = caster.getWorld();
        Location casterCenter = caster.getLocation();

        // Spawn 4 wolfs
        List<org.bukkit.entity.Wolf> spawned = new ArrayList<>(4);

        for (int i = 0; i < 4; i++) {
            Location spawnLoc = randomNearbySafeLocation(casterCenter, MIN_SPAWN_RADIUS_AT_CASTER, MAX_SPAWN_RADIUS_AT_CASTER);
            // This fallback offsets the caster's exact position by half a block, so a wolf there
            // can overlap the caster.
            if (spawnLoc == null) spawnLoc = casterCenter.clone().add(0.5, 0, 0.5);

            Wolf w = (Wolf) world.spawnEntity(spawnLoc, EntityType.WOLF);

            w.setAgeLock(false);
            w.setAngry(true);
            w.setSitting(false);
            w.setInvulnerable(false);

            w.setAdult();

            // tam, eigenaar = caster, rode halsband
            w.setTamed(true);
            w.setOwner(caster);
            w.setCollarColor(DyeColor.RED);
            w.setCanPickupItems(false);

            clearEquipmentAndDrops(w);

            // Naam + zichtbaar
            w.customName(WOLF_NAME);
            w.setCustomNameVisible(true);
            w.setRemoveWhenFarAway(false);
            // Not saved with an unloading chunk either, where the remover could not reach it.
            w.setPersistent(false);

            // --- stats ---
            setAttributeBase(w, Attribute.MAX_HEALTH, 8.0);
            setAttributeBase(w, Attribute.KNOCKBACK_RESISTANCE, 0.0);
            setAttributeBase(w, Attribute.MOVEMENT_SPEED, 0.3);
            setAttributeBase(w, Attribute.ARMOR, 0.0);
            setAttributeBase(w, Attribute.ARMOR_TOUGHNESS, 16.0);
            // Reaches as far as the target may be, so the wolves path to and chase it.
            setAttributeBase(w, Attribute.FOLLOW_RANGE, MAX_TARGET_DISTANCE);
            setAttributeBase(w, Attribute.ATTACK_KNOCKBACK, 40.0);
            setAttributeBase(w, Attribute.ATTACK_DAMAGE, 0.0);

            // extra snelheid via modifiers op het speed attribuut
            addSpeedModifier(plugin, w, "effectminecraftspeed", 0.3);
            // With base 0.3 the two ADD_NUMBER modifiers give 0.3 + 0.3 + 0.4755054 = 1.0755054
            // movement speed.
            addSpeedModifier(plugin, w, "random_spawn_bonus", 0.4755054);


            // --- HP: 4 hartjes = 8 HP ---
            // als max hp lager is dan 8 zou je HP discrepancy krijgen, dus dan klamp je naar max.
            AttributeInstance maxHealth = w.getAttribute(Attribute.MAX_HEALTH);
            if (maxHealth != null) {
                double max = maxHealth.getBaseValue();
                // setHealth rejects values above max health. The max base was set to 8.0 above, so
                // this normally yields 8.0.
                w.setHealth(Math.min(8.0, max));
            } else {
                w.setHealth(8.0);
            }

            // setAbsorptionAmount bestaat niet op alle versies.
            try {
                w.setAbsorptionAmount(0.0);
            } catch (NoSuchMethodError ignored) {
            }

            // --- Potion effects ---
            w.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, EFFECT_DURATION, AMP_RESISTANCE, true, true, true));
            // Amplifier 2 gives Resistance III and amplifier 6 gives Fire Resistance VII.
            w.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, EFFECT_DURATION, AMP_FIRE_RES, true, true, true));

            // Target de gevonden speler.
            w.setTarget(target);

            // Vast target per wolf onthouden.
            WOLF_TARGET_MAP.put(w.getUniqueId(), target.getUniqueId());

            spawned.add(w);
        }

        // Lock per speler voor levensduur (en markeer als actief)
        long unlockAt = System.currentTimeMillis() + (LIFE_TICKS * 50L); // 300 ticks ~ 15s
        // The lock uses wall-clock time while removal counts server ticks. 300 × 50 ms = 15,000 ms
        // matches only at 20 ticks per second. Entries are never cleared, only overwritten by the
        // next cast.
        LOCK_UNTIL_MS.put(casterId, unlockAt);

        // Remover na LIFE_TICKS.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // spawned holds the wolf objects themselves. Dead wolves skip remove, but their map
            // entries are still dropped.
            for (org.bukkit.entity.Wolf w : spawned) {
                if (w != null && w.isValid() && !w.isDead()) w.remove();
                if (w != null) WOLF_TARGET_MAP.remove(w.getUniqueId());
            }
        }, LIFE_TICKS);
    }

    private void registerEventsIfNeeded(Plugin plugin) {
        if (!EVENTS_REGISTERED) {
            // The flag is static and set before registering, so the shared listener is registered
            // once per class load. A second registration would run each handler twice per event.
            EVENTS_REGISTERED = true;
            Bukkit.getPluginManager().registerEvents(InternalListener.INSTANCE, plugin);
        }
    }

    // Raytrace naar andere spelers in de kijkrichting van de caster.
    private Player findTargetPlayer(Player caster, int maxDistance) {
        World world = caster.getWorld();

        Location eye = caster.getEyeLocation();
        Vector dir = eye.getDirection();

        // rayTraceEntities ignores blocks, so a player behind a wall can be chosen. The caster is
        // excluded because the ray starts inside their own hitbox. The margin widens each box by
        // 0.25.
        RayTraceResult hit = world.rayTraceEntities(
                eye,
                dir,
                maxDistance,
                RAYTRACE_MARGIN,
                e -> (e instanceof Player) && !e.getUniqueId().equals(caster.getUniqueId())
        );

        if (hit != null && hit.getHitEntity() instanceof Player p) return p;
        return null;
    }

    private Location randomNearbySafeLocation(Location center, double minR, double maxR) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        World w = center.getWorld();


        // 8 pogingen.
        for (int attempt = 0; attempt < 8; attempt++) {
            // The radius is in [0.6, 1.6) at a random angle. After 8 failed tries the method
            // returns null.
            double radius = rnd.nextDouble(minR, maxR);
            double angle = rnd.nextDouble(0, Math.PI * 2.0);

            double dx = Math.cos(angle) * radius;
            double dz = Math.sin(angle) * radius;

            Location base = center.clone().add(dx, 0, dz);

            // ga van hoog naar laag zodat we ground vinden
            Location candidate = findSafeY(w, base, center.getY());
            if (candidate != null) {
                // center op blok zodat hij niet tegen hoeken plakt
                return candidate.set(candidate.getBlockX() + 0.5, candidate.getY(), candidate.getBlockZ() + 0.5);
            }
        }

        return null;
    }

    private Location findSafeY(World w, Location base, double aroundY) {
        int yCenter = base.getBlockY();

        // kijk iets boven/onder caster Y
        for (int dy = 2; dy >= -3; dy--) {
            Location check = new Location(w, base.getX(), yCenter + dy, base.getZ());
            if (isSpawnSpace(check)) return check;
        }

        // fallback ~ caster hoogte
        Location exact = new Location(w, base.getX(), aroundY, base.getZ());
        if (isSpawnSpace(exact)) return exact;

        return null;
    }

    /**
     * Feet and head must be non-solid, and the ground must be solid and not magma or cactus.
     */
    private boolean isSpawnSpace(Location loc) {
        World w = loc.getWorld();
        Block feet = w.getBlockAt(loc);
        Block head = feet.getRelative(0, 1, 0);
        Block ground = feet.getRelative(0, -1, 0);

        // feet/head moet ruimte zijn
        if (feet.getType().isSolid()) return false;
        if (head.getType().isSolid()) return false;

        // onder moet zinniger lijken op een bodem
        Material groundType = ground.getType();
        if (!groundType.isSolid()) return false;

        // Lava, Hotbloks, cactus check.
        return groundType != Material.LAVA
                && groundType != Material.MAGMA_BLOCK
                && groundType != Material.CACTUS;
    }

    private void setAttributeBase(Wolf wolf, Attribute attribute, double value) {
        AttributeInstance inst = wolf.getAttribute(attribute);
        if (inst != null) inst.setBaseValue(value);
    }

    private void addSpeedModifier(Plugin plugin, Wolf wolf, String keyId, double amount) {
        AttributeInstance speed = wolf.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed == null) return;

        NamespacedKey key = new NamespacedKey(plugin, keyId);

        // remove bestaande modifier met zelfde key (simpel, dedupe)
        for (AttributeModifier m : new ArrayList<>(speed.getModifiers())) {
            if (key.equals(m.getKey())) speed.removeModifier(m);
        }

        // ADD_NUMBER telt amount op bij de base-waarde
        AttributeModifier mod = new AttributeModifier(key, amount, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY);
        speed.addModifier(mod);
    }

    private void clearEquipmentAndDrops(org.bukkit.entity.Wolf wolf) {
        EntityEquipment eq = wolf.getEquipment();
        if (eq == null) return;

        // Geen armor
        eq.setHelmet(null);
        eq.setChestplate(null);
        eq.setLeggings(null);
        eq.setBoots(null);
        eq.setHelmetDropChance(0.0f);
        eq.setChestplateDropChance(0.0f);
        eq.setLeggingsDropChance(0.0f);
        eq.setBootsDropChance(0.0f);

        // geen item in handen
        eq.setItemInMainHand(null);
        eq.setItemInOffHand(null);
        eq.setItemInMainHandDropChance(0.085f);
        eq.setItemInOffHandDropChance(0.085f);
    }

    // ================= Listener =================

    private static final class InternalListener implements Listener {
        private static final InternalListener INSTANCE = new InternalListener();

        /**
         * HIGHEST runs after lower priorities, so this override outlasts their choice of target.
         * Events that are already cancelled are skipped and keep their outcome.
         */
        @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
        public void onTargetChange(EntityTargetEvent event) {
            if (!(event.getEntity() instanceof Wolf)) return;

            UUID fixedTargetId = WOLF_TARGET_MAP.get(event.getEntity().getUniqueId());
            if (fixedTargetId == null) return;

            Player fixed = Bukkit.getPlayer(fixedTargetId);
            // Bukkit.getPlayer returns null for offline players. Clearing the target then keeps
            // the wolf from choosing anyone else.
            if (fixed == null || !fixed.isOnline()) {
                // Geen valid target: geen agressie “random opnieuw”
                event.setTarget(null);
                return;
            }

            // Als Bukkit probeert iemand anders te kiezen, override terug
            if (!(event.getTarget() instanceof Player) || !fixed.getUniqueId().equals(((Player) event.getTarget()).getUniqueId())) {
                event.setTarget(fixed);
            }
        }



        @EventHandler(ignoreCancelled = true)
        public void onDeath(EntityDeathEvent event) {
            // This fires for every entity death. UUIDs that are not wolves simply miss the map.
            WOLF_TARGET_MAP.remove(event.getEntity().getUniqueId());
        }
    }
}
