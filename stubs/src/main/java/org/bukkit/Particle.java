// Stand-in for the Paper API: particles (only counted by the stand-in).
package org.bukkit;

public enum Particle {
    BLOCK, CAMPFIRE_COSY_SMOKE, DUST, ENTITY_EFFECT, EXPLOSION, FLAME, HAPPY_VILLAGER, LAVA, PORTAL, SMOKE;

    /** The colour and size of a DUST particle. */
    public static class DustOptions {
        public DustOptions(Color color, float size) {
        }
    }
}
