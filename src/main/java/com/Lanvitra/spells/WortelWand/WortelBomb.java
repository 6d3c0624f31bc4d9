/*
 * Throws a tagged carrot item that falls under gravity, then after a four-second countdown of
 * gravel sounds and dirt bursts it explodes where the carrot was last seen and sets off an orange
 * firework. cast spawns the item and starts a per-tick tracker that copies the carrot's position
 * into a one-slot array. It also schedules one countdown task per second and a final blast task,
 * and all of these read that shared array rather than the entity, so the effects still land after
 * the carrot is gone. The final task removes the carrot and cancels the tracker.
 */
package com.Lanvitra.spells.WortelWand;

import com.Lanvitra.spells.Spell;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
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
import org.bukkit.util.Vector;

public class WortelBomb implements Spell, Listener {

	// =========================
	// Config: Flight
	// =========================
	private final double throwSpeed = 0.8;

	// =========================
	// Config: Countdown & particles
	// =========================
	private final int countdownSeconds = 4;        // 0..3 seconds
	/**
	 * Countdown steps are scheduled at sec * ticksPerSecond, so with 4 seconds they run at ticks
	 * 0, 20, 40 and 60, and the blast runs at 4 * 20 = 80.
	 */
	private final int ticksPerSecond   = 20;
	private final float dirtSoundVolume = 0.9f;
	private final float dirtSoundPitch  = 1.0f;

	// Index = seconds from launch (0..4). Tweak as you like.
	private final int[] dirtCountsBySecond = { 0, 20, 32, 48, 64 };
	private final double dirtOffset = 0.35;
	private final double dirtSpeed  = 0.02;

	// =========================
	// Config: Explosion & FX
	// =========================
	private final float explosionPower = 4.5f;
	private final boolean explosionFire = true;
	private final boolean breakBlocks   = true;

	private final float explosionVolume = 3.0f;
	private final float explosionPitch  = 1.0f;

	private final boolean fireworkSilent = true;
	private final int     fireworkPower  = 0;
	/**
	 * The firework is detonated this many ticks after it spawns, so it bursts one tick after the
	 * explosion.
	 */
	private final long    fireworkDetonateDelayTicks = 1L;

	// =========================
	// Core fields
	// =========================
	private final JavaPlugin plugin;
	/**
	 * Marks each thrown carrot with a byte under this key; onPickup checks only that the key is
	 * present, not its value.
	 */
	private final NamespacedKey BOMB_CARROT_KEY;

	public WortelBomb() {
		// Resolves the plugin that loaded this class; it owns every scheduled task and namespaces
		// the key.
		this.plugin = JavaPlugin.getProvidingPlugin(WortelBomb.class);
		this.BOMB_CARROT_KEY = new NamespacedKey(plugin, "wortel_bomb");
	}

	@Override
	public void cast(Player player) {
		World world = player.getWorld();
		if (world == null) return;

		// Spawn carrot in hand and apply throw velocity
		Location spawnLoc = player.getEyeLocation().clone().add(player.getLocation().getDirection().multiply(0.6));
		ItemStack stack = new ItemStack(Material.CARROT, 1);
		Item carrot = world.dropItem(spawnLoc, stack);

		PersistentDataContainer pdc = carrot.getPersistentDataContainer();
		pdc.set(BOMB_CARROT_KEY, PersistentDataType.BYTE, (byte) 1);
		// An Integer.MAX_VALUE pickup delay stops normal collection in flight, and onPickup also
		// cancels any pickup of a tagged carrot.
		carrot.setPickupDelay(Integer.MAX_VALUE);
		carrot.setGravity(true);

		Vector dir = player.getLocation().getDirection().normalize().multiply(throwSpeed);
		carrot.setVelocity(dir);

		// Track item's current location even after it despawns
		final Location[] lastKnown = new Location[] { carrot.getLocation().clone() };

		// Update tracker (or cancel when no longer valid)
		final int trackerTaskId = new BukkitRunnable() {
			@Override public void run() {
				// Stops tracking once the item is gone, leaving lastKnown at its final position
				// for the countdown and blast tasks.
				if (!carrot.isValid() || carrot.isDead()) {
					cancel();
					return;
				}
				Location loc = carrot.getLocation();
				// Only a location with a world replaces the stored one, because the scheduled
				// tasks return early on a null world.
				if (loc.getWorld() != null) lastKnown[0] = loc;
			}
		}.runTaskTimer(plugin, 0L, 1L).getTaskId();

		// Schedule per-second dirt particles
		for (int s = 0; s < countdownSeconds; s++) {
			final int sec = s;
			final int delay = sec * ticksPerSecond;
			Bukkit.getScheduler().runTaskLater(plugin, () -> {
				Location at = lastKnown[0];
				World w = at.getWorld();
				if (w == null) return;

				w.playSound(at, Sound.BLOCK_GRAVEL_BREAK, dirtSoundVolume, dirtSoundPitch);

				// The bounds check keeps a shorter table from throwing; second 0 maps to 0, so the
				// launch step plays only the sound.
				int count = (sec >= 0 && sec < dirtCountsBySecond.length) ? dirtCountsBySecond[sec] : 0;
				if (sec > 0 && count > 0) {
					w.spawnParticle(
							Particle.BLOCK,
							at.getX(), at.getY(), at.getZ(),
							count,
							dirtOffset, dirtOffset, dirtOffset,
							dirtSpeed,
							Material.DIRT.createBlockData()
					);
				}
			}, delay);
		}

		// Final tick = 80 ticks (4s) -> explode + firework
		Bukkit.getScheduler().runTaskLater(plugin, () -> {
			Location explodeAt = lastKnown[0];
			World w = explodeAt.getWorld();
			if (w != null) {
				// The final burst uses table index 4 (64 particles) and falls back to 64 if the
				// table has fewer than five entries.
				int finalCount = dirtCountsBySecond.length > 4 ? dirtCountsBySecond[4] : 64;
				w.playSound(explodeAt, Sound.BLOCK_GRAVEL_BREAK, dirtSoundVolume, dirtSoundPitch);
				w.spawnParticle(
						Particle.BLOCK,
						explodeAt.getX(), explodeAt.getY(), explodeAt.getZ(),
						finalCount,
						dirtOffset, dirtOffset, dirtOffset,
						dirtSpeed,
						Material.DIRT.createBlockData()
				);

				// Power 4.5 explosion whose fire and block breaking follow the two config flags.
				w.createExplosion(explodeAt.getX(), explodeAt.getY(), explodeAt.getZ(), explosionPower, explosionFire, breakBlocks);

				w.spawnParticle(Particle.EXPLOSION, explodeAt, 10, 0.25, 0.25, 0.25, 0.01);
				w.playSound(explodeAt, Sound.ENTITY_GENERIC_EXPLODE, explosionVolume, explosionPitch);

				// Orange firework: detonate after 1 tick, silent
				spawnOrangeFirework(explodeAt, fireworkPower, fireworkDetonateDelayTicks, fireworkSilent);
			}
			// The tracker cancels itself only when the carrot becomes invalid, so a carrot still
			// in the world is removed here and the tracker is stopped explicitly.
			if (carrot.isValid()) carrot.remove();
			Bukkit.getScheduler().cancelTask(trackerTaskId);
		}, countdownSeconds * ticksPerSecond);
	}

	/** Spawns a firework that looks orange and detonates after 'detonateDelayTicks'. */
	private void spawnOrangeFirework(Location loc, int power, long detonateDelayTicks, boolean silent) {
		World world = loc.getWorld();
		if (world == null) return;

		Firework fw = world.spawn(loc, Firework.class, f -> {
			FireworkMeta meta = f.getFireworkMeta();
			var effect = FireworkEffect.builder()
					.withColor(Color.ORANGE)
					.with(FireworkEffect.Type.BALL_LARGE)
					.trail(true)
					.flicker(true)
					.build();
			meta.addEffect(effect);
			meta.setPower(power);
			f.setFireworkMeta(meta);
			f.setSilent(silent);
		});

		// Detonate after the given delay
		Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, detonateDelayTicks);
	}

	@EventHandler
	public void onPickup(EntityPickupItemEvent event) {
		Item item = event.getItem();
		// Cancels the pickup for any entity, player or not, whenever the item carries the bomb
		// key.
		if (item.getPersistentDataContainer().has(BOMB_CARROT_KEY, PersistentDataType.BYTE)) {
			event.setCancelled(true);
		}
	}

	@Override public String getName() { return "WortelBomb"; }
}
