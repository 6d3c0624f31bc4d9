// Stand-in for the Paper API: world effects (only counted by the stand-in).
package org.bukkit;

public enum Effect {
    ENDER_SIGNAL
}
