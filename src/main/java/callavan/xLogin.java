/*
 * Runs a Bukkit login plugin that keeps players frozen and shielded until they log in or register,
 * checking BCrypt hashes against records loaded through DatabaseManager. Command and join handlers
 * load a record asynchronously, then hop back to the main thread with runTask before acting on it.
 * Every success path ends in finalizeLogin, which sets the shared loggedInPlayers flag that the
 * protection listeners read through isProtected. A per-UUID session cache of expiry and IP
 * survives quits, so a rejoin from the same address within the timeout skips the prompt.
 */
package callavan;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mindrot.jbcrypt.BCrypt;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.geysermc.floodgate.api.FloodgateApi;

import callavan.commands.AdminCommand;
import callavan.commands.CaptchaCommand;
import callavan.commands.EmailCommand;
import callavan.manager.CaptchaManager;
import callavan.manager.DatabaseManager;
import callavan.manager.EmailManager;
import callavan.manager.GuiManager;
import callavan.manager.LogManager;

/**
 * Acts as plugin, event listener and executor for login, register, unregister, premium and
 * changepassword; the other commands get separate executors in onEnable.
 */
public final class xLogin extends JavaPlugin implements Listener, CommandExecutor {

    private DatabaseManager databaseManager;
    private CaptchaManager captchaManager;
    private GuiManager guiManager;
    private LogManager logManager;
    /**
     * True only between finalizeLogin and quit; join stores false so protection applies at once,
     * and a missing entry is read as not logged in.
     */
    private final Map<UUID, Boolean> loggedInPlayers = new ConcurrentHashMap<>();
    /**
     * Session expiry per player in epoch milliseconds, set in finalizeLogin; unlike
     * loggedInPlayers it is kept after quit and is cleared only on expiry, IP change or
     * unregister.
     */
    private final Map<UUID, Long> sessionExpirations = new ConcurrentHashMap<>();
    /**
     * IP the session was opened from; a rejoin restores the session only if the new address
     * matches it exactly.
     */
    private final Map<UUID, String> sessionIps = new ConcurrentHashMap<>();
    private FileConfiguration messagesConfig;

    @SuppressWarnings("deprecation")
    @Override
    public void onEnable() {
        // The config must exist before setupMessages, which reads settings.language from it.
        saveDefaultConfig();
        setupMessages();
        databaseManager = new DatabaseManager(this);
        databaseManager.connect();
        // The captcha manager is built before the commands are bound so CaptchaCommand receives a
        // non-null instance.
        captchaManager = new CaptchaManager(this);
        guiManager = new GuiManager(this);
        logManager = new LogManager(this);
        getCommand("xlogin").setExecutor(new AdminCommand(this));
        getCommand("login").setExecutor(this);
        getCommand("register").setExecutor(this);
        getCommand("unregister").setExecutor(this);
        getCommand("captcha").setExecutor(new CaptchaCommand(captchaManager));
        getCommand("premium").setExecutor(this);
        getCommand("changepassword").setExecutor(this);
        getCommand("email").setExecutor(new EmailCommand(this, new EmailManager(this)));
        Bukkit.getPluginManager().registerEvents(this, this);
        // Registering the outgoing BungeeCord channel here is what lets sendToServer deliver its
        // Connect message later.
        if (isProxyNetwork()) {
            getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
            getLogger().info(translateHexColorCodes("&#A9DFBFModo Network/Velocity detectado. ¡Sistema Premium Activado!"));
        }
        getLogger().info(translateHexColorCodes("&#A9DFBFxLogin v1.0.6 - Caché de Sesiones Activado 🇩🇴🚀"));
    }

    @Override
    public void onDisable() {
        // Guarded because onEnable may have failed before the manager was assigned.
        if (databaseManager != null) databaseManager.close();
    }

    public boolean isProxyNetwork() {
        // Any one of three settings turns proxy mode on: the plugin's proxy-mode flag, the
        // server's spigot bungeecord setting, or proxy redirect being enabled.
        return getConfig().getBoolean("security.proxy-mode", false) ||
                Bukkit.spigot().getConfig().getBoolean("settings.bungeecord", false) ||
                getConfig().getBoolean("proxy-redirect.enabled", false);
    }

    public boolean isProtected(Player player) {
        if (loggedInPlayers.getOrDefault(player.getUniqueId(), false)) return false;
        return getConfig().getBoolean("protection.general-protection", true);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders are ignored silently.
        if (!(sender instanceof Player)) return true;
        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();
        String cmd = command.getName().toLowerCase();
        if (cmd.equals("premium")) {
            if (!isProxyNetwork()) {
                player.sendMessage(translateHexColorCodes("&#F1948A✘ ¡Error! &cEste comando solo está disponible si el servidor está conectado a una Network."));
                return true;
            }
            if (!loggedInPlayers.getOrDefault(uuid, false)) {
                player.sendMessage(getMsg("general.no_permission"));
                return true;
            }
            // The record loads off the main thread and the callback re-enters it before touching
            // the player; a null record ends the command with no reply.
            databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                if (data == null) return;
                if (data.isPremium()) {
                    player.sendMessage(getMsg("commands.premium.already_premium"));
                    return;
                }
                if (args.length == 0) {
                    player.sendMessage(getMsg("commands.premium.confirm_request"));
                    return;
                }
                // Only the literal argument confirm proceeds; any other argument gets no reply.
                if (args[0].equalsIgnoreCase("confirm")) {
                    // The name lookup runs asynchronously; on a 200 response the record is marked
                    // premium and the player is kicked, and from then on onPreLogin and
                    // onPlayerJoin refuse that record unless the UUID is version 4.
                    checkMojangStatus(player.getName()).thenAccept(isReal -> Bukkit.getScheduler().runTask(this, () -> {
                        if (isReal) {
                            data.setPremium(true);
                            databaseManager.savePlayerData(player, data);
                            logManager.logAdminAction("SISTEMA", "El jugador " + player.getName() + " se ha vuelto Premium.");
                            player.kickPlayer(getMsg("commands.premium.success"));
                        } else {
                            player.sendMessage(getMsg("commands.premium.not_premium_account"));
                        }
                    }));
                }
            }));
            return true;
        }
        if (cmd.equals("changepassword")) {
            if (!loggedInPlayers.getOrDefault(uuid, false)) { player.sendMessage(getMsg("general.no_permission")); return true; }
            databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                // A missing record or a premium one ends the command silently.
                if (data == null || data.isPremium()) return;
                if (args.length < 2) { player.sendMessage(getMsg("commands.changepass.usage")); return; }
                // args[0] is the old password and args[1] the new one, which is hashed with a
                // fresh salt.
                if (BCrypt.checkpw(args[0], data.getHashedPassword())) {
                    data.setHashedPassword(BCrypt.hashpw(args[1], BCrypt.gensalt()));
                    databaseManager.savePlayerData(player, data);
                    player.sendMessage(getMsg("commands.changepass.success"));
                } else player.sendMessage(getMsg("commands.changepass.old_password_incorrect"));
            }));
            return true;
        }
        if (cmd.equals("unregister")) {
            if (!loggedInPlayers.getOrDefault(uuid, false)) { player.sendMessage(getMsg("general.no_permission")); return true; }
            if (args.length < 1) { player.sendMessage(getMsg("commands.unregister.usage")); return true; }
            databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                if (data != null) {
                    if (data.isPremium()) { player.sendMessage(getMsg("commands.unregister.is_premium_error")); return; }
                    if (BCrypt.checkpw(args[0], data.getHashedPassword())) {
                        // The row is deleted on an async thread through a direct H2 connection to
                        // the database folder in MySQL mode, and the kick is scheduled back onto
                        // the main thread.
                        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                            String url = "jdbc:h2:" + new File(getDataFolder(), "database").getAbsolutePath() + "/data;MODE=MySQL";
                            try (Connection conn = DriverManager.getConnection(url);
                                 PreparedStatement ps = conn.prepareStatement("DELETE FROM players WHERE uuid = ?")) {
                                ps.setString(1, uuid.toString());
                                ps.executeUpdate();
                                // Clearing the session cache stops a quick rejoin from restoring a
                                // login for the deleted account.
                                sessionExpirations.remove(uuid);
                                sessionIps.remove(uuid);
                                Bukkit.getScheduler().runTask(this, () -> {
                                    player.kickPlayer(getMsg("commands.unregister.success_kick"));
                                    logManager.logAdminAction("SISTEMA", "El jugador " + player.getName() + " ha borrado su propia cuenta con /unregister.");
                                });
                            } catch (Exception e) { getLogger().severe("Error al auto-borrar cuenta: " + e.getMessage()); }
                        });
                    } else player.sendMessage(getMsg("commands.unregister.password_incorrect"));
                }
            }));
            return true;
        }
        // Past this point only login and register are handled here, so a logged-in player gets a
        // notice for those and nothing else.
        if (loggedInPlayers.getOrDefault(uuid, false)) {
            if (cmd.equals("login") || cmd.equals("register") || cmd.equals("captcha")) player.sendMessage(getMsg("general.already_logged_in"));
            return true;
        }
        if (cmd.equals("register")) {
            if (args.length < 2) { player.sendMessage(getMsg("commands.register.error")); return true; }
            if (!args[0].equals(args[1])) { player.sendMessage(getMsg("commands.register.password_mismatch")); return true; }
            // Example: with passwords.size.min at its default 6, a 5-character password is refused
            // and {min} in the message becomes 6.
            if (args[0].length() < getConfig().getInt("passwords.size.min", 6)) {
                player.sendMessage(getMsg("commands.register.password_too_short").replace("{min}", String.valueOf(getConfig().getInt("passwords.size.min", 6)))); return true;
            }
            databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                if (data != null) player.sendMessage(getMsg("commands.register.already_registered"));
                else {
                    // With captcha enabled the password is handed to the captcha manager instead
                    // of being saved here.
                    if (getConfig().getBoolean("captcha.enabled", true)) captchaManager.startCaptcha(player, args[0]);
                    else completeRegistration(player, args[0], false);
                }
            }));
            return true;
        }
        if (cmd.equals("login")) {
            if (args.length < 1) { player.sendMessage(getMsg("commands.login.usage")); return true; }
            databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
                if (data != null) {
                    // Read before the password check so the failed-login log records the same
                    // address.
                    String currentIp = player.getAddress().getAddress().getHostAddress();
                    if (BCrypt.checkpw(args[0], data.getHashedPassword())) {
                        // The stored IP is refreshed with a direct UPDATE because UserData keeps
                        // its ip final; finalizeLogin does not wait for this write.
                        if (!currentIp.equals(data.getIp())) Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                            String url = "jdbc:h2:" + new File(getDataFolder(), "database").getAbsolutePath() + "/data;MODE=MySQL";
                            try (Connection conn = DriverManager.getConnection(url);
                                 PreparedStatement ps = conn.prepareStatement("UPDATE players SET ip = ? WHERE uuid = ?")) {
                                ps.setString(1, currentIp); ps.setString(2, uuid.toString()); ps.executeUpdate();
                            } catch (Exception e) { getLogger().warning("No se pudo actualizar la IP de " + player.getName() + ": " + e.getMessage()); }
                        });
                        finalizeLogin(player);
                    } else {
                        player.sendMessage(getMsg("commands.login.wrong_password"));
                        logManager.logFailedLogin(player.getName(), currentIp);
                    }
                } else player.sendMessage(getMsg("commands.login.not_registered"));
            }));
            return true;
        }
        return true;
    }

    /**
     * Runs on the async pre-login thread, so blocking on get() and on the synchronous name lookup
     * holds only that connection; outside proxy mode and for Bedrock players it does nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!isProxyNetwork()) return;
        UUID uuid = event.getUniqueId();
        String name = event.getName();

        if (isBedrockPlayer(uuid)) return;

        try {
            UserData data = databaseManager.loadPlayerData(uuid).get();
            // Online-mode (premium) UUIDs are version 4
            boolean isPremiumSession = (uuid.version() == 4);

            // A premium record admits only version-4 UUIDs; any other UUID for that record is
            // refused before joining.
            if (data != null && data.isPremium()) {
                if (!isPremiumSession) {
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, getMsg("security.non_premium_impersonation"));
                }
                return;
            }

            // With the setting on, a new non-premium player whose name resolves at the lookup
            // service is refused; a failed lookup counts as not found and lets them in.
            if (data == null && !isPremiumSession && getConfig().getBoolean("security.prevent-premium-name-impersonation", false)) {
                if (checkMojangStatusSync(name)) {
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, getMsg("security.premium_name_conflict"));
                }
            }
        } catch (Exception e) {
            // Any error while loading or checking refuses the connection.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "Failed to verify username!");
            getLogger().severe("Error verificando datos en PreLogin para " + name + ": " + e.getMessage());
        }
    }

    /**
     * Lowest priority runs this before other plugins' join handlers, so the player is marked not
     * logged in before anything else sees them.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        loggedInPlayers.put(uuid, false);
        if (getConfig().contains("spawn.world")) {
            try {
                // Built from the spawn.* values; any exception while building the location or
                // teleporting is only logged and the player stays where they joined.
                Location spawnLoc = new Location(Bukkit.getWorld(getConfig().getString("spawn.world")), getConfig().getDouble("spawn.x"), getConfig().getDouble("spawn.y"), getConfig().getDouble("spawn.z"), (float) getConfig().getDouble("spawn.yaw"), (float) getConfig().getDouble("spawn.pitch"));
                player.teleport(spawnLoc);
            } catch (Exception e) { getLogger().warning("No se pudo teletransportar al jugador al spawn."); }
        }
        // Bedrock players, as decided by isBedrockPlayer, are logged in with no password.
        if (isBedrockPlayer(uuid)) {
            finalizeLogin(player);
            player.sendMessage(getMsg("general.bedrock_login_success"));
            return;
        }

        String currentIp = player.getAddress().getAddress().getHostAddress();
        // Example: with a 60-minute timeout, a login at time T expires at T + 3,600,000 ms; a
        // rejoin 30 minutes later from the same IP is restored, while a later or different-IP
        // rejoin drops both entries and falls through to the normal prompt.
        if (sessionExpirations.containsKey(uuid) && sessionIps.containsKey(uuid)) {
            if (sessionExpirations.get(uuid) > System.currentTimeMillis() && sessionIps.get(uuid).equals(currentIp)) {
                finalizeLogin(player);
                player.sendMessage(translateHexColorCodes("&#A9DFBF✔ Sesión restaurada automáticamente."));
                return;
            } else {
                sessionExpirations.remove(uuid);
                sessionIps.remove(uuid);
            }
        }

        boolean isPremiumSession = (uuid.version() == 4);
        databaseManager.loadPlayerData(uuid).thenAccept(data -> Bukkit.getScheduler().runTask(this, () -> {
            if (isProxyNetwork() && data != null && data.isPremium()) {
                // In proxy mode a premium record logs in automatically with a version-4 UUID and
                // is kicked otherwise, mirroring onPreLogin.
                if (isPremiumSession) { finalizeLogin(player); player.sendMessage(getMsg("general.premium_login")); }
                else player.kickPlayer(getMsg("security.non_premium_impersonation"));
            } else if (isProxyNetwork() && data == null && isPremiumSession && getConfig().getBoolean("security.auto-premium-registration", false)) {
                // Auto-registration stores the first 8 characters of a random UUID as the
                // password, one the player is never shown.
                completeRegistration(player, "premium_auto_" + UUID.randomUUID().toString().substring(0, 8), true);
                player.sendMessage(getMsg("general.premium_login"));
            } else {
                // Blindness lasts 9999 ticks at amplifier 1 and is removed in finalizeLogin.
                if (getConfig().getBoolean("protection.effects.blindness", true)) player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 9999, 1));
                // A known record gets the login prompt, an unknown one the register prompt.
                player.sendMessage(data != null ? getMsg("commands.login.prompt") : getMsg("commands.register.prompt"));
            }
        }));
    }

    /**
     * Only the login flag and pending captcha are cleared; the session cache stays so a rejoin can
     * restore it.
     */
    @EventHandler public void onPlayerQuit(PlayerQuitEvent event) { UUID uuid = event.getPlayer().getUniqueId(); loggedInPlayers.remove(uuid); captchaManager.clearPending(uuid); }
    /**
     * Only X, Y and Z are compared, so a protected player can still turn their head, but any step
     * is undone by teleporting back.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void onMove(PlayerMoveEvent e) { if (isProtected(e.getPlayer())) { Location from = e.getFrom(), to = e.getTo(); if (to != null && (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ())) e.getPlayer().teleport(from); } }
    /**
     * Allowed commands match by lowercase prefix, so an entry /help also lets /help 2 through;
     * /login, /register and /captcha pass for every protected player.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void onCommandPreprocess(PlayerCommandPreprocessEvent e) { if (isProtected(e.getPlayer())) { String cmd = e.getMessage().toLowerCase(); for (String allowed : getConfig().getStringList("security.allowed-commands-before-login")) if (cmd.startsWith(allowed.toLowerCase())) return; if (!cmd.startsWith("/login") && !cmd.startsWith("/register") && !cmd.startsWith("/captcha")) { e.setCancelled(true); e.getPlayer().sendMessage(getMsg("general.no_permission")); } } }
    /**
     * Cancelled chat is answered with the login prompt, whether or not the player is registered.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void onChat(AsyncPlayerChatEvent e) { if (isProtected(e.getPlayer())) { e.setCancelled(true); e.getPlayer().sendMessage(getMsg("commands.login.prompt")); } }
    @EventHandler(priority = EventPriority.HIGHEST) public void onInteract(PlayerInteractEvent e) { if (isProtected(e.getPlayer())) e.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void onInventoryOpen(InventoryOpenEvent e) { if (e.getPlayer() instanceof Player && isProtected((Player) e.getPlayer())) e.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST) public void onInventoryClick(InventoryClickEvent e) { if (e.getWhoClicked() instanceof Player && isProtected((Player) e.getWhoClicked())) e.setCancelled(true); }
    /**
     * Damage and mob targeting are cancelled so a player waiting at the prompt cannot be hurt.
     */
    @EventHandler public void onDamage(EntityDamageEvent e) { if (e.getEntity() instanceof Player && isProtected((Player) e.getEntity())) e.setCancelled(true); }
    @EventHandler public void onEntityTarget(EntityTargetLivingEntityEvent e) { if (e.getTarget() instanceof Player && isProtected((Player) e.getTarget())) e.setCancelled(true); }
    @EventHandler public void onDrop(PlayerDropItemEvent e) { if (isProtected(e.getPlayer())) e.setCancelled(true); }
    @EventHandler public void onPickup(PlayerPickupItemEvent e) { if (isProtected(e.getPlayer())) e.setCancelled(true); }
    @EventHandler public void onBreak(BlockBreakEvent e) { if (isProtected(e.getPlayer())) e.setCancelled(true); }
    @EventHandler public void onPlace(BlockPlaceEvent e) { if (isProtected(e.getPlayer())) e.setCancelled(true); }
    /**
     * Recognises the admin player list by its title prefix, cancels every click in it, and pages
     * with the arrow items.
     */
    @EventHandler public void onAdminGuiClick(InventoryClickEvent e) {
        if (!e.getView().getTitle().startsWith("Jugadores (Pag ")) return;
        e.setCancelled(true); if (e.getCurrentItem() == null || e.getCurrentItem().getType() == Material.AIR) return;
        Player player = (Player) e.getWhoClicked(); String title = e.getView().getTitle();
        // All non-digits are stripped from the title: Jugadores (Pag 3) gives 3, so currentPage is
        // 2 and the arrows request 1 or 3.
        int currentPage = Integer.parseInt(title.replaceAll("\\D+", "")) - 1;
        // Slot 45 holding an arrow goes back and slot 53 holding an arrow goes forward; other
        // clicks only get cancelled.
        if (e.getSlot() == 45 && e.getCurrentItem().getType() == Material.ARROW) guiManager.openPlayerList(player, currentPage - 1);
        else if (e.getSlot() == 53 && e.getCurrentItem().getType() == Material.ARROW) guiManager.openPlayerList(player, currentPage + 1);
    }

    /**
     * The two-argument form always registers a non-premium account.
     */
    public void completeRegistration(Player player, String password) { completeRegistration(player, password, false); }

    public void completeRegistration(Player player, String password, boolean isPremium) {
        // Hashing with a fresh BCrypt salt happens on the calling thread before saving.
        String hashed = BCrypt.hashpw(password, BCrypt.gensalt());
        // New records start with the current IP and no email.
        UserData data = new UserData(hashed, player.getAddress().getAddress().getHostAddress(), isPremium, null);
        databaseManager.savePlayerData(player, data);
        logManager.logRegistration(player.getName(), player.getAddress().getAddress().getHostAddress());
        // The success message and login run in a task on the main thread's next tick.
        Bukkit.getScheduler().runTask(this, () -> { player.sendMessage(getMsg("commands.register.success")); finalizeLogin(player); });
    }

    public void finalizeLogin(Player player) {
        loggedInPlayers.put(player.getUniqueId(), true);
        // Example: session-timeout-minutes 60 gives 60 × 60000 = 3,600,000 ms; the long literal
        // makes the product long arithmetic.
        long timeoutMillis = getConfig().getInt("security.session-timeout-minutes", 60) * 60000L;
        sessionExpirations.put(player.getUniqueId(), System.currentTimeMillis() + timeoutMillis);
        sessionIps.put(player.getUniqueId(), player.getAddress().getAddress().getHostAddress());
        // Removes the join blindness; the title shown next comes from ui.titles.after-login.
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.sendMessage(getMsg("commands.login.success"));
        sendTitle(player, "after-login");
        logManager.logLogin(player.getName(), player.getAddress().getAddress().getHostAddress());
        if (isProxyNetwork() && getConfig().getBoolean("proxy-redirect.enabled", false)) {
            String targetServer = getConfig().getString("proxy-redirect.target-server", "Lobby");
            // The transfer is scheduled 20 ticks after login rather than sent immediately.
            Bukkit.getScheduler().runTaskLater(this, () -> sendToServer(player, targetServer), 20L);
        }
    }

    /**
     * Writes the proxy's Connect request, the word Connect then the server name as modified UTF-8,
     * on the channel registered in onEnable; failures are only logged.
     */
    private void sendToServer(Player player, String serverName) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeUTF("Connect"); out.writeUTF(serverName);
            player.sendPluginMessage(this, "BungeeCord", b.toByteArray());
        } catch (Exception e) { getLogger().warning("No se pudo enviar al jugador " + player.getName() + " al servidor " + serverName); }
    }

    private boolean isBedrockPlayer(UUID uuid) {
        // Off by default; when on, a version-0 UUID counts as Bedrock outright, otherwise
        // Floodgate is asked if it is installed.
        if (!getConfig().getBoolean("geyser-support.auto-login-bedrock", false)) return false;
        if (uuid.version() == 0) return true;
        if (Bukkit.getPluginManager().getPlugin("floodgate") != null) {
            // NoClassDefFoundError is caught too, so an absent Floodgate API yields false instead
            // of an error.
            try { return FloodgateApi.getInstance().isFloodgatePlayer(uuid); }
            catch (NoClassDefFoundError | Exception ignored) { return false; }
        }
        return false;
    }

    /**
     * These getters hand out the live objects, including the mutable login map.
     */
    public DatabaseManager getStorage() { return databaseManager; }
    public GuiManager getGuiManager() { return guiManager; }
    public LogManager getLogManager() { return logManager; }
    public FileConfiguration getMessagesConfig() { return messagesConfig; }
    public Map<UUID, Boolean> getLoggedInPlayers() { return loggedInPlayers; }
    public ConfigurationSection getEmailConfig() { return getConfig().getConfigurationSection("email"); }

    /**
     * Blocks for up to 3 s connecting and 3 s reading; only a 200 response means the name exists,
     * and any other status or error gives false.
     */
    private boolean checkMojangStatusSync(String name) {
        try {
            URL url = new URL(getConfig().getString("security.mojang-api-url", "https://api.mojang.com/users/profiles/minecraft/") + name);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(3000); c.setReadTimeout(3000); return c.getResponseCode() == 200;
        } catch (Exception e) { return false; }
    }

    private CompletableFuture<Boolean> checkMojangStatus(String name) {
        // Runs the blocking lookup on the common ForkJoinPool so command handling does not wait on
        // the network.
        return CompletableFuture.supplyAsync(() -> checkMojangStatusSync(name));
    }

    /**
     * Each &#RRGGBB code becomes a hex colour from the BungeeCord chat API, or is removed if that
     * class is absent; remaining & codes are then translated. Example: &#123456&aHi becomes the
     * colour sequence for 123456 followed by §aHi.
     */
    public String translateHexColorCodes(String msg) {
        if (msg == null) return "";
        Pattern pattern = Pattern.compile("&#([A-Fa-f0-9]{6})");
        Matcher matcher = pattern.matcher(msg);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            try {
                // Looked up by reflection on every match, so the plugin loads even where the
                // BungeeCord chat API is missing.
                Class<?> clazz = Class.forName("net.md_5.bungee.api.ChatColor");
                Method method = clazz.getMethod("of", String.class);
                matcher.appendReplacement(sb, method.invoke(null, "#" + matcher.group(1)).toString());
            } catch (Exception e) { matcher.appendReplacement(sb, ""); }
        }
        matcher.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    public String getMsg(String path) {
        // Returned when setupMessages has not run yet.
        if (messagesConfig == null) return "§cArchivo de idioma no cargado.";
        String msg = messagesConfig.getString(path);
        // A missing key shows as a red Missing: line with the path instead of null.
        return translateHexColorCodes(msg != null ? msg : "&cMissing: " + path);
    }

    public void setupMessages() {
        // The language file is messages/messages_<lang>.yml, es by default; the bundled copy is
        // extracted only when no file exists, so edits on disk are kept.
        String lang = getConfig().getString("settings.language", "es");
        File f = new File(getDataFolder(), "messages/messages_" + lang + ".yml");
        if (!f.exists()) saveResource("messages/messages_" + lang + ".yml", false);
        messagesConfig = YamlConfiguration.loadConfiguration(f);
    }

    public void sendTitle(Player player, String path) {
        // Nothing is sent when ui.titles.<path> is absent; missing title or subtitle keys become
        // empty strings.
        ConfigurationSection s = getConfig().getConfigurationSection("ui.titles." + path);
        if (s != null) {
            String title = translateHexColorCodes(s.getString("title", ""));
            String subtitle = translateHexColorCodes(s.getString("subtitle", ""));
            player.sendTitle(title, subtitle);
        }
    }

    /**
     * Player record as loaded from and saved through DatabaseManager; the IP is fixed at
     * construction, while password, premium flag and email can change before saving.
     */
    public static class UserData {
        private String hashedPassword;
        private final String ip;
        private boolean premium;
        private String email;

        public UserData(String hashedPassword, String ip, boolean premium, String email) {
            this.hashedPassword = hashedPassword;
            this.ip = ip;
            this.premium = premium;
            this.email = email;
        }

        public String getHashedPassword() { return hashedPassword; }
        public void setHashedPassword(String hashedPassword) { this.hashedPassword = hashedPassword; }
        public String getIp() { return ip; }
        public boolean isPremium() { return premium; }
        public void setPremium(boolean premium) { this.premium = premium; }
        public String getEmail() { return email; }
        public void setEmail(String email) { this.email = email; }
    }
}
