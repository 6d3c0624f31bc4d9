// Stand-in for the Paper API: a block two high, such as tall grass, and which half this is.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half {
        TOP, BOTTOM
    }

    Half getHalf();

}
