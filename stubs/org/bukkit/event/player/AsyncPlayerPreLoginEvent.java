// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_OTHER }

    private final String name;
    private final UUID uuid;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(String name, UUID uuid) { this.name = name; this.uuid = uuid; }
    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public String getKickMessage() { return kickMessage; }

    /** A disallowed pre-login is one the host does not carry out. */
    public void disallow(Result result, String message) { kickMessage = message; setCancelled(result != Result.ALLOWED); }
}
