package callavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.MojangApi;

/** Jobs 11-15: the server is behind a BungeeCord proxy (spigot.yml), Mojang's API is its stand-in. */
class ProxyTest extends HostTest {
    /**
     * A fixed UUID given at join as the player's own UUID.
     */
    static final String PREMIUM_UUID = "a3c5e0f2-1b2d-4e6f-8a9b-0c1d2e3f4a5b";
    MojangApi mojang;

    @Override void prepare() throws Exception {
        // Written before the server starts, because the proxy setting is read at startup and
        // decides whether the BungeeCord channel is registered.
        Files.writeString(dir.toPath().resolve("spigot.yml"), "settings:\n  bungeecord: true\n");
    }

    @BeforeEach void mojang() throws Exception {
        mojang = new MojangApi(0, List.of("Notch", "Jeb"));
        // JUnit runs HostTest's @BeforeEach first, so this changes the live config of a server
        // that is already running.
        config().set("security.mojang-api-url", mojang.url());
    }

    @AfterEach void stopMojang() { mojang.stop(); }

    @Test void premiumConfirmMarksARealNameAndKicks() throws Exception {
        assertTrue(server.channels.contains("BungeeCord"));
        type("join Notch", "Notch: /premium");
        // /premium before login is refused like any command that is not allowed.
        assertEquals("No tienes permiso para hacer esto.", last("Notch"));
        type("Notch: /register secreto1 secreto1");
        type("Notch: /captcha " + code("Notch"), "Notch: /premium");
        // The first /premium only asks for confirmation.
        assertEquals("Si tu cuenta es original, escribe /premium confirm. Solo podrás entrar con ella.", last("Notch"));
        type("Notch: /premium confirm");
        assertEquals("kicked: ✔ Tu cuenta ahora es premium. Vuelve a entrar.", last("Notch"));
        assertEquals("true", sql("SELECT premium FROM players").toLowerCase());

        register("Steve", "secreto1");
        type("Steve: /premium confirm");
        // Steve is unknown to the API, so confirming fails. Once the row is premium, the
        // already-premium reply is given instead.
        assertEquals("Ese nombre no pertenece a una cuenta premium.", last("Steve"));
        sql("UPDATE players SET premium = TRUE WHERE username = 'Steve'");
        type("Steve: /premium confirm");
        assertEquals("Tu cuenta ya es premium.", last("Steve"));
    }

    @Test void preLoginRefusesOfflineUuidsOfPremiumAccountsAndNames() throws Exception {
        register("Notch", "secreto1");
        sql("UPDATE players SET premium = TRUE");
        // A join with no UUID on a premium account is kicked.
        type("Notch quit", "join Notch");
        assertEquals("kicked: Esta cuenta es premium: entra con la cuenta original.", last("Notch"));
        // Jeb is a premium name with no account and gets in until impersonation prevention is on.
        // Steve is unknown to the API and still joins.
        type("join Jeb");
        assertTrue(server.players.containsKey("jeb"));
        config().set("security.prevent-premium-name-impersonation", true);
        type("Jeb quit", "join Jeb", "join Steve");
        assertEquals("kicked: Ese nombre pertenece a una cuenta premium.", last("Jeb"));
        assertTrue(server.players.containsKey("steve"));
    }

    @Test void premiumUuidsAreLoggedInAndAutoRegistered() throws Exception {
        // Registering while joined with PREMIUM_UUID stores that UUID. Once the row is premium,
        // the same UUID is logged in automatically, even from a new IP.
        type("join Notch 127.0.0.1 " + PREMIUM_UUID, "Notch: /register secreto1 secreto1");
        type("Notch: /captcha " + code("Notch"));
        sql("UPDATE players SET premium = TRUE");
        type("Notch quit", "join Notch 127.0.0.2 " + PREMIUM_UUID);
        assertEquals("✔ Sesión iniciada automáticamente (Premium).", last("Notch"));

        // A random UUID on a name with no account only gets the register prompt. With
        // auto-premium-registration on, Dinnerbone is registered under the UUID he joined with and
        // logged in.
        type("join Jeb 127.0.0.1 " + UUID.randomUUID());
        assertEquals("Regístrate con /register <contraseña> <contraseña>", last("Jeb"));
        config().set("security.auto-premium-registration", true);
        UUID dinnerbone = UUID.randomUUID();
        type("join Dinnerbone 127.0.0.1 " + dinnerbone);
        assertTrue(seen("Dinnerbone").containsAll(List.of("✔ Te has registrado correctamente.", AccountTest.LOGGED_IN)));
        assertEquals(dinnerbone.toString(), sql("SELECT uuid FROM players WHERE username = 'Dinnerbone'"));
    }

    @Test void bedrockUuidsAreLoggedInWhenEnabled() {
        String bedrock = "00000000-0000-0000-0009-01f2a3b4c5d6";
        // With Bedrock auto-login off, this UUID gets the normal register prompt; once it is on,
        // the rejoin is logged in.
        type("join Alex 127.0.0.1 " + bedrock);
        assertEquals("Regístrate con /register <contraseña> <contraseña>", last("Alex"));
        config().set("geyser-support.auto-login-bedrock", true);
        type("Alex quit", "join Alex 127.0.0.1 " + bedrock);
        assertEquals("✔ Sesión iniciada automáticamente (Bedrock).", last("Alex"));
        assertTrue(saw("Alex", AccountTest.LOGGED_IN));
    }

    @Test void loginRedirectsToTheTargetServer() {
        register("Steve", "secreto1");
        // No plugin message is sent while redirect is off.
        assertFalse(saw("Steve", "plugin message"));
        config().set("proxy-redirect.enabled", true);
        config().set("proxy-redirect.target-server", "Survival");
        type("Steve quit", "join Steve 127.0.0.2", "Steve: /login secreto1");
        // With redirect on, a login sends a BungeeCord Connect message that names the target
        // server.
        assertEquals("plugin message BungeeCord: Connect Survival", last("Steve"));
    }
}
