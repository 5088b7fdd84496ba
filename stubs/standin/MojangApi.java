// Stand-in for Mojang's profile API, which no machine here reaches: an HTTP server on loopback that
// knows the premium names it was started with. Point security.mojang-api-url at it.
package standin;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

public final class MojangApi {
    private final HttpServer server;

    /** GET /users/profiles/minecraft/<name>: 200 and the profile for a known name (any case), else 404. */
    public MojangApi(int port, List<String> premiumNames) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users/profiles/minecraft/", exchange -> {
            String asked = exchange.getRequestURI().getPath().substring("/users/profiles/minecraft/".length());
            String name = premiumNames.stream().filter(asked::equalsIgnoreCase).findFirst().orElse(null);
            byte[] body = name == null ? new byte[0] : ("{\"id\":\"" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "")
                    + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(name == null ? 404 : 200, name == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    /** The address to put in security.mojang-api-url. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/users/profiles/minecraft/"; }

    public void stop() { server.stop(0); }

    /** Arguments: port, then the premium names. */
    public static void main(String[] args) throws Exception {
        MojangApi api = new MojangApi(Integer.parseInt(args[0]), List.of(args).subList(1, args.length));
        System.out.println("API de perfiles (stand-in) en " + api.url());
    }
}
