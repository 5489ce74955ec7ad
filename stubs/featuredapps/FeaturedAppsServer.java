package featuredapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Replacement for the featured-apps server that ListAppFragment asks, which cannot be had here.
 * It serves /listappfromexo?lang=..&src=.. from apps_LANG.txt in its folder (apps_en.txt when the
 * language has none), leaving out the app named by src, and the icons under /icons/. The app's URL
 * stays as it is: callers reach this server through the JVM's proxy properties.
 */
public class FeaturedAppsServer {

    /** Starts the server on a free loopback port and returns it. */
    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/listappfromexo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String lang = parameter(exchange, "lang"), src = parameter(exchange, "src");
                File data = new File(folder, "apps_" + lang + ".txt");
                if (lang.isEmpty() || !data.isFile())
                    data = new File(folder, "apps_en.txt");
                StringBuilder body = new StringBuilder();
                List<String> lines = Files.readAllLines(data.toPath(), StandardCharsets.UTF_8);
                for (int i = 0; i < lines.size(); i++) {
                    if (i < 2 || !lines.get(i).split("\\|")[0].equals(src))
                        body.append(lines.get(i)).append('\n');
                }
                send(exchange, body.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/icons/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File icon = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
                if (icon.getName().endsWith(".png") && icon.isFile())
                    send(exchange, Files.readAllBytes(icon.toPath()));
                else
                    exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "="))
                    return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
