// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class InventoryOpenEvent extends PlayerEvent {
    public InventoryOpenEvent(Player player) { super(player); }
}
