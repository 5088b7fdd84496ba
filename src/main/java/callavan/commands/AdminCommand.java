/*
 * Handles the admin command of the login plugin: after a permission check it lowercases the first
 * argument and dispatches it to a subcommand. Config-backed subcommands (reload, setspawn, spawn,
 * unban) run on the calling thread and save through the plugin's configuration. Database
 * subcommands open a new H2 connection inside an async scheduler task, built from the plugin data
 * folder. Single-row updates and deletes share runAsyncUpdate, which binds parameters and reports
 * back on the main thread, while purge, verify and backup carry their own async bodies. Every path
 * returns true, so the server never prints the command's registered usage text.
 */
package callavan.commands;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.mindrot.jbcrypt.BCrypt;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import callavan.xLogin;

public class AdminCommand implements CommandExecutor {

    /**
     * Supplies the config, messages, GUI manager, log manager and the login and registration hooks
     * that the subcommands call.
     */
    private final xLogin plugin;

    public AdminCommand(xLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // The permission check comes before everything else, including help, so a sender without
        // xlogin.admin learns nothing about the subcommands.
        if (!sender.hasPermission("xlogin.admin")) {
            sender.sendMessage(plugin.getMsg("general.no_permission"));
            return true;
        }

        // With no arguments, or with "help" in any letter case, the sender gets the help menu.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelpMenu(sender);
            return true;
        }

        // Only the subcommand is lowercased. Player names, passwords and IPs in the later
        // arguments keep the case they were typed in.
        String subCmd = args[0].toLowerCase();

        switch (subCmd) {

            case "gui":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "Solo jugadores pueden abrir el menú.");
                    return true;
                }
                // Abre la lista de jugadores (página 0) para el administrador
                plugin.getGuiManager().openPlayerList((Player) sender, 0);
                break;

            case "reload":
                // Reloads the config from disk, which drops any in-memory changes that were not
                // saved. Messages are set up before getMsg builds the confirmation, so the reply
                // uses whatever setupMessages loaded.
                plugin.reloadConfig();
                plugin.setupMessages();
                sender.sendMessage(plugin.getMsg("admin.reload_success"));
                break;

            case "support":
                sender.sendMessage(plugin.translateHexColorCodes("&#FAD7A0[xLogin] &eÚnete a nuestro Discord para soporte: &bhttps://discord.gg/EXAMPLE"));
                break;

            case "backup":
                // The file copy runs off the main thread so copying the database does not stall
                // the server tick.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        // The path points at the H2 file that the JDBC URLs below open: the "data"
                        // database inside the database folder.
                        File dbFile = new File(plugin.getDataFolder() + "/database", "data.mv.db");
                        if (!dbFile.exists()) {
                            sender.sendMessage(ChatColor.RED + "No se encontró la base de datos activa.");
                            return;
                        }

                        File backupFolder = new File(plugin.getDataFolder(), "backups");
                        if (!backupFolder.exists()) backupFolder.mkdirs();

                        // The timestamp only goes down to seconds. Two backups taken in the same
                        // second get the same file name, and REPLACE_EXISTING then overwrites the
                        // earlier copy.
                        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                        File backupFile = new File(backupFolder, "data_backup_" + date + ".mv.db");

                        Files.copy(dbFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        sender.sendMessage(ChatColor.GREEN + "✔ Backup completado exitosamente en la carpeta /backups.");
                        plugin.getLogManager().logAdminAction(sender.getName(), "Creó un backup de la base de datos.");
                    } catch (Exception ex) {
                        sender.sendMessage(ChatColor.RED + "Error al crear el backup: " + ex.getMessage());
                    }
                });
                break;

            case "setspawn":
                // Console senders get no reply here because a position is taken from the player.
                if (!(sender instanceof Player)) return true;
                Player p = (Player) sender;
                Location loc = p.getLocation();

                // The world name and each coordinate go under their own key. Yaw and pitch are
                // floats and are read back with getDouble and a cast.
                plugin.getConfig().set("spawn.world", loc.getWorld().getName());
                plugin.getConfig().set("spawn.x", loc.getX());
                plugin.getConfig().set("spawn.y", loc.getY());
                plugin.getConfig().set("spawn.z", loc.getZ());
                plugin.getConfig().set("spawn.yaw", loc.getYaw());
                plugin.getConfig().set("spawn.pitch", loc.getPitch());

                plugin.saveConfig();
                p.sendMessage(ChatColor.GREEN + "✔ Spawn de xLogin configurado en tu posición.");
                break;

            case "spawn":
                if (!(sender instanceof Player)) return true;
                Player targetPlayer = (Player) sender;

                // Only the world key is checked. When it exists, the other keys are read as
                // numbers, and getDouble gives 0 for any that are absent.
                if (plugin.getConfig().contains("spawn.world")) {
                    // Yaw and pitch are cast back to float because Location stores them that way.
                    Location spawnLoc = new Location(
                            Bukkit.getWorld(plugin.getConfig().getString("spawn.world")),
                            plugin.getConfig().getDouble("spawn.x"),
                            plugin.getConfig().getDouble("spawn.y"),
                            plugin.getConfig().getDouble("spawn.z"),
                            (float) plugin.getConfig().getDouble("spawn.yaw"),
                            (float) plugin.getConfig().getDouble("spawn.pitch")
                    );
                    targetPlayer.teleport(spawnLoc);
                    targetPlayer.sendMessage(plugin.getMsg("admin.spawn.teleported"));
                } else {
                    targetPlayer.sendMessage(plugin.getMsg("admin.spawn.not_set"));
                }
                break;

            case "forcelogin":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Uso: /xlogin forcelogin <jugador>");
                    return true;
                }
                // Bukkit.getPlayer resolves online players and can match a partial name. The
                // messages and the log therefore use the resolved getName(), not the typed
                // argument.
                Player forceTarget = Bukkit.getPlayer(args[1]);
                if (forceTarget == null || !forceTarget.isOnline()) {
                    sender.sendMessage(ChatColor.RED + "El jugador no está online.");
                    return true;
                }

                plugin.finalizeLogin(forceTarget);
                sender.sendMessage(ChatColor.GREEN + "✔ Has forzado el inicio de sesión de " + forceTarget.getName() + ".");
                plugin.getLogManager().logAdminAction(sender.getName(), "Forzó el login de " + forceTarget.getName());
                break;

            // "unban" and "clearip" are aliases that share this body.
            case "unban":
            case "clearip":
                if (args.length < 2) {
                    sender.sendMessage(plugin.getMsg("security.admin_unblock_usage"));
                    return true;
                }

                // The match is an exact string comparison against the configured list, so the
                // argument must be written the same way as the stored entry. List.remove drops
                // only the first occurrence.
                List<String> blockedIps = plugin.getConfig().getStringList("security.blocked-ips");
                if (blockedIps.contains(args[1])) {
                    blockedIps.remove(args[1]);
                    plugin.getConfig().set("security.blocked-ips", blockedIps);
                    plugin.saveConfig();
                    sender.sendMessage(plugin.getMsg("security.admin_ip_unblocked").replace("{ip}", args[1]));
                } else {
                    sender.sendMessage(ChatColor.RED + "Esa IP no está bloqueada.");
                }
                break;

            case "converter":
                sender.sendMessage(plugin.translateHexColorCodes("&#FAD7A0[xLogin] &eEl conversor universal (AuthMe/nLogin) estará disponible en la próxima actualización."));
                break;

            case "changepass":
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Uso: /xlogin changepass <jugador> <nueva_contraseña>");
                    return true;
                }
                // The new password is hashed with BCrypt and a fresh salt before the async task
                // starts, so only the hash is bound into the UPDATE.
                String hashedPass = BCrypt.hashpw(args[2], BCrypt.gensalt());
                // The arguments follow runAsyncUpdate's two-placeholder order: the value (the
                // hash) first, then the username.
                runAsyncUpdate(sender, "UPDATE players SET password = ? WHERE username = ?", hashedPass, args[1], "✔ Contraseña de " + args[1] + " actualizada.");
                break;

            case "changeuuid":
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Uso: /xlogin changeuuid <jugador> <nueva_uuid>");
                    return true;
                }
                // The new UUID is stored as the text typed, with no format check.
                runAsyncUpdate(sender, "UPDATE players SET uuid = ? WHERE username = ?", args[2], args[1], "✔ UUID de " + args[1] + " actualizada a " + args[2]);
                break;

            case "register":
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Uso: /xlogin register <jugador> <contraseña>");
                    return true;
                }
                // Registration goes through the plugin's own completeRegistration with the raw
                // password, so it needs a live Player object. Offline names are rejected.
                Player targetReg = Bukkit.getPlayer(args[1]);
                if (targetReg == null || !targetReg.isOnline()) {
                    sender.sendMessage(ChatColor.RED + "El jugador debe estar online para registrarlo mediante este comando.");
                    return true;
                }
                plugin.completeRegistration(targetReg, args[2], false);
                sender.sendMessage(ChatColor.GREEN + "✔ Has registrado a " + targetReg.getName() + " exitosamente.");
                break;

            case "purge":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Uso: /xlogin purge <días_inactividad>");
                    return true;
                }
                // The day count is parsed on the calling thread, so a non-numeric argument is
                // reported straight away and no task is scheduled.
                try {
                    int days = Integer.parseInt(args[1]);
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        String url = "jdbc:h2:" + new File(plugin.getDataFolder(), "database").getAbsolutePath() + "/data;MODE=MySQL";
                        try (Connection conn = DriverManager.getConnection(url)) {
                            // A row is deleted only when the whole days since last_login strictly
                            // exceed the limit. With days = 30, an account last seen 31 days ago
                            // goes and one seen exactly 30 days ago stays. Under SQL rules a null
                            // last_login makes the comparison unknown, so that row is kept.
                            String query = "DELETE FROM players WHERE DATEDIFF(DAY, last_login, CURRENT_TIMESTAMP) > ?";
                            try (PreparedStatement ps = conn.prepareStatement(query)) {
                                ps.setInt(1, days);
                                // executeUpdate returns the number of deleted rows, which feeds
                                // both the reply and the admin log.
                                int deleted = ps.executeUpdate();
                                sender.sendMessage(ChatColor.GREEN + "✔ Purga completada. Se eliminaron " + deleted + " cuentas inactivas.");
                                plugin.getLogManager().logAdminAction(sender.getName(), "Purgó " + deleted + " cuentas con " + days + "+ días de inactividad.");
                            }
                        } catch (Exception ex) {
                            sender.sendMessage(ChatColor.RED + "Error ejecutando purga: " + ex.getMessage());
                        }
                    });
                } catch (NumberFormatException e) {
                    sender.sendMessage(ChatColor.RED + "El número de días debe ser un valor numérico.");
                }
                break;

            case "delacc":
            case "unregister":
                if (args.length < 2) {
                    sender.sendMessage(plugin.getMsg("admin.delacc_wrong_syntax"));
                    return true;
                }
                // Passing null as the value selects the one-placeholder form, so the username
                // alone is bound. The success text comes from the messages file with {player}
                // filled in.
                runAsyncUpdate(sender, "DELETE FROM players WHERE username = ?", null, args[1], plugin.getMsg("admin.account_deleted").replace("{player}", args[1]));
                break;

            case "unpremium":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Uso: /xlogin unpremium <jugador>");
                    return true;
                }
                // The premium flag is a literal in the SQL, so again only the username is bound.
                runAsyncUpdate(sender, "UPDATE players SET premium = false WHERE username = ?", null, args[1], "✔ Se ha quitado el estado premium a " + args[1] + ".");
                break;

            case "verify":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Uso: /xlogin verify <jugador>");
                    return true;
                }
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    String url = "jdbc:h2:" + new File(plugin.getDataFolder(), "database").getAbsolutePath() + "/data;MODE=MySQL";
                    try (Connection conn = DriverManager.getConnection(url)) {
                        String query = "SELECT * FROM players WHERE username = ?";
                        try (PreparedStatement ps = conn.prepareStatement(query)) {
                            ps.setString(1, args[1]);
                            ResultSet rs = ps.executeQuery();
                            // Only the first matching row is shown. A missing username falls
                            // through to the not-found reply.
                            if (rs.next()) {
                                sender.sendMessage(plugin.translateHexColorCodes("&8&m-----------------&r &#FF69B4Perfil de " + args[1] + " &8&m-----------------"));
                                sender.sendMessage(ChatColor.YELLOW + "UUID: " + ChatColor.WHITE + rs.getString("uuid"));
                                sender.sendMessage(ChatColor.YELLOW + "IP: " + ChatColor.WHITE + rs.getString("ip"));
                                sender.sendMessage(ChatColor.YELLOW + "Premium: " + ChatColor.WHITE + (rs.getBoolean("premium") ? ChatColor.GREEN + "Sí" : ChatColor.RED + "No"));
                                // The timestamp is printed through Timestamp's default string
                                // form. A null column prints as "null".
                                sender.sendMessage(ChatColor.YELLOW + "Último Login: " + ChatColor.WHITE + rs.getTimestamp("last_login"));
                                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8&m----------------------------------------------------"));
                            } else {
                                sender.sendMessage(ChatColor.RED + "✘ No se encontró información del jugador " + args[1]);
                            }
                        }
                    } catch (Exception ex) {
                        sender.sendMessage(ChatColor.RED + "Error al consultar la base de datos.");
                    }
                });
                break;

            default:
                sender.sendMessage(plugin.getMsg("admin.unknown_subcommand"));
                break;
        }

        return true;
    }

    private void sendHelpMenu(CommandSender sender) {
        // Each configured help line is passed through hex colour translation. A missing key or an
        // empty list falls back to the error line.
        List<String> helpList = plugin.getMessagesConfig().getStringList("admin.help_message");
        if (helpList != null && !helpList.isEmpty()) {
            for (String line : helpList) {
                sender.sendMessage(plugin.translateHexColorCodes(line));
            }
        } else {
            sender.sendMessage(ChatColor.RED + "Error: No se encontró la lista de ayuda en los archivos de mensajes.");
        }
    }

    /**
     * Runs one UPDATE or DELETE off the main thread. When value is null, the query must have a
     * single placeholder, the username. Otherwise it must have exactly two, in the order value
     * then username, as in "SET x = ? WHERE username = ?".
     */
    private void runAsyncUpdate(CommandSender sender, String query, String value, String targetName, String successMsg) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Each call opens its own connection to the same H2 file, and try-with-resources
            // closes it when the statement finishes.
            String url = "jdbc:h2:" + new File(plugin.getDataFolder(), "database").getAbsolutePath() + "/data;MODE=MySQL";
            try (Connection conn = DriverManager.getConnection(url)) {
                try (PreparedStatement ps = conn.prepareStatement(query)) {
                    // The null check on value decides how many parameters are bound, which is why
                    // the query text must match the contract in the Javadoc.
                    if (value != null) {
                        ps.setString(1, value);
                        ps.setString(2, targetName);
                    } else {
                        ps.setString(1, targetName);
                    }
                    int updated = ps.executeUpdate();

                    // The row count is handed back to the main thread with runTask, so the reply
                    // and the log entry are made there.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Zero affected rows means no row had that username. The query itself
                        // still succeeded, so this is not treated as an error.
                        if (updated > 0) {
                            sender.sendMessage(plugin.translateHexColorCodes(successMsg));
                            // The message is translated first and then stripped of colour codes,
                            // so the admin log stores plain text.
                            plugin.getLogManager().logAdminAction(sender.getName(), ChatColor.stripColor(plugin.translateHexColorCodes(successMsg)));
                        } else {
                            sender.sendMessage(ChatColor.RED + "✘ No se encontró a " + targetName + " en la base de datos.");
                        }
                    });
                }
            } catch (Exception e) {
                // Connection failures and SQL errors both land here, and the reply includes the
                // exception message.
                sender.sendMessage(ChatColor.RED + "Error al conectar con la base de datos: " + e.getMessage());
            }
        });
    }
}
