/*
 * Checks /email add, verify and recover against a GreenMail SMTP server, taking the six-digit code
 * from the last mail sent to an address. prepare writes config.yml with email enabled before the
 * server starts, because the default copy has it off.
 */
package callavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/** Jobs 16-17, with GreenMail as the SMTP server that config.yml's email section points at. */
class EmailTest extends HostTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP).withConfiguration(GreenMailConfiguration.aConfig().withUser("xlogin", "xlogin"));

    @Override void prepare() throws Exception {
        data("").mkdirs();
        // Copies the bundled config.yml from the test classpath and turns every "enable: false"
        // into true, which includes the email switch.
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes());
        Files.writeString(data("config.yml").toPath(), config.replace("enable: false", "enable: true"));
    }

    /** The code in the last mail sent to that address. */
    String mailedCode(String to) throws Exception {
        MimeMessage[] received = mail.getReceivedMessagesForDomain(to);
        // The recipient check confirms that the newest message went to exactly this address.
        assertEquals(to, received[received.length - 1].getAllRecipients()[0].toString());
        // The first run of six digits in the body is taken as the code; the cast expects a
        // plain-text body.
        Matcher m = Pattern.compile("\\d{6}").matcher((String) received[received.length - 1].getContent());
        assertTrue(m.find());
        return m.group();
    }

    @Test void addThenVerifyLinksTheAddress() throws Exception {
        register("Steve", "secreto1");
        type("Steve: /email add steve@example.com");
        assertEquals("✔ Te hemos enviado un código. Usa /email verify <código>", last("Steve"));
        type("Steve: /email verify " + mailedCode("steve@example.com"));
        assertEquals("✔ Email vinculado a tu cuenta.", last("Steve"));
        assertEquals("steve@example.com", sql("SELECT email FROM players"));
    }

    @Test void addAndVerifyRefuseWhatTheyCheck() throws Exception {
        type("join Steve", "Steve: /email", "Steve: /email add steve@example.com");
        // /email with no arguments shows usage, and add before login gets the login prompt.
        assertEquals(List.of("Usa: /email <add|verify|recover>", "Inicia sesión con /login <contraseña>"), seen("Steve").subList(2, 4));
        type("Steve: /register secreto1 secreto1");
        type("Steve: /captcha " + code("Steve"));
        // An address with no top-level domain is rejected, and a wrong code is refused. The mailed
        // code still works afterwards, as the next step shows.
        type("Steve: /email add steve@example", "Steve: /email add steve@example.com", "Steve: /email verify 000000");
        assertEquals(List.of("Ese email no es válido.", "✔ Te hemos enviado un código. Usa /email verify <código>", "Código incorrecto."),
                seen("Steve").subList(seen("Steve").size() - 3, seen("Steve").size()));
        // Once an address is linked, adding another is refused.
        type("Steve: /email verify " + mailedCode("steve@example.com"), "Steve: /email add otro@example.com");
        assertEquals("Ya tienes un email vinculado.", last("Steve"));
    }

    @Test void recoverSetsANewPasswordWithTheMailedCode() throws Exception {
        register("Steve", "secreto1");
        type("Steve: /email recover");
        assertEquals("No tienes ningún email vinculado.", last("Steve"));
        sql("UPDATE players SET email = 'steve@example.com'");
        // Rejoining from a new IP leaves Steve logged out, so recover works without a session. A
        // single argument is a usage error and a wrong code is refused.
        type("Steve quit", "join Steve 127.0.0.2", "Steve: /email recover", "Steve: /email recover nueva123", "Steve: /email recover nueva123 000000");
        assertEquals(List.of("✔ Te hemos enviado un código. Usa /email recover <nueva_contraseña> <código>",
                "Uso: /email recover [<nueva_contraseña> <código>]", "Código incorrecto."), seen("Steve").subList(seen("Steve").size() - 3, seen("Steve").size()));
        // After three wrong codes in total, even the real mailed code is refused.
        type("Steve: /email recover nueva123 000000", "Steve: /email recover nueva123 000000", "Steve: /email recover nueva123 " + mailedCode("steve@example.com"));
        assertEquals("Código incorrecto.", last("Steve"));
        // A fresh recover request sends a new code, which then sets the password.
        type("Steve: /email recover");
        type("Steve: /email recover nueva123 " + mailedCode("steve@example.com"), "Steve: /login nueva123");
        assertTrue(saw("Steve", "✔ Contraseña cambiada. Ya puedes usar /login."));
        // The login message comes before the closing title line.
        assertEquals(AccountTest.LOGGED_IN, seen("Steve").get(seen("Steve").size() - 2));
    }
}
