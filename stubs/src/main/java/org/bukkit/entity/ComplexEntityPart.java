// Stand-in for the Paper API: one of the parts an entity is made of; a click on the entity lands on one.
package org.bukkit.entity;

public interface ComplexEntityPart extends Entity {
    ComplexLivingEntity getParent();
}
