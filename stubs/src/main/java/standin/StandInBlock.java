// Stand-in for the Paper server: a block position; reads and writes go to the world.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.dataAt(x, y, z).getMaterial();
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored here, while in Bukkit true also updates the neighbouring blocks.
        world.setData(x, y, z, StandInBlockData.of(type));
    }

    /** Places the block data as it is, half included. */
    public void setBlockData(BlockData data) {
        world.setData(x, y, z, ((StandInBlockData) data).clone());
    }

    @Override
    public BlockData getBlockData() {
        return world.dataAt(x, y, z).clone();
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return new StandInBlock(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    @Override
    public BlockState getState() {
        StandInBlockData snapshot = world.dataAt(x, y, z).clone();
        // Here update always restores the snapshot and returns true; Bukkit's update without force
        // returns false if the block's type has changed.
        return (force, applyPhysics) -> {
            world.setData(x, y, z, snapshot.clone());
            return true;
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
