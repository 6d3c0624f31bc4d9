// Stand-in for the Paper server: the state of a block, its material only; a two-high plant is Bisected
// and always says it is the bottom half.
package standin;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;

public class StandInBlockData implements BlockData {
    private static final Set<Material> TWO_HIGH = EnumSet.of(Material.TALL_GRASS, Material.LARGE_FERN,
            Material.SUNFLOWER, Material.LILAC, Material.ROSE_BUSH, Material.PEONY, Material.TALL_SEAGRASS);

    private final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    public static StandInBlockData of(Material material) {
        if (!material.isBlock()) throw new IllegalArgumentException(material + " is not a block");
        return TWO_HIGH.contains(material) ? new TwoHigh(material) : new StandInBlockData(material);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    static final class TwoHigh extends StandInBlockData implements Bisected {
        private TwoHigh(Material material) {
            super(material);
        }

        @Override
        public Half getHalf() {
            // Always the bottom here, while in Bukkit the upper block of a two-high plant reports
            // Half.TOP.
            return Half.BOTTOM;
        }
    }
}
