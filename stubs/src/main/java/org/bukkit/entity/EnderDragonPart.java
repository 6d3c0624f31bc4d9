// Stand-in for the Paper API: one of the ender dragon's parts.
package org.bukkit.entity;

public interface EnderDragonPart extends ComplexEntityPart {
    @Override
    EnderDragon getParent();
}
