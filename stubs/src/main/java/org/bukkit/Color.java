// Stand-in for the Paper API: an RGB colour.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color GRAY = fromRGB(0x808080);
    public static final Color BLACK = fromRGB(0x000000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color PURPLE = fromRGB(0x800080);
    public static final Color ORANGE = fromRGB(0xFFA500);

    /**
     * Only the 24-bit RGB value is kept here, while Bukkit's Color also carries an alpha channel,
     * which fromRGB sets to full.
     */
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }

    public static Color fromRGB(int red, int green, int blue) {
        if (((red | green | blue) & ~0xFF) != 0) throw new IllegalArgumentException("Colour out of range");
        return new Color(red << 16 | green << 8 | blue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }
}
