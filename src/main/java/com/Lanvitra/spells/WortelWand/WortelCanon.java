package com.Lanvitra.spells.WortelWand;

import com.Lanvitra.spells.Spell;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Fires a tagged carrot in a straight line without gravity; on impact it sets fire around the spot
 * and shows explosion particles.
 */
public class WortelCanon implements Spell, Listener {

	// Tunable config:
	private final double initialSpeed = 2.0;    // blocks/tick along look dir (constant, no gravity)
	private final int    dirtTrailCount   = 12;   // dirt trail particle count per tick
	private final double dirtOffset       = 0.25; // spread
	private final double dirtSpeed        = 0.02;

	private final int    fireRadius       = 5;    // radius of the XZ fire area
	private final double fireChance       = 0.70; // 70% chance
	private final int    explosionParticles = 20; // number of EXPLOSION particles in AoE

	private final int maxLifetimeTicks = 200;     // safety cutoff (~10s)

	private final JavaPlugin plugin;
	private final NamespacedKey carrotTagKey;

	public WortelCanon() {
		this.plugin = JavaPlugin.getProvidingPlugin(WortelCanon.class);
		this.carrotTagKey = new NamespacedKey(plugin, "canon_carrot");
	}

	@Override
	public void cast(Player player) {
		World world = player.getWorld();
		if (world == null) return;

		// Spawn carrot in-hand and give it initial velocity along look direction
		Location spawnLoc = player.getEyeLocation().clone().add(player.getLocation().getDirection().multiply(0.6));
		ItemStack stack = new ItemStack(Material.CARROT, 1);
		Item carrot = world.dropItem(spawnLoc, stack);

		// Tag it so we don't allow pickups
		PersistentDataContainer pdc = carrot.getPersistentDataContainer();
		pdc.set(carrotTagKey, PersistentDataType.BYTE, (byte)1);
		carrot.setPickupDelay(Integer.MAX_VALUE);
		carrot.setGravity(false); // disable gravity for constant-speed projectile

		// Initial velocity along the player's look vector (constant speed)
		final Vector constantVelocity = player.getLocation().getDirection().normalize().multiply(initialSpeed);
		carrot.setVelocity(constantVelocity);

		final Location[] lastKnown = new Location[]{ carrot.getLocation().clone() };

		new BukkitRunnable() {
			int life = 0;

			@Override
			public void run() {
				// If the carrot vanished between runs, impact still happens at the last tracked
				// position.
				if (!carrot.isValid() || carrot.isDead()) {
					Location impactLoc = lastKnown[0];
					if (impactLoc != null) spawnImpact(impactLoc);
					cancel();
					return;
				}

				life++;
				Location loc = carrot.getLocation();
				if (loc.getWorld() != null) lastKnown[0] = loc;

				// Velocity is reapplied every tick so the carrot keeps 2.0 blocks per tick instead
				// of slowing down.
				carrot.setVelocity(constantVelocity);
				spawnDirtTrail(loc);

				// The lifetime check ends the flight on tick 201; at 2 blocks per tick that caps
				// the range near 400 blocks.
				if (hasImpacted(loc, constantVelocity) || life > maxLifetimeTicks) {
					spawnImpact(loc);
					if (carrot.isValid()) carrot.remove();
					cancel();
				}
			}
		}.runTaskTimer(plugin, 0L, 1L);
	}

	private void spawnDirtTrail(Location loc) {
		World w = loc.getWorld();
		if (w == null) return;
		w.spawnParticle(
				Particle.BLOCK,
				loc.getX(), loc.getY(), loc.getZ(),
				dirtTrailCount,
				dirtOffset, dirtOffset, dirtOffset,
				dirtSpeed,
				Material.DIRT.createBlockData()
		);
		// subtle whoosh
		w.playSound(loc, Sound.BLOCK_GRAVEL_BREAK, 0.6f, 1.0f);
	}

	private boolean hasImpacted(Location loc, Vector velocity) {
		World w = loc.getWorld();
		// With no world, this counts as an impact, so the flight task ends.
		if (w == null) return true;

		// If block at the location is solid OR block beneath is solid -> impact
		Block in = w.getBlockAt(loc);
		// Impact counts when the carrot is inside, or one block above, a block that is neither air
		// nor passable, so it stops on ground contact, not only on collision.
		if (!in.isPassable() && in.getType() != Material.AIR) return true;

		// The block half a block ahead (a quarter of a tick's flight) counts too, so a wall or
		// ceiling that stopped the carrot beside it is an impact.
		Block ahead = w.getBlockAt(loc.clone().add(velocity.clone().multiply(0.25)));
		if (!ahead.isPassable() && ahead.getType() != Material.AIR) return true;

		Block below = w.getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
		return !below.isPassable() && below.getType() != Material.AIR;
	}

	/** Impact effects: FIRE on top blocks within fireRadius (gated by fireChance) + many EXPLOSION particles around impact. */
	private void spawnImpact(Location loc) {
		World world = loc.getWorld();
		if (world == null) return;

		// --- FIRE SPREAD in circular area ---
		int r = fireRadius;
		int r2 = r * r;
		int baseX = loc.getBlockX();
		int baseZ = loc.getBlockZ();
		ThreadLocalRandom rnd = ThreadLocalRandom.current();

		for (int dx = -r; dx <= r; dx++) {
			int xx = dx * dx;
			for (int dz = -r; dz <= r; dz++) {
				// Columns with dx² + dz² ≤ 25 are kept; each then gets fire with 70% probability.
				if (xx + dz * dz > r2) continue; // cap to a circle of radius r
				if (rnd.nextDouble() >= fireChance) continue;

				int x = baseX + dx;
				int z = baseZ + dz;

				// Fire goes on the highest block of each column, not at impact height, so an
				// impact under a roof sets fire on the roof.
				Block top = world.getHighestBlockAt(x, z);
				if (top == null) continue;

				Block above = top.getRelative(0, 1, 0);
				if (above.getType() == Material.AIR) {
					above.setType(Material.FIRE, false); // no physics updates
				}
			}
		}

		// --- EXPLOSION particles ---
		for (int i = 0; i < explosionParticles; i++) {
			// Particles spread over a 10 by 10 square, not the fire circle, and 0 to 2 blocks up;
			// this method deals no damage and breaks no blocks.
			double offsetX = (rnd.nextDouble() - 0.5) * 2 * r;
			double offsetY = rnd.nextDouble() * 2.0;
			double offsetZ = (rnd.nextDouble() - 0.5) * 2 * r;
			world.spawnParticle(Particle.EXPLOSION, loc.clone().add(offsetX, offsetY, offsetZ), 1);
		}

		// Loud impact cue
		world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 3.0f, 1.0f);
	}

	@EventHandler
	public void onPickup(EntityPickupItemEvent event) {
		Item item = event.getItem();
		if (item.getPersistentDataContainer().has(carrotTagKey, PersistentDataType.BYTE)) {
			event.setCancelled(true);
		}
	}

	@Override
	public String getName() {
		return "Wortel Canon";
	}
}
