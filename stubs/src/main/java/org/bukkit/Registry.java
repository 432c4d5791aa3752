// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit;

import java.util.Arrays;

/** Lookup of game objects by key. */
public interface Registry<T> {

    Registry<Sound> SOUNDS = key -> Arrays.stream(Sound.values()).filter(s -> s.getKey().equals(key)).findFirst().orElse(null);

    /** Null when no object has the key. */
    T get(NamespacedKey key);
}
