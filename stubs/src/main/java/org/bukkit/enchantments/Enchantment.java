// Stand-in of the Bukkit API: the enchantments the plug-in names.
package org.bukkit.enchantments;

/** An enchantment, known by its key. */
public final class Enchantment {

    public static final Enchantment LURE = new Enchantment("lure");
    public static final Enchantment DURABILITY = new Enchantment("unbreaking");

    private final String key;

    private Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
