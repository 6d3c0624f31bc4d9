// Stand-in for the Paper API: a bolt of lightning.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
