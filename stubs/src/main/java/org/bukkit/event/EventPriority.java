// Stand-in for the Paper API: the order handlers run in, lowest first.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGHEST
}
