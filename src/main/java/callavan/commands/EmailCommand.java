/*
 * Handles the /email command in three flows: add mails a code to a new address, verify checks that
 * code and stores the address on the account, and recover mails a code to the stored address and,
 * given it back, replaces the password hash. Pending codes sit in in-memory maps keyed by player
 * UUID, so add must come before verify and a bare recover before the three-argument recover.
 * Account data is read and written through the storage futures, and the result of each email send
 * is reported to the player on the server thread.
 */
package callavan.commands;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.mindrot.jbcrypt.BCrypt;

import callavan.manager.EmailManager;
import callavan.xLogin;

public class EmailCommand implements CommandExecutor {

    private final xLogin plugin;
    private final EmailManager emailManager;
    // Values are stored as "email:code"
    private final Map<UUID, String> pendingLinkVerification = new ConcurrentHashMap<>();
    /**
     * Recovery code last mailed to each player, one entry per UUID, replaced by each new request.
     */
    private final Map<UUID, String> pendingRecovery = new ConcurrentHashMap<>();
    // Wrong codes tried against the pending recovery code; it is dropped at the limit
    private final Map<UUID, Integer> recoveryAttempts = new ConcurrentHashMap<>();
    private static final int MAX_RECOVERY_ATTEMPTS = 3;
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$"
    );

    public EmailCommand(xLogin plugin, EmailManager emailManager) {
        this.plugin = plugin;
        this.emailManager = emailManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any subcommand, because a disabled manager has no mail session to send
        // with.
        if (!emailManager.isEnabled()) {
            sender.sendMessage(ChatColor.RED + "El sistema de email está desactivado.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Usa: /email <add|verify|recover>");
            return true;
        }

        String subCommand = args[0].toLowerCase();

        // recover is dispatched before the shared player check and never consults the logged-in
        // map, so a player who cannot log in can still reach it.
        if (subCommand.equals("recover")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("Este comando solo para jugadores.");
                return true;
            }
            handleRecover((Player) sender, args);
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("Este comando solo para jugadores.");
            return true;
        }

        if (subCommand.equals("add")) {
            handleAddEmail(player, args);
        } else if (subCommand.equals("verify")) {
            handleVerify(player, args);
        } else {
            player.sendMessage(ChatColor.YELLOW + "Usa: /email <add|verify|recover>");
        }

        return true;
    }

    private void handleAddEmail(Player player, String[] args) {
        // A player with no entry in the login map counts as logged out because of the false
        // default.
        if (!plugin.getLoggedInPlayers().getOrDefault(player.getUniqueId(), false)) {
            player.sendMessage(plugin.getMsg("commands.login.prompt"));
            return;
        }

        if (args.length != 2) {
            player.sendMessage(plugin.getMsg("email.usage_add"));
            return;
        }

        String email = args[1];
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            player.sendMessage(plugin.getMsg("email.invalid_email_format"));
            return;
        }

        plugin.getStorage().loadPlayerData(player.getUniqueId()).thenAccept(userData -> {
            // Only a non-empty stored email blocks linking; a null record or an empty email goes
            // on to send a code.
            if (userData != null && userData.getEmail() != null && !userData.getEmail().isEmpty()) {
                player.sendMessage(plugin.getMsg("email.email_already_linked"));
                return;
            }

            String code = emailManager.generateVerificationCode();
            // A later add overwrites any earlier entry, so only the newest address and code can be
            // verified.
            pendingLinkVerification.put(player.getUniqueId(), email + ":" + code);

            emailManager.sendVerificationEmail(email, code).thenAccept(success -> {
                // The send future completes off the server thread, so the reply to the player is
                // scheduled back onto it.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (success) {
                        player.sendMessage(plugin.getMsg("email.verification_code_sent"));
                    } else {
                        player.sendMessage(ChatColor.RED + "Hubo un error al enviar el correo. Revisa la configuración y la consola.");
                    }
                });
            });
        });
    }

    private void handleVerify(Player player, String[] args) {
        if (args.length != 2) {
            player.sendMessage(plugin.getMsg("email.usage_verify"));
            return;
        }

        UUID uuid = player.getUniqueId();
        String code = args[1];

        String pending = pendingLinkVerification.get(uuid);
        if (pending != null) {
            String[] parts = pending.split(":");
            String email = parts[0];
            String correctCode = parts[1];

            // Only a match clears the entry, and it is cleared before the async save; a wrong code
            // leaves it pending for another try.
            if (code.equals(correctCode)) {
                pendingLinkVerification.remove(uuid);
                plugin.getStorage().loadPlayerData(uuid).thenAccept(userData -> {
                    // With no stored record nothing is saved and the player gets no reply.
                    if (userData != null) {
                        userData.setEmail(email);
                        plugin.getStorage().savePlayerData(player, userData);
                        player.sendMessage(plugin.getMsg("email.email_link_success"));
                    }
                });
            } else {
                player.sendMessage(plugin.getMsg("email.incorrect_code"));
            }
        } else {
            player.sendMessage(plugin.getMsg("email.incorrect_code"));
        }
    }

    private void handleRecover(Player player, String[] args) {
        UUID uuid = player.getUniqueId();

        // One argument requests a new code; three arguments are recover, the new password and the
        // mailed code.
        if (args.length == 1) {
            plugin.getStorage().loadPlayerData(uuid).thenAccept(userData -> {
                if (userData == null || userData.getEmail() == null || userData.getEmail().isEmpty()) {
                    player.sendMessage(plugin.getMsg("email.recover_email_not_linked"));
                    return;
                }

                String code = emailManager.generateVerificationCode();
                // Clearing the counter gives each freshly mailed code the full number of tries.
                recoveryAttempts.remove(uuid);
                pendingRecovery.put(uuid, code);

                emailManager.sendRecoveryEmail(userData.getEmail(), code).thenAccept(success -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (success) {
                            player.sendMessage(plugin.getMsg("email.recover_instructions_sent"));
                        } else {
                            player.sendMessage(ChatColor.RED + "Hubo un error al enviar el correo. Revisa la configuración y la consola.");
                        }
                    });
                });
            });

        } else if (args.length == 3) {
            String newPassword = args[1];
            String code = args[2];
            String correctCode = pendingRecovery.get(uuid);

            // The code is removed before the async save, so one mailed code cannot set the
            // password twice.
            if (correctCode != null && correctCode.equals(code)) {
                pendingRecovery.remove(uuid);
                plugin.getStorage().loadPlayerData(uuid).thenAccept(userData -> {
                    if (userData != null) {
                        // gensalt() makes a fresh random salt for every hash, so equal passwords
                        // give different stored hashes.
                        String hashedPassword = BCrypt.hashpw(newPassword, BCrypt.gensalt());
                        userData.setHashedPassword(hashedPassword);
                        plugin.getStorage().savePlayerData(player, userData);
                        player.sendMessage(plugin.getMsg("email.recover_success"));
                    }
                });
            } else {
                // Wrong guesses only count while a code is pending; with a limit of 3, the third
                // wrong code brings the count to 3 and drops the code, so the player must request
                // a new one.
                if (correctCode != null && recoveryAttempts.merge(uuid, 1, Integer::sum) >= MAX_RECOVERY_ATTEMPTS) pendingRecovery.remove(uuid);
                player.sendMessage(plugin.getMsg("email.incorrect_code"));
            }
        } else {
            // Two arguments, or four or more, fall through to the usage message.
            player.sendMessage(plugin.getMsg("email.recover_command_usage"));
        }
    }
}
