/*
 * Appends timestamped lines for logins, failed logins, registrations and admin actions to
 * logs/xlogin.log in the plugin's data folder. Each public method builds one line and passes it to
 * write. write is synchronized, so calls on one manager never interleave in the file. A write that
 * fails only logs a warning.
 */
package callavan.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import callavan.xLogin;

public class LogManager {

    private final xLogin plugin;
    private final File file;

    public LogManager(xLogin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "logs/xlogin.log");
    }

    public void logLogin(String player, String ip) { write("LOGIN: " + player + " desde " + ip); }
    public void logFailedLogin(String player, String ip) { write("LOGIN FALLIDO: " + player + " desde " + ip); }
    public void logRegistration(String player, String ip) { write("REGISTRO: " + player + " desde " + ip); }
    public void logAdminAction(String admin, String action) { write("ADMIN " + admin + ": " + action); }

    private synchronized void write(String line) {
        try {
            // The folder is created on every write, so a deleted logs folder comes back at the
            // next event.
            file.getParentFile().mkdirs();
            // A new SimpleDateFormat is made per call because that class is not thread-safe to
            // share.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            Files.writeString(file.toPath(), "[" + date + "] " + line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { plugin.getLogger().warning("No se pudo escribir el log: " + e.getMessage()); }
    }
}
