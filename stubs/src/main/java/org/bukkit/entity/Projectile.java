// Stand-in for the Paper API: something shot or thrown.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    void setShooter(ProjectileSource shooter);
}
