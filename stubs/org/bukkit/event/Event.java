// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.event;

/** Every event here can be cancelled, which the host then does not carry out. */
public abstract class Event {
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
