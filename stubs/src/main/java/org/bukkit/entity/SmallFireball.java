// Stand-in for the Paper API: a small fireball, as a blaze shoots.
package org.bukkit.entity;

public interface SmallFireball extends Fireball {
}
