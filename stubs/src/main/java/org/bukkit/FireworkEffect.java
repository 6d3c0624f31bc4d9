// Stand-in for the Paper API: one burst of a firework. Only how many a firework has counts here.
package org.bukkit;

public final class FireworkEffect {
    public enum Type {
        BALL, BALL_LARGE, STAR, BURST
    }

    private FireworkEffect() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean colored;

        /**
         * Type, fade, flicker and trail are dropped here, but Bukkit's effect keeps them.
         */
        public Builder with(Type type) {
            return this;
        }

        public Builder withColor(Color... colors) {
            colored |= colors.length > 0;
            return this;
        }

        public Builder withFade(Color... colors) {
            return this;
        }

        public Builder flicker(boolean flicker) {
            return this;
        }

        public Builder trail(boolean trail) {
            return this;
        }

        public FireworkEffect build() {
            if (!colored) throw new IllegalStateException("Cannot make FireworkEffect without any color");
            return new FireworkEffect();
        }
    }
}
