// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.persistence;

/** A type of stored value: its primitive and complex form. */
public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
