/*
 * Reads the email settings once when built and, if they enable email, creates an authenticated
 * SMTP session from them; otherwise the session and sender fields stay null. It generates
 * six-digit numeric codes and sends verification and recovery messages as HTML on background
 * threads. Each send returns a future that completes with true on delivery to the SMTP server or
 * false after logging the failure, never exceptionally, so callers only branch on the boolean.
 * Sending needs the session, so callers should check isEnabled first.
 */
package callavan.manager;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.ConfigurationSection;

import callavan.xLogin;

public class EmailManager {

    private final xLogin plugin;
    private final Session mailSession;
    private final String fromEmail;
    private final String fromName;
    private final boolean isEnabled;

    public EmailManager(xLogin plugin) {
        this.plugin = plugin;
        ConfigurationSection emailConfig = plugin.getEmailConfig();

        this.isEnabled = emailConfig.getBoolean("enable", false);
        // Every final field must be assigned on each path, hence the explicit nulls before the
        // early return.
        if (!isEnabled) {
            this.mailSession = null;
            this.fromEmail = null;
            this.fromName = null;
            return;
        }

        this.fromEmail = emailConfig.getString("authentication.email");
        this.fromName = emailConfig.getString("authentication.from");
        final String user = emailConfig.getString("authentication.user");
        final String password = emailConfig.getString("authentication.password");

        Properties props = new Properties();
        props.put("mail.smtp.host", emailConfig.getString("authentication.host"));
        props.put("mail.smtp.port", emailConfig.getString("authentication.port"));
        // SMTP authentication is switched on so the session uses the Authenticator given below.
        props.put("mail.smtp.auth", "true");
        
        // Defaults to TLS and is upper-cased, so "tls" also works; any value other than TLS or SSL
        // sets neither option and the session connects without encryption.
        String encryption = emailConfig.getString("authentication.encryption", "TLS").toUpperCase();
        if (encryption.equals("TLS")) {
            // TLS here means STARTTLS: the connection starts plain and is upgraded after
            // connecting.
            props.put("mail.smtp.starttls.enable", "true");
        } else if (encryption.equals("SSL")) {
             // SSL wraps the socket from the first byte, on the same port used for SMTP.
             props.put("mail.smtp.socketFactory.port", emailConfig.getString("authentication.port"));
             props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }

        // getInstance builds a new session rather than the shared default one; the Authenticator
        // hands over the captured user and password whenever the server asks.
        this.mailSession = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public String generateVerificationCode() {
        SecureRandom random = new SecureRandom();
        // nextInt(900000) gives 0 to 899999, so adding 100000 yields 100000 to 999999, always six
        // digits: 0 becomes "100000" and 899999 becomes "999999".
        int num = random.nextInt(900000) + 100000;
        return String.valueOf(num);
    }

    public CompletableFuture<Boolean> sendVerificationEmail(String toEmail, String code) {
        // supplyAsync without an executor runs on the common ForkJoin pool, so the blocking
        // Transport.send never holds the calling thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                MimeMessage message = new MimeMessage(mailSession);
                message.setFrom(new InternetAddress(fromEmail, fromName));
                // parse accepts a comma-separated list and throws on a malformed address, which
                // the catch below turns into false.
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail));
                message.setSubject("Código de Verificación para tu Cuenta");

                String content = "<h1>Verificación de Cuenta</h1>" +
                                 "<p>Tu código de verificación para el servidor es:</p>" +
                                 "<h2 style='color: #1e90ff;'>" + code + "</h2>" +
                                 "<p>Si no has solicitado este código, ignora este mensaje.</p>";
                message.setContent(content, "text/html; charset=utf-8");

                Transport.send(message);
                return true;
            } catch (Exception e) {
                plugin.getLogger().warning("No se pudo enviar el correo de verificación: " + e.getMessage());
                return false;
            }
        });
    }

    public CompletableFuture<Boolean> sendRecoveryEmail(String toEmail, String code) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                MimeMessage message = new MimeMessage(mailSession);
                message.setFrom(new InternetAddress(fromEmail, fromName));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail));
                message.setSubject("Recuperación de Contraseña");

                // The code is inserted into the command text the player must type; &lt; and &gt;
                // show the placeholder's angle brackets instead of letting them be read as HTML
                // tags.
                String content = "<h1>Recuperación de Cuenta</h1>" +
                                 "<p>Hola,</p>" +
                                 "<p>Has solicitado recuperar tu contraseña. Usa el siguiente comando en el juego con tu nueva contraseña:</p>" +
                                 "<p><code>/email recover &lt;nueva_contraseña&gt; " + code + "</code></p>" +
                                 "<p>Si no has solicitado esto, puedes ignorar este mensaje de forma segura.</p>";
                message.setContent(content, "text/html; charset=utf-8");

                Transport.send(message);
                return true;
            } catch (Exception e) {
                plugin.getLogger().warning("No se pudo enviar el correo de recuperación: " + e.getMessage());
                return false;
            }
        });
    }
}
