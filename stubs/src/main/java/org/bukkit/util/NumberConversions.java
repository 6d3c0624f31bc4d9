// Stand-in for the Paper API: number helpers.
package org.bukkit.util;

public final class NumberConversions {
    private NumberConversions() {
    }

    public static int floor(double num) {
        return (int) Math.floor(num);
    }

    public static int toInt(Object object) {
        if (object instanceof Number n) return n.intValue();
        try {
            return Integer.parseInt(String.valueOf(object));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
