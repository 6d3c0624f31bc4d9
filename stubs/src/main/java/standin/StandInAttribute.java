// Stand-in for the Paper server: an attribute's base value and the amounts its modifiers add.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

public class StandInAttribute implements AttributeInstance {
    private final Runnable onChange;
    private final List<AttributeModifier> modifiers = new ArrayList<>();
    private double base;

    StandInAttribute(double base, Runnable onChange) {
        this.base = base;
        this.onChange = onChange;
    }

    @Override
    public double getBaseValue() {
        return base;
    }

    @Override
    public void setBaseValue(double value) {
        base = value;
        onChange.run();
    }

    @Override
    public Collection<AttributeModifier> getModifiers() {
        return new ArrayList<>(modifiers);
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        for (AttributeModifier m : modifiers) {
            if (m.getKey().equals(modifier.getKey())) {
                throw new IllegalArgumentException("Modifier is already applied on this attribute!");
            }
        }
        modifiers.add(modifier);
        onChange.run();
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        modifiers.removeIf(m -> m.getKey().equals(modifier.getKey()));
        onChange.run();
    }

    @Override
    public double getValue() {
        double value = base;
        // Every amount is simply added here, whatever its operation and unclamped; Paper
        // multiplies for the scalar operations and clamps to the attribute's range.
        for (AttributeModifier m : modifiers) value += m.getAmount();
        return value;
    }
}
