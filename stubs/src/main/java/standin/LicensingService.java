// Stand-in for the Renbeto licensing service. A licence server's stand-in: it refuses every request,
// and makes no key, grant or payload. Listens on loopback, on the port given (default 4000).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicensingService {

    private LicensingService() {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4000;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String script = "";
            try {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                script = json.has("script") ? " script=" + json.get("script").getAsString() : "";
            } catch (RuntimeException notJson) {
                // GET /v1/public-key has no body
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + script);

            JsonObject refusal = new JsonObject();
            refusal.addProperty("error", "license_refused");
            refusal.addProperty("message", "The licensing stand-in refuses every request.");
            byte[] answer = refusal.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
        System.out.println("Licensing stand-in on http://localhost:" + port + " (refuses every request)");
    }
}
