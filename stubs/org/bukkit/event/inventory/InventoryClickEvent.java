// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** The clicked inventory stands for its view: it has the title. */
public class InventoryClickEvent extends PlayerEvent {
    private final Inventory view;
    private final int slot;

    public InventoryClickEvent(Player player, Inventory view, int slot) { super(player); this.view = view; this.slot = slot; }
    public Player getWhoClicked() { return getPlayer(); }
    public Inventory getView() { return view; }
    public int getSlot() { return slot; }
    public ItemStack getCurrentItem() { return view.getItem(slot); }
}
