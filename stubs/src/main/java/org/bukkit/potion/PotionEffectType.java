// Stand-in for the Paper API: the kinds of potion effect.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, SLOWNESS, JUMP_BOOST, NAUSEA, RESISTANCE, FIRE_RESISTANCE, INVISIBILITY, BLINDNESS,
    WEAKNESS, POISON, WITHER, INSTANT_HEALTH
}
