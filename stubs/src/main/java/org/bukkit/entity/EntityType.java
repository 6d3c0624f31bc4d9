// Stand-in for the Paper API: the kinds of entity the plug-in and the stand-in use.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class), ZOMBIE(Zombie.class), PIG(Pig.class), WOLF(Wolf.class), ENDER_DRAGON(EnderDragon.class),
    ARROW(Arrow.class), SMALL_FIREBALL(SmallFireball.class), DRAGON_FIREBALL(DragonFireball.class),
    FIREWORK_ROCKET(Firework.class), ITEM(Item.class), FALLING_BLOCK(FallingBlock.class),
    LIGHTNING_BOLT(LightningStrike.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
