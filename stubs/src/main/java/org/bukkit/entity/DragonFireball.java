// Stand-in for the Paper API: a fireball shot by an ender dragon.
package org.bukkit.entity;

public interface DragonFireball extends Fireball {
}
