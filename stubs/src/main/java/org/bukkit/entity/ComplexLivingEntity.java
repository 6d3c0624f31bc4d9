// Stand-in for the Paper API: a living entity made of several parts, as the ender dragon is.
package org.bukkit.entity;

public interface ComplexLivingEntity extends LivingEntity {
}
