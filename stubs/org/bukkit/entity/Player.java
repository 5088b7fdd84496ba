// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.entity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import standin.StandInServer;

public class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private Location location = new Location(World.WORLD, 0, 64, 0, 0, 0);
    private Inventory openInventory = new Inventory(36, "Inventario");
    private final Set<String> effects = ConcurrentHashMap.newKeySet();

    public Player(String name, UUID uuid, String ip) throws UnknownHostException {
        this.name = name;
        this.uuid = uuid;
        this.address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public InetSocketAddress getAddress() { return address; }
    public Location getLocation() { return location; }
    public boolean isOnline() { return server().players.get(name.toLowerCase()) == this; }
    /**
     * Any permission is granted to ops only; Bukkit checks the permission's default and
     * attachments.
     */
    public boolean hasPermission(String permission) { return server().ops.contains(name.toLowerCase()); }
    public void sendMessage(String message) { server().show(name, message); }
    /**
     * Bukkit shows these on screen; here they arrive as one chat line.
     */
    public void sendTitle(String title, String subtitle) { sendMessage("title: " + title + " / " + subtitle); }
    /**
     * Unlike Bukkit, no teleport event is fired and no success flag is returned.
     */
    public void teleport(Location to) { location = to; sendMessage("teleported to " + to); }
    /**
     * Duration and amplifier are dropped, so the effect stays until removed.
     */
    public void addPotionEffect(PotionEffect effect) { effects.add(effect.getType().getName()); sendMessage("effect " + effect.getType().getName()); }
    public void removePotionEffect(PotionEffectType type) { if (effects.remove(type.getName())) sendMessage("effect removed " + type.getName()); }

    public void kickPlayer(String reason) {
        sendMessage("kicked: " + reason);
        // Only the quit event runs; Bukkit fires a cancellable kick event first.
        server().quit(this);
    }

    /** Shows the strings the message carries, as BungeeCord would read them. */
    public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] message) {
        if (!server().channels.contains(channel)) throw new IllegalArgumentException("Canal no registrado: " + channel);
        StringBuilder text = new StringBuilder("plugin message " + channel + ":");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) text.append(' ').append(in.readUTF());
        } catch (Exception e) { text.append(" (ilegible)"); }
        sendMessage(text.toString());
    }

    public void openInventory(Inventory inventory) {
        if (server().call(new InventoryOpenEvent(this)).isCancelled()) sendMessage("open cancelled");
        else { openInventory = inventory; sendMessage("opened \"" + inventory.getTitle() + "\": " + inventory); }
    }

    // What the host does for this player's console lines.

    public void chat(String text) {
        if (text.startsWith("/")) {
            if (!server().call(new PlayerCommandPreprocessEvent(this, text)).isCancelled()) server().dispatch(this, text.substring(1));
        } else if (!server().call(new AsyncPlayerChatEvent(this, text)).isCancelled()) {
            for (Player p : server().players.values()) p.sendMessage("<" + name + "> " + text);
        }
    }

    /** A cancelled move leaves the player where he was, and so does a handler that teleported him. */
    public void move(Location to) {
        Location from = location;
        if (!server().call(new PlayerMoveEvent(this, from, to)).isCancelled() && location == from) location = to;
    }

    public void act(String action, int slot) {
        if (action.equals("open")) { openInventory(new Inventory(27, "Cofre")); return; }
        Event event = switch (action) {
            case "break" -> new BlockBreakEvent(this);
            case "place" -> new BlockPlaceEvent(this);
            case "interact" -> new PlayerInteractEvent(this);
            case "drop" -> new PlayerDropItemEvent(this);
            case "pickup" -> new PlayerPickupItemEvent(this);
            case "damage" -> new EntityDamageEvent(this);
            case "target" -> new EntityTargetLivingEntityEvent(this);
            case "click" -> new InventoryClickEvent(this, openInventory, slot);
            default -> throw new IllegalArgumentException(action);
        };
        sendMessage(action + (server().call(event).isCancelled() ? " cancelled" : " allowed"));
    }

    private static StandInServer server() { return StandInServer.current; }
}
