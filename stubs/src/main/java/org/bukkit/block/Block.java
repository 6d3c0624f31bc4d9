// Stand-in for the Paper API: one block position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    Block getRelative(int modX, int modY, int modZ);

    /** True when an entity can move through the block. */
    boolean isPassable();

    BlockState getState();
}
