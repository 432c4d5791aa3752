// Stand-in of the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.HashMap;

/** Slots of items; a slot keeps a copy of what is put in it and hands out that copy. */
public class Inventory {

    private final ItemStack[] items;
    final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    /** Null for an empty slot. */
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    /** Puts each item into the first empty slot; returns those that found none, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int slot = 0;
            while (slot < items.length && items[slot] != null) slot++;
            if (slot < items.length) setItem(slot, add[i]);
            else left.put(i, add[i]);
        }
        return left;
    }
}
