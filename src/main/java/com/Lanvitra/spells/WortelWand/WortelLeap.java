package com.Lanvitra.spells.WortelWand;

import com.Lanvitra.spells.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Launches the caster along the look direction, cancels their fall damage for 10 s and sprays
 * short-lived carrots while they are airborne.
 */
public class WortelLeap implements Spell, Listener {

	// =========================
	// Config
	// =========================
	private final double leapMultiplier = 3.0;  // launch speed along look direction
	private final long   protectionMillis = 10_000L; // 10s fall immunity

	private final long   particlePeriodTicks = 2L;   // spawn particles every 2 ticks
	private final int    particleStopTicks   = 100;  // stop spawning after 100 runs (~10s)
	private final long   safetyResetDelay    = 120L;  // hard reset flying after 6s

	private final int    carrotsPerRun      = 3;                // how many carrots to spawn each run while airborne
	private final int    carrotLifetimeTicks= 20;               // ~1s lifetime per carrot

	private final int    smokePerRun        = 8;                // per-run smoke count
	private final double outwardSpeedMinXZ  = 0.45;             // min horizontal outward velocity
	private final double outwardSpeedMaxXZ  = 0.75;             // max horizontal outward velocity
	private final double angleJitterMaxRad  = 0.25;             // random jitter applied to direction angle
	private final double upwardSpeedMin     = 0.10;             // upward kick min
	private final double upwardSpeedMax     = 0.32;             // upward kick max

	private final double centerYOffset = -0.10; // spawn carrots just below their feet

	// Ground detection
	private final int    takeoffGraceTicks = 6;

	// Minimum upward launch velocity for the player
	private final boolean ensureVerticalBoost = true;
	private final double  minVerticalBoost    = 0.42; // players jump ~0.42

	// =========================
	// Infra
	// =========================
	private final JavaPlugin plugin;
	private final NamespacedKey LEAP_CARROT_KEY;

	// Fall-damage cancellation
	private static final Map<UUID, Long> protectedPlayers = new HashMap<>();
	/**
	 * Static, like the map, so all instances share one protection list and one cleanup timer;
	 * entries are purged every 20 ticks, and onEntityDamage checks the time itself, so entries
	 * waiting to be purged give no protection.
	 */
	private static BukkitTask cleanupTask;
	/** Allow-flight and flying from before the first leap that has not reset yet, per player. */
	private static final Map<UUID, boolean[]> flightBeforeLeap = new HashMap<>();

	public WortelLeap() {
		this.plugin = JavaPlugin.getProvidingPlugin(WortelLeap.class);
		this.LEAP_CARROT_KEY = new NamespacedKey(plugin, "leap_carrot");
	}

	@Override
	public void cast(Player player) {
		final UUID uuid = player.getUniqueId();
		// A new cast replaces the old expiry, so protection lasts 10 s from the latest cast.
		protectedPlayers.put(uuid, System.currentTimeMillis() + protectionMillis);
		ensureCleanupTask();

		// Captured before setAllowFlight(true) so every reset restores the player's own settings; a
		// recast before a reset keeps the first cast's settings, not the temporary flight.
		final boolean[] before = flightBeforeLeap.computeIfAbsent(uuid,
				k -> new boolean[]{player.getAllowFlight(), player.isFlying()});
		final boolean wasAllowedToFly = before[0];
		final boolean wasFlying       = before[1];

		// Temporarily allow flight during the leap
		player.setAllowFlight(true);

		// Leap along look direction
		Vector launch = player.getLocation().getDirection().multiply(leapMultiplier);
		// Keeps a jump-sized lift when looking level or down; looking straight down gives (0,
		// 0.42, 0) instead of (0, -3, 0).
		if (ensureVerticalBoost && launch.getY() < minVerticalBoost) {
			launch.setY(minVerticalBoost);
		}
		player.setVelocity(launch);
		player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PIG_AMBIENT, 1f, 1f);

		// Particle/carrot loop every 2 ticks for up to 10s
		new BukkitRunnable() {
			int ticks = 0;
			boolean hasLeftGround = false;
			final Location tmpLoc = new Location(player.getWorld(), 0, 0, 0);
			final double startY = player.getLocation().getY();

			@Override
			public void run() {
				// ticks is compared before it is incremented, so the loop stops on run 102, about
				// 202 game ticks (10 s) after the cast.
				if (ticks++ > particleStopTicks) { // 100 runs = 10s
					resetFlight(player, wasAllowedToFly, wasFlying);
					cancel();
					return;
				}

				Location pl = player.getLocation(tmpLoc);
				boolean onGroundNow = isOnGround(player, pl);

				// Wait until we actually leave the ground or clearly rise
				if (!hasLeftGround) {
					double dy = pl.getY() - startY;
					boolean positiveYVel = player.getVelocity().getY() > 0.08;
					// Before takeoff the loop waits while the player is on ground, or has risen
					// 0.05 or less with upward speed at most 0.08; from the sixth run (game tick
					// 10) this counts as a failed leap and flight is restored.
					if (onGroundNow || (dy <= 0.05 && !positiveYVel)) {
						if (ticks >= takeoffGraceTicks) {
							resetFlight(player, wasAllowedToFly, wasFlying);
							cancel();
						}
						return;
					}
					hasLeftGround = true;
				}

				// Airborne: spawn carrot burst + visual smoke each tick cycle
				if (!onGroundNow) {
					spawnCarrotBurst(pl);
					World w = pl.getWorld();
					if (w != null) {
						w.spawnParticle(Particle.SMOKE, pl.getX(), pl.getY(), pl.getZ(), smokePerRun, 0.30, 0.30, 0.30, 0.01);
					}
				} else {
					// Landed earlier than 10s -> stop
					resetFlight(player, wasAllowedToFly, wasFlying);
					cancel();
				}
			}
		}.runTaskTimer(plugin, 0L, particlePeriodTicks);

		// Safety: force reset after safetyResetDelay
		new BukkitRunnable() {
			// Fires at 120 ticks even if the loop is still running; later resetFlight calls apply
			// the same saved state again.
			@Override public void run() {
				resetFlight(player, wasAllowedToFly, wasFlying);
			}
		}.runTaskLater(plugin, safetyResetDelay);
	}

	private boolean isOnGround(LivingEntity entity, Location loc) {
		// Ground counts if the server says so, or if the block 0.2 below is neither air nor
		// passable.
		if (entity.isOnGround()) return true;
		Location below = loc.clone().add(0, -0.2, 0);
		return !below.getBlock().getType().isAir() && !below.getBlock().isPassable();
	}

	/** Spawn several short-lived carrot items at slowly moving outward velocities. */
	private void spawnCarrotBurst(Location center) {
		World world = center.getWorld();
		if (world == null) return;

		ThreadLocalRandom rnd = ThreadLocalRandom.current();
		Location dropCenter = center.clone().add(0, centerYOffset, 0);

		// 3 carrots per run, each removed after 20 ticks, so about 30 exist at once during a long
		// flight.
		for (int i = 0; i < carrotsPerRun; i++) {
			ItemStack stack = new ItemStack(Material.CARROT, 1);
			Item carrot = world.dropItem(dropCenter, stack);
			PersistentDataContainer pdc = carrot.getPersistentDataContainer();
			pdc.set(LEAP_CARROT_KEY, PersistentDataType.BYTE, (byte)1);
			carrot.setPickupDelay(Integer.MAX_VALUE);

			// nextDouble(min, max) throws unless min is below max, so each configured minimum must
			// stay under its maximum.
			double angle = rnd.nextDouble(0, Math.PI * 2);
			angle += rnd.nextDouble(-angleJitterMaxRad, angleJitterMaxRad);

			double speedXZ = rnd.nextDouble(outwardSpeedMinXZ, outwardSpeedMaxXZ);
			double vx = Math.cos(angle) * speedXZ;
			double vz = Math.sin(angle) * speedXZ;

			vx += (rnd.nextDouble() - 0.5) * 0.06;
			vz += (rnd.nextDouble() - 0.5) * 0.06;

			double vy = rnd.nextDouble(upwardSpeedMin, upwardSpeedMax);

			carrot.setVelocity(new Vector(vx, vy, vz));

			new BukkitRunnable() {
				@Override public void run() {
					if (!carrot.isDead() && carrot.isValid()) carrot.remove();
				}
			}.runTaskLater(plugin, carrotLifetimeTicks);
		}
	}

	private void resetFlight(Player player, boolean wasAllowedToFly, boolean wasFlying) {
		flightBeforeLeap.remove(player.getUniqueId());
		player.setAllowFlight(wasAllowedToFly);
		// If the player was flying before the cast, their flying state is left as it is.
		if (!wasFlying) player.setFlying(false);
	}

	private static void ensureCleanupTask() {
		// Only the first call starts the timer.
		if (cleanupTask != null) return;
		cleanupTask = Bukkit.getScheduler().runTaskTimer(JavaPlugin.getProvidingPlugin(WortelLeap.class), () -> {
			long now = System.currentTimeMillis();
			protectedPlayers.entrySet().removeIf(e -> e.getValue() < now);
		}, 20L, 20L);
	}

	@EventHandler
	public void onEntityDamage(EntityDamageEvent event) {
		if (!(event.getEntity() instanceof Player player)) return;
		// Only fall damage is cancelled, and only until the stored expiry.
		if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
		Long until = protectedPlayers.get(player.getUniqueId());
		if (until != null && System.currentTimeMillis() < until) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onPickup(EntityPickupItemEvent event) {
		Item item = event.getItem();
		PersistentDataContainer pdc = item.getPersistentDataContainer();
		if (pdc.has(LEAP_CARROT_KEY, PersistentDataType.BYTE)) {
			event.setCancelled(true);
		}
	}

	@Override
	public String getName() {
		return "Wortel Leap";
	}
}
