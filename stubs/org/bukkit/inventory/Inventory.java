// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) { this.items = new ItemStack[size]; this.title = title; }
    public String getTitle() { return title; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : null; }

    /** "SLOT MATERIAL NAME, ..." for the slots that hold an item. */
    @Override public String toString() {
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < items.length; i++) if (items[i] != null) slots.add(i + " " + items[i]);
        return String.join(", ", slots);
    }
}
