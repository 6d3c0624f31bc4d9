// Stand-in for the Paper API: a living entity with a mind: a target and a pathfinder.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {
    void setTarget(LivingEntity target);

    LivingEntity getTarget();

    Pathfinder getPathfinder();
}
