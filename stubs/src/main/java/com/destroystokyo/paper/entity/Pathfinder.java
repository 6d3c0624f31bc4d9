// Stand-in for the Paper API: moves a mob along a path to a goal.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

public interface Pathfinder {

    /** Sets the mob walking to the location at the speed given; true when a path is found. */
    boolean moveTo(Location location, double speed);

}
