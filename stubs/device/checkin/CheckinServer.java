// Stand-in for the app's check-in backend, which is not here: the JDK's HTTP server on 127.0.0.1,
// on the given port or one of its choosing. It knows the check-in sessions opened on it, each with
// its token. POST /checkin/sessions/{id}/safe with "Authorization: Bearer <token>" marks that session safe and
// answers 200; a wrong or missing token answers 401, an unknown session 404.
package checkin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CheckinServer implements AutoCloseable {
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Set<String> safe = ConcurrentHashMap.newKeySet();
  private final HttpServer server;

  public CheckinServer() throws IOException {
    this(0);
  }

  public CheckinServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/checkin/sessions/", this::handle);
    server.start();
  }

  public String apiBase() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void openSession(String sessionId, String token) {
    tokens.put(sessionId, token);
  }

  public boolean isSafe(String sessionId) {
    return safe.contains(sessionId);
  }

  private void handle(HttpExchange exchange) throws IOException {
    // "", "checkin", "sessions", id, "safe"
    String[] path = exchange.getRequestURI().getPath().split("/");
    String token = path.length == 5 ? tokens.get(path[3]) : null;
    int status;
    if (!exchange.getRequestMethod().equals("POST") || !path[path.length - 1].equals("safe") || token == null) {
      status = 404;
    } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      status = 401;
    } else {
      safe.add(path[3]);
      status = 200;
    }
    exchange.getRequestBody().readAllBytes();
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
