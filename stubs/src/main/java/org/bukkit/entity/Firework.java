// Stand-in for the Paper API: a firework rocket.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Projectile {
    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);

    /** Explodes the firework at once. */
    void detonate();
}
