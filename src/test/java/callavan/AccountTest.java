package callavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Jobs 1-10: start, accounts, sessions, protection and logs. */
class AccountTest extends HostTest {
    /**
     * The chat line expected after any successful login; the admin, email and proxy tests reuse
     * it.
     */
    static final String LOGGED_IN = "✔ Has iniciado sesión correctamente.";

    @Test void startWritesFilesBindsEveryCommandAndKeepsAccountsOverARestart() throws Exception {
        // The first start has written the config, the Spanish messages file and the H2 database
        // file.
        assertTrue(data("config.yml").isFile() && data("messages/messages_es.yml").isFile() && data("database/data.mv.db").isFile());
        // With no spigot.yml that enables a proxy, no BungeeCord channel is registered.
        assertFalse(server.channels.contains("BungeeCord"));
        register("Steve", "secreto1");
        // Every command must add exactly one reply that is not the server's unknown-command text,
        // which shows that each one is bound.
        for (String cmd : List.of("login", "register", "captcha", "unregister", "premium", "changepassword", "email", "xlogin")) {
            int before = seen("Steve").size();
            type("Steve: /" + cmd);
            assertEquals(before + 1, seen("Steve").size(), cmd);
            assertFalse(last("Steve").startsWith("Unknown command"), cmd);
        }
        // /email ran just before /xlogin, so its reply is second-to-last; the default config has
        // email turned off.
        assertEquals("El sistema de email está desactivado.", seen("Steve").get(seen("Steve").size() - 2));
        server.stop();
        // A new server on the same folder acts as a restart, and logging in from another IP shows
        // the stored account survived, since a session is only restored for the same IP.
        server = new StandInServer(dir);
        type("join Steve 127.0.0.2", "Steve: /login secreto1");
        // A successful login ends with a title line, so the login message is second-to-last.
        assertEquals(LOGGED_IN, seen("Steve").get(seen("Steve").size() - 2));
    }

    @Test void registerWithCaptchaSavesAHashAndLogsIn() throws Exception {
        type("join Steve", "Steve: /register secreto1 secreto1");
        type("Steve: /captcha 0000");
        assertEquals("Código captcha incorrecto. Inténtalo de nuevo.", last("Steve"));
        // No row is written while the captcha is still unanswered.
        assertNull(sql("SELECT uuid FROM players"));
        type("Steve: /captcha " + seen("Steve").get(2).replaceAll("\\D", ""));
        assertTrue(seen("Steve").containsAll(List.of("effect removed BLINDNESS", LOGGED_IN, "title: ¡Bienvenido! / Has iniciado sesión")));
        // $2a$ is the bcrypt prefix, so the stored password is a hash and not the plain text.
        assertTrue(sql("SELECT password FROM players WHERE username = 'Steve'").startsWith("$2a$"));
        assertEquals("127.0.0.1", sql("SELECT ip FROM players"));
    }

    @Test void registerRefusesBadArguments() {
        type("join Steve", "Steve: /register", "Steve: /register secreto1 secreto2", "Steve: /register abc abc");
        assertEquals(List.of("Uso: /register <contraseña> <contraseña>", "Las contraseñas no coinciden.",
                "La contraseña debe tener al menos 6 caracteres."), seen("Steve").subList(2, 5));
        register("Alex", "secreto1");
        // Rejoining from a new IP gives no restored session, so Alex is registered but not logged
        // in.
        type("Alex quit", "join Alex 127.0.0.2", "Alex: /register secreto1 secreto1");
        assertEquals("Ya estás registrado. Usa /login <contraseña>", last("Alex"));
    }

    @Test void registerWithoutCaptchaLogsInAtOnce() throws Exception {
        config().set("captcha.enabled", false);
        type("join Steve", "Steve: /register secreto1 secreto1");
        // With captcha off, register logs in at once, and the login message is the fifth line
        // Steve sees.
        assertEquals(LOGGED_IN, seen("Steve").get(4));
        assertEquals("Steve", sql("SELECT username FROM players"));
    }

    @Test void loginChecksThePasswordAndStoresANewIp() throws Exception {
        type("join Steve", "Steve: /login secreto1");
        assertEquals("No estás registrado. Usa /register <contraseña> <contraseña>", last("Steve"));
        register("Alex", "secreto1");
        type("Alex quit", "join Alex 127.0.0.2", "Alex: /login otra");
        assertEquals("Contraseña incorrecta.", last("Alex"));
        assertTrue(log().contains("LOGIN FALLIDO: Alex desde 127.0.0.2"));
        type("Alex: /login secreto1");
        assertTrue(saw("Alex", LOGGED_IN));
        assertEquals("127.0.0.2", sql("SELECT ip FROM players WHERE username = 'Alex'"));
        type("Alex: /login secreto1");
        assertEquals("Ya has iniciado sesión.", last("Alex"));
    }

    @Test void sessionIsRestoredOnlyFromTheSameIpBeforeItExpires() {
        register("Steve", "secreto1");
        // The same name from the same default IP within the timeout is logged in without /login.
        type("Steve quit", "join Steve");
        assertTrue(saw("Steve", "✔ Sesión restaurada automáticamente."));
        // A different IP gets the login prompt instead.
        type("Steve quit", "join Steve 127.0.0.2");
        assertEquals("Inicia sesión con /login <contraseña>", last("Steve"));
        // A zero-minute timeout ends the session at once, so even the IP that just logged in must
        // log in again.
        config().set("security.session-timeout-minutes", 0);
        type("Steve: /login secreto1", "Steve quit", "join Steve 127.0.0.2");
        assertEquals("Inicia sesión con /login <contraseña>", last("Steve"));
    }

    @Test void changePasswordStoresTheNewHash() {
        register("Steve", "secreto1");
        // The first call lacks the new password and the second gives a wrong old one; both replies
        // are checked as the last two lines.
        type("Steve: /changepassword secreto1", "Steve: /changepassword malo nuevo123");
        assertEquals(List.of("Uso: /changepassword <antigua> <nueva>", "La contraseña antigua es incorrecta."), seen("Steve").subList(seen("Steve").size() - 2, seen("Steve").size()));
        // Logging in with nuevo123 from a new IP shows the new hash was saved.
        type("Steve: /changepassword secreto1 nuevo123", "Steve quit", "join Steve 127.0.0.2", "Steve: /login nuevo123");
        assertTrue(saw("Steve", "✔ Contraseña cambiada."));
        assertTrue(last("Steve").startsWith("title:"));
    }

    @Test void unregisterDeletesTheAccountAndKicks() throws Exception {
        register("Steve", "secreto1");
        type("Steve: /unregister", "Steve: /unregister malo");
        assertEquals(List.of("Uso: /unregister <contraseña>", "Contraseña incorrecta."), seen("Steve").subList(seen("Steve").size() - 2, seen("Steve").size()));
        // Premium is set directly in the database to reach the refusal branch, then cleared.
        sql("UPDATE players SET premium = TRUE");
        type("Steve: /unregister secreto1");
        assertEquals("Las cuentas premium no pueden borrarse.", last("Steve"));
        sql("UPDATE players SET premium = FALSE");
        type("Steve: /unregister secreto1");
        assertEquals("kicked: Tu cuenta ha sido borrada.", last("Steve"));
        assertNull(sql("SELECT uuid FROM players"));
        // The server's player map is keyed by the lower-case name, and the kick removed Steve from
        // it.
        assertFalse(server.players.containsKey("steve"));
    }

    @Test void joinTeleportsToTheSpawnBlindsAndPrompts() {
        type("join Steve");
        // With no spawn set, a join only blinds and prompts and does not teleport.
        assertEquals(List.of("effect BLINDNESS", "Regístrate con /register <contraseña> <contraseña>"), seen("Steve"));
        config().set("spawn.world", "world");
        config().set("spawn.x", 10.5);
        config().set("spawn.y", 70);
        type("join Alex");
        // spawn.z is not set, so it falls back to 0.0.
        assertEquals("teleported to world 10.5 70.0 0.0", seen("Alex").get(0));
    }

    @Test void everyActionIsBlockedUntilLogin() {
        type("join Steve");
        List<String> actions = List.of("break", "place", "interact", "drop", "pickup", "damage", "target", "click 0");
        for (String action : actions) type("Steve " + action);
        // Moving while logged out teleports back to the stored spot at 0 64 0. Chat gets the login
        // prompt, and a command that is not allowed gets the permission refusal.
        type("Steve open", "Steve move 5 64 5", "Steve: hola", "Steve: /xlogin help");
        assertEquals(List.of("break cancelled", "place cancelled", "interact cancelled", "drop cancelled", "pickup cancelled",
                "damage cancelled", "target cancelled", "click cancelled", "open cancelled", "teleported to world 0.0 64.0 0.0",
                "Inicia sesión con /login <contraseña>", "No tienes permiso para hacer esto."), seen("Steve").subList(2, 14));
        // Allowing /premium before login lets it reach its own error message, while /email still
        // gets the permission refusal.
        config().set("security.allowed-commands-before-login", List.of("/premium"));
        type("Steve: /premium", "Steve: /email");
        assertTrue(seen("Steve").get(14).startsWith("✘ ¡Error! Este comando solo"));
        assertEquals("No tienes permiso para hacer esto.", last("Steve"));

        type("Steve: /register secreto1 secreto1");
        type("Steve: /captcha " + code("Steve"));
        for (String action : actions) type("Steve " + action);
        type("Steve move 5 64 5", "Steve: hola");
        assertTrue(seen("Steve").containsAll(List.of("break allowed", "place allowed", "interact allowed", "drop allowed",
                "pickup allowed", "damage allowed", "target allowed", "click allowed", "<Steve> hola")));
        // Once logged in, the move is kept and X stays at 5.
        assertEquals(5.0, server.players.get("steve").getLocation().getX());
    }

    @Test void logsLoginsFailuresRegistrationsAndAdminActions() throws Exception {
        register("Steve", "secreto1");
        // A line with no "Name:" prefix runs as the console, which the log records as the admin
        // CONSOLE.
        type("Steve quit", "join Steve 127.0.0.2", "Steve: /login malo", "xlogin forcelogin Steve");
        String log = log();
        for (String line : List.of("REGISTRO: Steve desde 127.0.0.1", "LOGIN: Steve desde 127.0.0.1", "LOGIN FALLIDO: Steve desde 127.0.0.2",
                "ADMIN CONSOLE: Forzó el login de Steve")) assertTrue(log.contains(line), line);
    }
}
