// Stand-in for the Paper server: item meta; a firework's meta also holds its bursts and power.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private boolean unbreakable;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandInDataContainer data = new StandInDataContainer();

    public static ItemMeta forMaterial(Material material) {
        // Only firework rockets get a typed meta here, while Paper gives many other materials
        // their own, such as potions or leather armour.
        return material == Material.FIREWORK_ROCKET ? new Firework() : new StandInItemMeta();
    }

    /** True when nothing has been set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && !unbreakable && flags.isEmpty() && data.isEmpty();
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        displayName = name;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        this.flags.addAll(List.of(flags));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore();
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && o.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.unbreakable == unbreakable && m.flags.equals(flags)
                && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, unbreakable, flags, data);
    }

    /**
     * Fireworks inherit equals and hashCode, so their effects and power play no part in comparing
     * two metas here, unlike Paper.
     */
    static final class Firework extends StandInItemMeta implements FireworkMeta {
        private List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        @Override
        public void addEffect(FireworkEffect effect) {
            effects.add(effect);
        }

        List<FireworkEffect> getEffects() {
            return List.copyOf(effects);
        }

        int getPower() {
            return power;
        }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 255) throw new IllegalArgumentException("Power must be between 0 and 255");
            this.power = power;
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && effects.isEmpty() && power == 0;
        }

        @Override
        public Firework clone() {
            Firework copy = (Firework) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }
    }
}
