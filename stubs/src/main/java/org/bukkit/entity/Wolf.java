// Stand-in for the Paper API: a wolf, tameable.
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Wolf extends Ageable {
    void setAgeLock(boolean lock);

    void setAngry(boolean angry);

    void setSitting(boolean sitting);

    void setTamed(boolean tamed);

    void setOwner(AnimalTamer owner);

    void setCollarColor(DyeColor color);
}
