// Stand-in for the Paper API: entity attributes, with the default base value of each.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), ARMOR(0), ARMOR_TOUGHNESS(0), ATTACK_DAMAGE(2), ATTACK_KNOCKBACK(0),
    KNOCKBACK_RESISTANCE(0), MOVEMENT_SPEED(0.1), FOLLOW_RANGE(32);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
