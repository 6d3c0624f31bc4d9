// Stand-in for the Paper API: one attribute of an entity, its base value and modifiers.
package org.bukkit.attribute;

import java.util.Collection;

public interface AttributeInstance {

    double getBaseValue();

    void setBaseValue(double value);

    Collection<AttributeModifier> getModifiers();

    void addModifier(AttributeModifier modifier);

    void removeModifier(AttributeModifier modifier);

    double getValue();
}
