// Stand-in for the Minecraft server's API (shared/HOST.md): only what xLogin calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
