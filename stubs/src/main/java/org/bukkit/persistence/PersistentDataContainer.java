// Stand-in for the Paper API: custom data under namespaced keys, each value of a data type.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value, or null when the key is missing or holds another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    default <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean isEmpty();
}
