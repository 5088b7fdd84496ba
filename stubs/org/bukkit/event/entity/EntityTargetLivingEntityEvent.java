// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class EntityTargetLivingEntityEvent extends PlayerEvent {
    public EntityTargetLivingEntityEvent(Player player) { super(player); }
    public Player getTarget() { return getPlayer(); }
}
