// Stand-in for the Paper API: dye colours.
package org.bukkit;

public enum DyeColor {
    RED
}
