// Stand-in for the Paper API: a snapshot of a block that can be put back.
package org.bukkit.block;

public interface BlockState {
    boolean update(boolean force, boolean applyPhysics);
}
