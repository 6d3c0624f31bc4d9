/*
 * Casts an area effect at the point the player looks at. Every living entity in a box around that
 * point, except the caster, gets nausea and blindness and takes 2 damage credited to the caster. A
 * silent tagged firework and a sphere of smoke particles then mark the same location.
 */
package com.Lanvitra.spells.WortelWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;

public class WortelConfuse implements Spell {

	// Tunable config
	private final int range = 50;
	private final double aoeRadius = 3.0;

	// Damage
	private final double damageAmount = 2.0;

	// Nausea
	private final int nauseaDurationTicks = 15 * 20; // 15s
	private final int nauseaAmplifier     = 3;

	// Blindness
	private final int blindnessDurationTicks = 8 * 20; // 8s
	private final int blindnessAmplifier     = 3;

	// Firework
	private final int fwPrimaryRGB                 = 0xF29D00;
	private final FireworkEffect.Type fwType       = FireworkEffect.Type.BURST;
	private final int fireworkPower                = 1;
	private final long fireworkDetonateDelay       = 2L;

	// Smoke config
	private final boolean smokeEnabled             = true;
	private final int smokeRadius                  = 3;   // sphere radius
	private final Particle smokeParticle           = Particle.SMOKE; // vanilla, client-visible

	private final JavaPlugin plugin;
	private final BukkitScheduler scheduler;
	private final NamespacedKey fireworkKey;
	private final FireworkEffect prebuiltEffect;

	public WortelConfuse() {
		this.plugin = JavaPlugin.getProvidingPlugin(WortelConfuse.class);
		this.scheduler = Bukkit.getScheduler();
		this.fireworkKey = new NamespacedKey(plugin, "spell_firework");
		// Built once per spell instance and reused by every cast's firework.
		this.prebuiltEffect = FireworkEffect.builder()
				.withColor(Color.fromRGB(fwPrimaryRGB))
				.with(fwType)
				.flicker(false)
				.trail(false)
				.build();
	}

	@Override
	public void cast(Player player) {
		// Searches up to 50 blocks; if no block is hit, the point is 50 blocks along the look
		// direction from the player's feet location, possibly in the air.
		Block targetBlock = player.getTargetBlockExact(range);
		Location loc;
		if (targetBlock != null) {
			// Centre of the block's top face: a block at (10, 64, -3) gives (10.5, 65, -2.5).
			loc = targetBlock.getLocation().add(0.5, 1, 0.5);
		} else {
			Location base = player.getLocation();
			loc = base.add(base.getDirection().multiply(range));
		}

		// Half-sizes of 3 on each axis make a 6x6x6 box around the point, not a sphere.
		for (Entity e : loc.getNearbyEntities(aoeRadius, aoeRadius, aoeRadius)) {
			if (!(e instanceof LivingEntity entity)) continue;
			if (entity.equals(player)) continue;

			entity.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, nauseaDurationTicks, nauseaAmplifier));
			entity.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, blindnessDurationTicks, blindnessAmplifier));
			// Damage comes after both potion effects and names the caster as its source.
			entity.damage(damageAmount, player);
		}

		spawnTaggedFirework(loc);

		// Add some smoke for flavor/visibility
		createSmokeEffect(loc);
	}

	private void spawnTaggedFirework(Location loc) {
		World world = loc.getWorld();
		if (world == null) return;

		Firework fw = world.spawn(loc, Firework.class, f -> {
			FireworkMeta meta = f.getFireworkMeta();
			meta.addEffect(prebuiltEffect);
			meta.setPower(fireworkPower);
			f.setFireworkMeta(meta);
			f.setSilent(true);
			// Marks the firework with the string "confuse" under the spell_firework key.
			f.getPersistentDataContainer().set(fireworkKey, PersistentDataType.STRING, "confuse");
		});

		// The firework is detonated 2 ticks after it spawns.
		scheduler.runTaskLater(plugin, fw::detonate, fireworkDetonateDelay);
	}

	/**
	 * Fills a sphere of radius `smokeRadius` around `center` with server-side particles so they appear for clients.
	 */
	private void createSmokeEffect(Location center) {
		World world = center.getWorld();
		if (world == null) return;

		final int r = smokeRadius;
		final int r2 = r * r;
		final double cx = center.getX(), cy = center.getY(), cz = center.getZ();

		// One particle per position with zero spread, using a single reusable Location.
		Location tmp = new Location(world, 0, 0, 0);

		// Walks integer offsets from -3 to 3 on each axis and keeps those with x²+y²+z² ≤ 9:
		// (2,2,1) sums to 9 and stays, (2,2,2) sums to 12 and is skipped, which gives 123 points
		// in all.
		for (int x = -r; x <= r; x++) {
			int xx = x * x;
			for (int y = -r; y <= r; y++) {
				int xxyy = xx + y * y;
				for (int z = -r; z <= r; z++) {
					if (xxyy + z * z > r2) continue; // cull to sphereish volume
					// The one Location is overwritten at each point, placing it at whole-block
					// offsets from the exact centre.
					tmp.setX(cx + x);
					tmp.setY(cy + y);
					tmp.setZ(cz + z);
					// A count of 1 with zero offsets and zero speed puts each particle exactly on
					// its point.
					world.spawnParticle(smokeParticle, tmp, 1, 0.0, 0.0, 0.0, 0.0);
				}
			}
		}
	}

	@Override
	public String getName() {
		return "Wortel Confuse";
	}
}
