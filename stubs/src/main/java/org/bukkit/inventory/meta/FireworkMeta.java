// Stand-in for the Paper API: a firework's bursts and flight power.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);

    void setPower(int power);

    @Override
    FireworkMeta clone();
}
