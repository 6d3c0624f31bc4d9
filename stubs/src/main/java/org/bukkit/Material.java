// Stand-in for the Paper API: the blocks and items the plug-in and the stand-in's flat world use.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(true, false), CAVE_AIR(true, false),
    // solid blocks
    DIRT(true, true), CACTUS(true, true), CAMPFIRE(true, true), SOUL_CAMPFIRE(true, true), DRAGON_EGG(true, true),
    EMERALD_BLOCK(true, true), IRON_BARS(true, true), MAGMA_BLOCK(true, true), OBSIDIAN(true, true),
    REDSTONE_BLOCK(true, true), OAK_LEAVES(true, true), BIRCH_LEAVES(true, true), SPRUCE_LEAVES(true, true),
    JUNGLE_LEAVES(true, true), ACACIA_LEAVES(true, true), DARK_OAK_LEAVES(true, true),
    MANGROVE_LEAVES(true, true), CHERRY_LEAVES(true, true),
    // blocks without collision: plants, torches, fluids, fire
    SHORT_GRASS(true, false), TALL_GRASS(true, false), FERN(true, false), LARGE_FERN(true, false),
    DEAD_BUSH(true, false), BROWN_MUSHROOM(true, false), RED_MUSHROOM(true, false), SWEET_BERRY_BUSH(true, false),
    CACTUS_FLOWER(true, false), SNOW(true, false), SEAGRASS(true, false), TALL_SEAGRASS(true, false),
    KELP(true, false), KELP_PLANT(true, false), DANDELION(true, false), POPPY(true, false),
    BLUE_ORCHID(true, false), ALLIUM(true, false), AZURE_BLUET(true, false), RED_TULIP(true, false),
    ORANGE_TULIP(true, false), WHITE_TULIP(true, false), PINK_TULIP(true, false), OXEYE_DAISY(true, false),
    CORNFLOWER(true, false), LILY_OF_THE_VALLEY(true, false), WITHER_ROSE(true, false), SUNFLOWER(true, false),
    LILAC(true, false), ROSE_BUSH(true, false), PEONY(true, false), WHEAT(true, false), CARROTS(true, false),
    POTATOES(true, false), BEETROOTS(true, false), SUGAR_CANE(true, false), VINE(true, false),
    COBWEB(true, false), TORCH(true, false), SOUL_TORCH(true, false), REDSTONE_TORCH(true, false),
    LEVER(true, false), STONE_BUTTON(true, false), OAK_BUTTON(true, false), REDSTONE_WIRE(true, false),
    NETHER_WART(true, false), WATER(true, false), LAVA(true, false), FIRE(true, false), SOUL_FIRE(true, false),
    // items
    BLAZE_ROD(false, false), CARROT(false, false), GOLDEN_CARROT(false, false), IRON_HOE(false, false),
    STICK(false, false), MUSIC_DISC_MALL(false, false), PORKCHOP(false, false), FIREWORK_ROCKET(false, false),
    LEATHER_HELMET(false, false), LEATHER_CHESTPLATE(false, false), LEATHER_LEGGINGS(false, false),
    LEATHER_BOOTS(false, false), CHAINMAIL_HELMET(false, false), CHAINMAIL_CHESTPLATE(false, false),
    CHAINMAIL_LEGGINGS(false, false), CHAINMAIL_BOOTS(false, false), GOLDEN_HELMET(false, false),
    GOLDEN_CHESTPLATE(false, false), GOLDEN_LEGGINGS(false, false), GOLDEN_BOOTS(false, false),
    IRON_HELMET(false, false), IRON_CHESTPLATE(false, false), IRON_LEGGINGS(false, false),
    IRON_BOOTS(false, false), DIAMOND_HELMET(false, false), DIAMOND_CHESTPLATE(false, false),
    DIAMOND_LEGGINGS(false, false), DIAMOND_BOOTS(false, false), NETHERITE_HELMET(false, false),
    NETHERITE_CHESTPLATE(false, false), NETHERITE_LEGGINGS(false, false), NETHERITE_BOOTS(false, false);

    private final boolean block;
    private final boolean solid;

    Material(boolean block, boolean solid) {
        this.block = block;
        this.solid = solid;
    }

    /**
     * Only these two count as air here; Bukkit's isAir is also true for VOID_AIR, which this stub
     * does not have.
     */
    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isSolid() {
        return solid;
    }

    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }
}
