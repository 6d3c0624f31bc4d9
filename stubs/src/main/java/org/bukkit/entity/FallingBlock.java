// Stand-in for the Paper API: a block that falls and lands as a block.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {
    void setBlockData(BlockData data);

    void setDropItem(boolean drop);
}
