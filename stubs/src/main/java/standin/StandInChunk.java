// Stand-in for the Paper server: a chunk of the flat world; every chunk is loaded.
package standin;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

public class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    @Override
    public boolean load() {
        return true;
    }
}
