// Stand-in for the Paper API: one burst of a firework.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FireworkEffect {
    public enum Type {
        BALL, BALL_LARGE, STAR, BURST
    }

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final boolean flicker;
    private final boolean trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fadeColors, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withFade(Color... colors) {
            this.fadeColors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Cannot make FireworkEffect without any color");
            return new FireworkEffect(type, colors, fadeColors, flicker, trail);
        }
    }
}
