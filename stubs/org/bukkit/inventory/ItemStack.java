// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1, (short) 0); }
    /**
     * Amount and damage are ignored, unlike Bukkit's constructor.
     */
    public ItemStack(Material type, int amount, short damage) { this.type = type; this.meta = type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta(); }
    public Material getType() { return type; }
    public ItemMeta getItemMeta() { return meta; }
    public void setItemMeta(ItemMeta meta) { this.meta = meta; }
    @Override public String toString() { return meta.getDisplayName() == null ? type.name() : type + " " + meta.getDisplayName(); }
}
