// Stand-in for a Discord webhook: a receiver on a loopback port that prints each body posted to it and
// answers 204. Start it with: java -cp stubs/target/paper-standin-1.0-server.jar standin.WebhookReceiver [port]
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpServer;

public class WebhookReceiver {

    /** Every body received, in order. */
    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final HttpServer server;

    /** Port 0 takes any free port. */
    public WebhookReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(body);
            System.out.println(body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    /** The URL to set as discord.webhook-url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/webhook";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WebhookReceiver receiver = new WebhookReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Webhook receiver listening at " + receiver.url());
    }
}
